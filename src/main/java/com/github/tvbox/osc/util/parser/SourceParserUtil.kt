/*
 * Converts source responses into the app's bean models. JSON or XML listings become AbsXml with
 * episodes expanded, and JSON category data becomes AbsSortXml with its filters attached.
 * getFixUrl fetches remote or local-proxy URLs, normalises the text as JSON and keeps it in a
 * small cache keyed by the URL's MD5. parseJsonXml and parseXml both end in fillEpisodes, which
 * also sets a missing sourceKey to the URL passed in. Parse failures return null, except in
 * parseJsonObject, which can throw JSONException.
 */
package com.github.tvbox.osc.util.parser

import androidx.base.EpisodeParser
import androidx.base.MD5
import androidx.base.SortFilter

import com.github.tvbox.osc.base.App
import com.github.tvbox.osc.bean.AbsSortXml
import com.github.tvbox.osc.bean.AbsXml
import com.github.tvbox.osc.bean.Movie
import com.github.tvbox.osc.bean.MovieSort
import com.github.tvbox.osc.bean.SortXmlSourceBean
import com.github.tvbox.osc.bean.XmlSourceBean
import com.github.tvbox.osc.net.HttpClient
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.thoughtworks.xstream.XStream
import com.thoughtworks.xstream.io.xml.DomDriver

import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

import org.json.JSONException
import org.json.JSONObject

object SourceParserUtil {
    private val gson = Gson()

    private val fixUrlCache = ConcurrentHashMap<String, String>()

    // Keeps the cache bounded by dropping one existing entry before adding a new key.
    private fun putCache(key: String, value: String) {
        // The first key of a ConcurrentHashMap follows hash order, so the entry dropped is
        // arbitrary rather than the oldest. With 48 entries and a new key, one is removed and the
        // size stays at 48.
        if (fixUrlCache.size >= 48 && !fixUrlCache.containsKey(key)) {
            fixUrlCache.keys.firstOrNull()?.let { fixUrlCache.remove(it) }
        }
        // putIfAbsent keeps whichever value was stored first if two callers race on the same key.
        fixUrlCache.putIfAbsent(key, value)
    }

    private fun isInsideDir(base: File, file: File): Boolean {
        return try {
            val basePath = base.canonicalPath
            val filePath = file.canonicalPath
            // Canonical paths resolve ".." and symlinks. The separator suffix stops a sibling such
            // as "files2" from matching "files". An IOException counts as outside.
            filePath == basePath || filePath.startsWith(basePath + File.separator)
        } catch (e: IOException) { false }
    }

    suspend fun getFixUrl(url: String): String {
        // Non-http input, such as inline JSON, is returned unchanged and never cached.
        if (!url.startsWith("http")) return url
        val key = MD5.string2MD5(url) ?: return url
        fixUrlCache[key]?.let { return it }
        return try {
            // The whole read or request is limited to 5 seconds; a timeout yields null, and the
            // url is returned.
            withTimeoutOrNull(5000L) {
                if (url.startsWith("http://127.0.0.1")) {
                    // Local proxy URLs point to files under the app's storage directory.
                    val baseDir = App.instance.getExternalFilesDir(null)?.absolutePath ?: App.instance.filesDir.absolutePath
                    val path = url.replaceFirst(Regex("^http.+/file/"), baseDir + "/")
                        .replace("localhost/", "/")
                    val cacheFile = File(path)
                    // Paths that resolve outside baseDir read as empty text, so the url is
                    // returned.
                    val text = if (isInsideDir(File(baseDir), cacheFile)) {
                        try { cacheFile.readText() } catch (e: IOException) { "" }
                    } else ""
                    // Valid JSON is re-serialised through Gson. Text that fails to parse is cached
                    // as it was read; a missing or blank file gives the url back, uncached.
                    if (text.isNotBlank()) {
                        val json = try { gson.toJson(JsonParser.parseString(text.trim())) } catch (e: Exception) { text }
                        putCache(key, json); json
                    } else url
                } else {
                    // Network text goes through the same JSON normalisation and cache as local
                    // files.
                    val netText = HttpClient.requestString(url)
                    if (netText.isNotBlank()) {
                        val json = try { gson.toJson(JsonParser.parseString(netText.trim())) } catch (e: Exception) { netText }
                        putCache(key, json); json
                    } else url
                }
            } ?: url
        } catch (e: CancellationException) { throw e } catch (e: Exception) { url }
    }

    @JvmStatic
    fun ensureSortDefaults(xml: AbsSortXml) {
        val sort = xml.classes ?: MovieSort().also { xml.classes = it }
        // The list is iterated as a copy while ensureDefaults runs, then replaced by a mutable
        // copy. A null list becomes an empty ArrayList.
        sort.sortList?.also { list -> list.toList().forEach { it.ensureDefaults() }; sort.sortList = list.toMutableList() }
            ?: run { sort.sortList = ArrayList() }
    }

    @JvmStatic
    fun parseJsonXml(json: String, url: String): AbsXml? {
        return try {
            gson.fromJson<XmlSourceBean>(json, object : TypeToken<XmlSourceBean>() {}.type)?.toAbsXml().also {
                // A null bean or conversion makes the whole function return null. Otherwise
                // episodes are filled using url as the sourceKey.
                fillEpisodes(url, it ?: return null)
            }
        } catch (e: Exception) { null }
    }

    @JvmStatic
    fun parseFilter(obj: JsonObject): SortFilter {
        return SortFilter(null, null, null).apply {
            // A missing key or name becomes an empty string.
            key = obj.get("key")?.asString ?: ""
            name = obj.get("name")?.asString ?: ""
            val values = LinkedHashMap<String, String>()
            obj.getAsJsonArray("value")?.forEach { item ->
                item?.asJsonObject?.let { kv ->
                    val n = if (kv.has("n")) kv["n"].asString else ""
                    val v = if (kv.has("v")) kv["v"].asString else ""
                    // Entries keep JSON order. A duplicate "n" overwrites the earlier value, so
                    // [{"n":"A","v":"1"},{"n":"A","v":"2"}] gives {A=2}.
                    values[n] = v
                }
            }
            this.values = values
        }
    }

    @JvmStatic
    fun parseSortJson(json: String): AbsSortXml? {
        return try {
            val jsonObj = JsonParser.parseString(json).asJsonObject
            gson.fromJson<SortXmlSourceBean>(jsonObj, object : TypeToken<SortXmlSourceBean>() {}.type)?.toAbsSortXml()?.apply {
                ensureSortDefaults(this)
                // Errors while reading filters are swallowed, so the sort data is still returned,
                // just without filters.
                runCatching {
                    if (jsonObj.has("filters")) {
                        val filterMap = LinkedHashMap<String, ArrayList<SortFilter>>()
                        val node = jsonObj.getAsJsonObject("filters") ?: throw IllegalStateException("filters is not JsonObject")
                        node.keySet().forEach { key ->
                            val list = ArrayList<SortFilter>()
                            // Each filters entry may be a single object or an array of objects.
                            if (node[key].isJsonObject) list.add(parseFilter(node[key].asJsonObject))
                            else node[key].asJsonArray.forEach { list.add(parseFilter(it.asJsonObject)) }
                            filterMap[key] = list
                        }
                        classes?.sortList?.let { list ->
                            if (list.isNotEmpty()) list.forEach { item -> item?.id?.let { id -> if (filterMap.containsKey(id)) item.filters = filterMap[id] ?: ArrayList() } }
                        }
                    }
                }
            }
        } catch (e: Exception) { null }
    }

    @JvmStatic
    fun parseXml(xml: String?, url: String): AbsXml? {
        val x = xml ?: ""
        return try {
            val xs = XStream(DomDriver()).apply {
                autodetectAnnotations(true); processAnnotations(AbsXml::class.java)
                // Unknown tags are skipped instead of failing. AbsXml is registered as a permitted
                // type for XStream deserialisation.
                ignoreUnknownElements(); allowTypes(arrayOf(AbsXml::class.java))
            }
            // Empty year and state tags are given 0 so those fields get a number rather than empty
            // text.
            val result = xs.fromXML(x.replace("<year></year>", "<year>0</year>").replace("<state></state>", "<state>0</state>")) as? AbsXml
            result?.also { fillEpisodes(url, it) }
        } catch (e: Exception) { null }
    }

    @JvmStatic
    fun fillEpisodes(key: String, xml: AbsXml?) {
        val videoList = xml?.movie?.videoList ?: return
        for (video in videoList) {
            video.urlBean?.infoList?.forEach { urlInfo ->
                val urls = urlInfo.urls ?: return@forEach
                // Splitting on "#" turns "x#y" into "x" and "y". Each piece goes to EpisodeParser
                // with its 1-based position (list.size + 1), which yields the episode name at
                // index 0 and its url at index 1.
                urlInfo.beanList = (if (urls.contains("#")) urls.split("#") else listOf(urls))
                    .fold(ArrayList<Movie.Video.UrlBean.UrlInfo.Episode>()) { list, url ->
                        val arr = EpisodeParser.parseEpisodeNameUrl(url, list.size + 1)
                        list.add(Movie.Video.UrlBean.UrlInfo.Episode(arr[0], arr[1]))
                        list
                    }
            }
            // An existing sourceKey is kept; only null ones take the key argument.
            if (video.sourceKey == null) video.sourceKey = key
        }
    }

    @JvmStatic
    @Throws(JSONException::class)
    fun parseJsonObject(json: String?, url: String): JSONObject? {
        // Blank text and responses that start like an HTML page give null instead of an exception.
        if (json.isNullOrBlank() || json.trim().let { it.startsWith("<!DOCTYPE") || it.startsWith("<html") || it.startsWith("<HTML") }) return null
        // Non-blank text that is not a JSON object makes the JSONObject constructor throw
        // JSONException to the caller.
        return JSONObject(json.trim())
    }
}
