/*
 * Stand-in for the video sites and their subscription config, which cannot be reached here: a
 * small HTTP server on 127.0.0.1 that answers from stubs/standin/sites.json the way cms-style
 * site APIs do, by filtering and paging that data for real.
 *   /config.json                  the config: the sites (api made absolute) and the spider
 *   /xml?... and /json?...        one site each, the XML kind and the JSON kind:
 *     wd=WORD                     videos whose name contains the word
 *     ac=detail|videolist&ids=A,B those videos
 *     ac=videolist&t=ID&pg=N      page N of category ID (items tagged folder are sub-categories)
 *   /rank?callback=NAME           the hot-word ranking the search screen fetches (setting
 *                                 hot_words_url): JSONP of {"errno":0,"data":[ranks]} in NAME(...)
 */
package standin

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

class SiteServer private constructor(private val server: HttpServer, private val data: JsonObject) {
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"
    val configUrl: String get() = "$baseUrl/config.json"

    private val videos = data.getAsJsonArray("videos").map { it.asJsonObject }
    private val pageSize = data.get("pageSize").asInt

    private fun handle(exchange: HttpExchange) {
        val params = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.contains('=') }.associate {
            val (k, v) = it.split("=", limit = 2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
        val (status, type, body) = when (exchange.requestURI.path) {
            "/config.json" -> Triple(200, "application/json", config())
            "/json" -> answer(params).let { (page, count, list) -> Triple(200, "application/json", json(page, count, list)) }
            "/xml" -> answer(params).let { (page, count, list) -> Triple(200, "text/xml", xml(page, count, list)) }
            "/rank" -> Triple(200, "application/javascript", "${params["callback"]}({\"errno\":0,\"data\":${data["ranks"]}});")
            else -> Triple(404, "text/plain", "not found")
        }
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun config(): String {
        val config = JsonObject()
        config.addProperty("spider", baseUrl + data.get("spider").asString)
        val sites = data.getAsJsonArray("sites").deepCopy()
        sites.forEach { site ->
            val o = site.asJsonObject
            val api = o.get("api").asString
            if (api.startsWith("/")) o.addProperty("api", baseUrl + api)
        }
        config.add("sites", sites)
        return config.toString()
    }

    /** The page asked for, the number of matches and that page's videos. */
    private fun answer(params: Map<String, String>): Triple<Int, Int, List<JsonObject>> {
        val ids = params["ids"]?.split(",")?.toSet()
        val word = params["wd"]
        val matches = videos.filter { v ->
            when {
                ids != null -> v.str("vod_id") in ids
                word != null -> v.str("vod_name").contains(word, ignoreCase = true)
                params["t"] != null -> v.str("type_id") == params["t"]
                else -> true
            }
        }
        val page = params["pg"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        return Triple(page, matches.size, matches.drop((page - 1) * pageSize).take(pageSize))
    }

    private fun pageCount(count: Int) = (count + pageSize - 1) / pageSize

    private fun json(page: Int, count: Int, list: List<JsonObject>): String {
        val o = JsonObject()
        o.addProperty("code", 1)
        o.addProperty("page", page)
        o.addProperty("pagecount", pageCount(count))
        o.addProperty("limit", pageSize)
        o.addProperty("total", count)
        o.add("list", Gson().toJsonTree(list))
        return o.toString()
    }

    private fun xml(page: Int, count: Int, list: List<JsonObject>): String = buildString {
        append("<?xml version=\"1.0\" encoding=\"utf-8\"?><rss version=\"5.1\">")
        append("<list page=\"$page\" pagecount=\"${pageCount(count)}\" pagesize=\"$pageSize\" recordcount=\"$count\">")
        for (v in list) {
            append("<video><last>2024-01-01 00:00:00</last>")
            append("<id>${v.str("vod_id")}</id><tid>${v.str("type_id")}</tid>")
            append("<name>${cdata(v.str("vod_name"))}</name><type>${v.str("type_name")}</type>")
            append("<pic>${v.str("vod_pic")}</pic><area>${v.str("vod_area")}</area><year>${v.str("vod_year")}</year>")
            append("<note>${cdata(v.str("vod_remarks"))}</note><des>${cdata(v.str("vod_content"))}</des>")
            if (v.str("vod_tag").isNotEmpty()) append("<tag>${v.str("vod_tag")}</tag>")
            val froms = v.str("vod_play_from").split("$$$")
            val urls = v.str("vod_play_url").split("$$$")
            append("<dl>")
            if (v.str("vod_play_url").isNotEmpty()) {
                urls.forEachIndexed { i, u -> append("<dd flag=\"${froms.getOrElse(i) { "" }}\">${cdata(u)}</dd>") }
            }
            append("</dl></video>")
        }
        append("</list></rss>")
    }

    private fun cdata(text: String) = "<![CDATA[" + text.replace("]]>", "]]]]><![CDATA[>") + "]]>"

    private fun JsonObject.str(key: String): String = get(key)?.takeIf { !it.isJsonNull }?.asString ?: ""

    fun stop() = server.stop(0)

    companion object {
        /** Starts the server on 127.0.0.1:[port] (0 picks a free port) with the data in [dataFile]. */
        @JvmStatic
        fun start(port: Int = 0, dataFile: File = File("stubs/standin/sites.json")): SiteServer {
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            val site = SiteServer(http, JsonParser.parseString(dataFile.readText()).asJsonObject)
            http.createContext("/") { exchange ->
                try {
                    site.handle(exchange)
                } finally {
                    exchange.close()
                }
            }
            http.start()
            return site
        }
    }
}
