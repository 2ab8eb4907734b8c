package com.github.tvbox.osc.util

import androidx.base.MD5
import androidx.base.Prefs
import androidx.base.SourceBean
import com.github.tvbox.osc.api.ApiConfig
import com.github.tvbox.osc.bean.Movie
import com.github.tvbox.osc.viewmodel.ApiViewModel
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object SearchHelper {

    fun saveConfigAsync(api: String, config: HashMap<String, String>) {
        // Runs in a new IO coroutine the caller cannot await; any exception is swallowed.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                SearchHelper.recordSource(api)
                Prefs.put("sources_" + SearchHelper.sourceKey(api), config)
            } catch (e: Exception) {}
        }
    }

    /** Precise: the name equals the word; else it contains it; case is ignored either way. */
    fun matchResults(word: String, videos: List<Movie.Video>, precise: Boolean): List<Movie.Video> =
        videos.filter { v ->
            val name = v.name ?: return@filter false
            if (precise) name.equals(word, true) else name.contains(word, true)
        }

    /** Drops the videos whose site and id are already shown or waiting to be shown. */
    fun excludeExisting(videos: List<Movie.Video>, shown: List<Movie.Video>, pending: List<Movie.Video>): List<Movie.Video> {
        val seen = (shown + pending).mapTo(HashSet()) { it.sourceKey + "|" + it.id }
        return videos.filter { seen.add(it.sourceKey + "|" + it.id) }
    }

    /**
     * The saved site filter comes first (the home site, or one site); without one a site is
     * searched when nothing is selected or the selection holds its key.
     */
    fun isSourceChecked(site: SourceBean, selected: HashMap<String, String>?): Boolean {
        val filterKey = Prefs.get("search_filter_key", "")
        return when {
            filterKey == "filter__home" -> site.key == ApiConfig.get().getHomeSourceBean().key
            filterKey.isNotEmpty() && ApiConfig.get().getSource(filterKey) != null -> site.key == filterKey
            else -> selected.isNullOrEmpty() || selected.containsKey(site.key)
        }
    }

    /** The home site first, the rest in config order. */
    fun sortSites(sites: List<SourceBean>, home: SourceBean): List<SourceBean> =
        sites.filter { it.key == home.key } + sites.filter { it.key != home.key }

    /** Words of the search history that contain [word]. */
    fun getSuggestions(word: String): List<String> =
        ApiViewModel().getSearchHistory().filter { it.contains(word, true) }

    /** The site choice saved for the current config address, null when none. */
    fun getCheckedSources(): HashMap<String, String>? {
        val json = Prefs.get<String?>("sources_" + sourceKey(Prefs.get("api_url", "")), null) ?: return null
        return try {
            Gson().fromJson(json, object : TypeToken<HashMap<String, String>>() {}.type)
        } catch (e: Exception) {
            null
        }
    }

    /** Remembers the last config address whose site choice was saved. */
    fun recordSource(api: String) = Prefs.put("sources_api", api)

    /** The key one config address's site choice is saved under. */
    fun sourceKey(api: String): String = MD5.string2MD5(api) ?: api
}
