/*
 * Holds the subscription config in one process-wide instance. loadConfig fetches and parses the
 * JSON, then replaces the site map and the spider value; isLoaded changes only when a caller uses
 * updateState. Every lookup reads the map built by the last successful load.
 */
package com.github.tvbox.osc.api

import androidx.base.Prefs
import androidx.base.Site
import androidx.base.SourceBean
import com.github.tvbox.osc.net.HttpClient
import com.google.gson.Gson
import com.google.gson.JsonParser
import spider.JarLoader
import spider.Spider

/** The subscription config: its sites and its spider jar. */
class ApiConfig private constructor() {
    private var sites = LinkedHashMap<String, SourceBean>()

    var spider = ""
        private set

    @Volatile
    var isLoaded = false
        private set

    /** Reads the config JSON from the address in Prefs api_url; throws when it cannot. */
    suspend fun loadConfig(isFirstLoad: Boolean) {
        val apiUrl = Prefs.get("api_url", "")
        if (apiUrl.isBlank()) throw IllegalStateException("源地址为空")
        // A network or parse failure propagates before sites or spider are assigned, so the
        // previous config stays.
        val root = JsonParser.parseString(HttpClient.requestString(apiUrl)).asJsonObject
        val loaded = LinkedHashMap<String, SourceBean>()
        root.getAsJsonArray("sites")?.forEach {
            val site = Gson().fromJson(it, SourceBean::class.java)
            // Sites without a key are dropped; a repeated key keeps the later site in the first
            // one's position.
            site.key?.let { key -> loaded[key] = site }
        }
        sites = loaded
        // A missing, null, object or array spider entry gives an empty string.
        spider = root.get("spider")?.takeIf { it.isJsonPrimitive }?.asString ?: ""
    }

    suspend fun loadSpider(isFirstLoad: Boolean, spider: String) = JarLoader.load(spider)

    fun updateState(loaded: Boolean) {
        isLoaded = loaded
    }

    fun getSites(): List<SourceBean> = sites.values.toList()

    fun getSourceBeanList(): List<SourceBean> = getSites()

    /**
     * Only sites whose searchable is 0 are excluded.
     */
    fun getSearchSourceBeanList(): List<SourceBean> = getSites().filter { it.isSearchable }

    fun getSource(key: String?): SourceBean? = sites[key]

    fun getSite(key: String?): Site? = getSource(key)

    /** The first site; an empty bean with no sites. */
    fun getHomeSourceBean(): SourceBean = sites.values.firstOrNull() ?: SourceBean()

    fun getSiteHandler(site: Site): Spider = JarLoader.getSpider(site.key)

    companion object {
        private val instance = ApiConfig()

        @JvmStatic
        fun get(): ApiConfig = instance
    }
}
