/*
 * Resolves a live channel's playable address through a parse endpoint and hands it to the player.
 * doJxParse requests parse.url followed by the URL-encoded channel address on the IO dispatcher,
 * with a 12-second limit. parseResponse turns the reply into an address and header pair, and
 * playback happens on the main dispatcher. Comparing myGen with the generation counter lets only
 * the latest request play. A null result, or any thrown error, plays the original address with the
 * base headers instead.
 */
package com.github.tvbox.osc.util

import androidx.base.ParseConfig
import com.github.tvbox.osc.net.HttpClient
import com.github.tvbox.osc.player.MyVideoView
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

object LiveParseHelper {

    /**
     * 通过解析接口请求频道的真实地址，结果切回主线程交给播放器；
     * 请求或解析出错时回退为原地址。
     */
    suspend fun doJxParse(
        parse: ParseConfig,
        channelUrl: String,
        reqHeaders: HashMap<String, String>,
        myGen: Long,
        videoView: MyVideoView,
        baseHeaders: Map<String, String>?
    ) {
        withContext(Dispatchers.IO) {
            try {
                // After 12000 ms the request is cancelled and json becomes null instead of
                // throwing. That null is then passed to parseResponse.
                val json = withTimeoutOrNull(12_000) {
                    HttpClient.requestString(parse.url + encodeUrl(channelUrl), headers = reqHeaders)
                }
                val result = parseResponse(json)
                withContext(Dispatchers.Main) {
                    // 已有更新的解析请求时丢弃本次结果
                    if (myGen != generation.get()) return@withContext

                    if (result == null) {
                        playUrl(videoView, channelUrl, baseHeaders)
                        return@withContext
                    }

                    // Headers from the result override base headers that share a name.
                    playUrl(videoView, result.first, mergeHeaders(baseHeaders, result.second))
                }
            } catch (e: Throwable) {
                // A failure still falls back only when no newer request has started.
                withContext(Dispatchers.Main) {
                    if (myGen == generation.get()) {
                        playUrl(videoView, channelUrl, baseHeaders)
                    }
                }
            }
        }
    }

    private fun encodeUrl(url: String): String {
        return try {
            URLEncoder.encode(url, "UTF-8")
        } catch (e: Exception) {
            url
        }
    }

    // 合并请求头，后者覆盖前者；两者都为空时返回 null
    private fun mergeHeaders(base: Map<String, String>?, extra: Map<String, String>?): Map<String, String>? {
        if (base.isNullOrEmpty() && extra.isNullOrEmpty()) return null
        // When one side is empty, the other map is returned as is, without copying.
        if (extra.isNullOrEmpty()) return base
        if (base.isNullOrEmpty()) return extra
        val headers = LinkedHashMap<String, String>(base.size + extra.size)
        headers.putAll(base)
        // extra goes in second, so {UA: a, Ref: r} plus {UA: b} gives {UA: b, Ref: r}, keeping
        // base's key order.
        headers.putAll(extra)
        return headers
    }
}
