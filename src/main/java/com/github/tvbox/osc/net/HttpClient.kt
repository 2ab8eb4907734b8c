/*
 * Performs a blocking HttpURLConnection GET on the IO dispatcher and returns the whole response
 * body, decoded as UTF-8.
 */
package com.github.tvbox.osc.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

object HttpClient {
    /** GETs [url] with [params] as its query and returns the body; throws on a failed request. */
    suspend fun requestString(
        url: String,
        params: Map<String, String>? = null,
        headers: Map<String, String>? = null
    ): String = withContext(Dispatchers.IO) {
        // Keys and values are form-encoded in UTF-8, so a space becomes + and an & inside a value
        // becomes %26; an empty map gives an empty query, and the URL is then used unchanged.
        val query = params?.entries?.joinToString("&") {
            URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
        }
        // Example: url a?x=1 with param y=2 becomes a?x=1&y=2, while url a becomes a?y=2.
        val full = if (query.isNullOrEmpty()) url else url + (if (url.contains('?')) "&" else "?") + query
        val conn = URL(full).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            headers?.forEach { (k, v) -> conn.setRequestProperty(k, v) }
            // Reading responseCode sends the request, so the headers must be set before it; any
            // status outside 200 to 299 throws an IOException that carries the full URL.
            if (conn.responseCode !in 200..299) throw IOException("HTTP ${conn.responseCode}: $full")
            conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        } finally {
            // Runs on success and on failure alike, after the body has been read fully into
            // memory.
            conn.disconnect()
        }
    }
}
