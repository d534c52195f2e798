/*
 * Keeps a list of distinct, non-blank URL strings in private shared preferences, stored as one
 * JSON array string. Each add or remove reads the whole list, changes it and writes it back, which
 * keeps the order of insertion.
 */
package com.lannonia.data

import android.content.Context
import org.json.JSONArray

class AddressBookRepository(context: Context) {
    private val prefs = context.getSharedPreferences("address_book", Context.MODE_PRIVATE)
    private val key = "addresses_json"

    fun getAddresses(): MutableList<String> {
        // A missing key or any parse failure gives an empty list instead of an error. The result
        // is a new list that the caller may change.
        val json = prefs.getString(key, null) ?: return mutableListOf()
        return try {
            val arr = JSONArray(json)
            val list = ArrayList<String>(arr.length())
            for (i in 0 until arr.length()) list.add(arr.getString(i))
            list
        } catch (_: Throwable) {
            mutableListOf()
        }
    }

    fun addAddress(url: String) {
        if (url.isBlank()) return
        val list = getAddresses()
        // The match is on the exact string, so two URLs that differ only in case are both kept.
        if (!list.contains(url)) {
            list.add(url)
            save(list)
        }
    }

    fun removeAddress(url: String) {
        val list = getAddresses()
        if (list.remove(url)) {
            save(list)
        }
    }

    private fun save(list: List<String>) {
        val arr = JSONArray()
        for (s in list) arr.put(s)
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the next getAddresses() already sees the change.
        prefs.edit().putString(key, arr.toString()).apply()
    }
}
