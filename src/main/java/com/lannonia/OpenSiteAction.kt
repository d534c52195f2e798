/*
 * Starts a view intent for a fixed web address from the given context, so an app that handles it
 * opens the page.
 */
package com.lannonia

import android.content.Context
import android.content.Intent
import android.net.Uri

internal class OpenSiteAction(
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example"))
        context.startActivity(intent)
    }
}
