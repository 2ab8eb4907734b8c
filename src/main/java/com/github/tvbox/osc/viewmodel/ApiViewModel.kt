/*
 * Keeps the search history in Prefs as a JSON list of strings under one key.
 */
package com.github.tvbox.osc.viewmodel

import androidx.base.Prefs
import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/** The search history: newest first, no repeats, at most 30 words. */
class ApiViewModel : ViewModel() {
    fun getSearchHistory(): List<String> {
        // A missing value and unreadable JSON both read as an empty history.
        val json = Prefs.get<String?>(KEY, null) ?: return emptyList()
        return try {
            Gson().fromJson<List<String>>(json, object : TypeToken<List<String>>() {}.type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun addSearchHistory(word: String) {
        // Example: history b, a, c plus the word a becomes a, b, c; once the list is full, adding
        // a word drops the oldest one.
        Prefs.put(KEY, (listOf(word) + getSearchHistory().filter { it != word }).take(30))
    }

    fun clearSearchHistory() = Prefs.put(KEY, null)

    private companion object {
        const val KEY = "search_history"
    }
}
