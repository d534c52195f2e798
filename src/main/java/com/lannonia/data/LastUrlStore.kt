/*
 * Remembers a single last URL under its own key, in the same preferences file that the address
 * book uses.
 */
package com.lannonia.data

import android.content.Context

class LastUrlStore(context: Context) {
    private val prefs = context.getSharedPreferences("address_book", Context.MODE_PRIVATE)
    private val key = "last_url"

    fun getLastUrl(): String? = prefs.getString(key, null)

    fun setLastUrl(url: String?) {
        // Passing null stores an empty string, so getLastUrl() then returns "" and not null.
        prefs.edit().putString(key, url ?: "").apply()
    }
}
