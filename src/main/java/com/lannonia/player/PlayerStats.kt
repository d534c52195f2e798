/*
 * An immutable playback-statistics snapshot that holds only a displayed-picture count, which
 * defaults to zero.
 */
package com.lannonia.player

data class PlayerStats(
    val displayedPictures: Int = 0
)
