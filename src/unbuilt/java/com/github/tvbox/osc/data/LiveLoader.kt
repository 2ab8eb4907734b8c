package com.github.tvbox.osc.data

import androidx.base.EpgDateUtil
import androidx.base.LiveChannel
import androidx.base.LiveParseResult
import androidx.base.LiveParser
import androidx.base.LocalServer
import androidx.base.Logger
import androidx.base.SpiderLiveTask
import androidx.base.SubscriptionLine
import com.github.tvbox.osc.api.ApiConfig
import com.github.tvbox.osc.net.HttpClient
import com.github.tvbox.osc.server.ControlManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 直播订阅拉取（含爬虫直播）+ 解析 + 频道 EPG/logo 模板填充。
 */
object LiveLoader {

    /**
     * @return 订阅原始文本（加密内容已尝试解密），失败时为 null
     */
    @Throws(Exception::class)
    suspend fun fetchRawText(live: SubscriptionLine): String? = withContext(Dispatchers.IO) {
        // 优先用线路的爬虫 key，否则看 url 本身是否为爬虫直播接口
        var spider: String? = live.spiderKey?.takeIf { it.isNotEmpty() }
        if (spider == null) {
            if (ApiConfig.isLiveSpiderApi(live.url)) {
                spider = live.url
            }
        }

        if (spider != null) {
            // 通过 Spider 获取频道内容
            ApiConfig.get().setCurrentLiveLine(live)
            // When the url is itself the spider key, no separate sub-URL is passed to the task.
            val subUrl = if (live.url == spider) "" else live.url
            val extend = live.extend ?: ""
            val jar = live.jar ?: ""
            // Spider 首次调用可能较慢，最多等 15s
            var out: String? = null
            // A fresh single-thread executor lets Future.get enforce the 15 s limit; the finally
            // block shuts it down on every path.
            val exec = java.util.concurrent.Executors.newSingleThreadExecutor()
            try {
                val f = exec.submit(SpiderLiveTask(spider, extend, jar, subUrl))
                try {
                    out = f.get(15000, java.util.concurrent.TimeUnit.MILLISECONDS) as String?
                } catch (t: Throwable) {
                    // A timeout or task failure leaves out null; cancel(true) interrupts the
                    // still-running task.
                    f.cancel(true)
                }
            } catch (t: Throwable) {
                // 提交失败按无结果处理
            } finally {
                exec.shutdown()
            }
            if (out == null || out.isBlank()) {
                Logger.log("爬虫直播未返回频道内容: $spider")
                return@withContext null
            }
            return@withContext out
        }

        // Clears the current line so a spider line set by an earlier call does not stay current
        // for a non-spider load.
        ApiConfig.get().setCurrentLiveLine(null)

        // 本地 txt 优先
        if (!live.localText.isNullOrEmpty()) {
            // Local text is returned as is, with no URL needed and no decryption attempt.
            return@withContext live.localText!!
        }

        val originalUrl = live.url
        if (originalUrl.isEmpty()) {
            Logger.log("SubscriptionLine.url is empty: name='${live.name}'")
            return@withContext null
        }

        // clan:// 与本机服务地址改写为实际可访问的地址
        var resolvedUrl = originalUrl
        if (originalUrl.startsWith("clan://")) {
            // The local server is started before the clan address is built, so the rewritten URL
            // has something to answer it.
            ControlManager.get().startServer()
            resolvedUrl = ApiConfig.clanToAddress(originalUrl)
        } else {
            val port = parsePort(originalUrl)
            if (port != null && port == LocalServer.serverPort) {
                ControlManager.get().startServer()
                val m = loopbackRegex.find(originalUrl)
                if (m != null) {
                    // Only the matched loopback prefix is replaced with the control server's
                    // address; the rest of the URL is kept.
                    resolvedUrl = ControlManager.get().getAddress(true) + originalUrl.substring(m.value.length)
                }
            }
        }

        // 其他回环端口：先等端口就绪再发请求
        val port = parsePort(resolvedUrl)
        // The app's own server port was already started above, so only other loopback ports are
        // awaited.
        if (port != null && port != LocalServer.serverPort) {
            awaitLoopbackPortReady(port)
        }

        val raw: String = HttpClient.requestString(resolvedUrl)

        // 订阅内容可能被加密，需要解密处理
        val trimmed = raw.trim()
        // 以 2423 开头或匹配加密特征即视为加密内容
        if (trimmed.startsWith("2423") || keyRegex.containsMatchIn(trimmed)) {
            // 提取 pk（;pk; 之后部分）
            var pk: String? = null
            // The key is read from the original URL, so it survives the rewrite; for
            // "a.txt;pk;abc" idx+4 skips ";pk;" and pk is "abc".
            val idx = originalUrl.indexOf(";pk;")
            if (idx >= 0) pk = originalUrl.substring(idx + 4)
            try {
                // If decryption throws, control falls through and the raw text is returned.
                return@withContext ApiConfig.FindResult(raw, pk)
            } catch (t: Throwable) {
                // 解密失败时返回原文
            }
        }
        return@withContext raw
    }

    /**
     * 拉订阅 + 解析 + 按线路模板填充频道 EPG/logo。
     */
    @Throws(Exception::class)
    suspend fun load(live: SubscriptionLine): LiveParseResult = withContext(Dispatchers.IO) {
        val txt = fetchRawText(live)
        val data = LiveParser.parseLive(txt)

        if (data.groups.isNotEmpty()) {
            for (grp in data.groups) {
                val ch = grp.channels
                if (ch != null && ch.size > 0) {
                    // 频道列表已填充
                }
            }
        }

        // 线路未配置 epg 模板时用解析结果中的 epg
        var epg = live.epg
        // A template set on the line takes precedence over the EPG found in the parsed text.
        if (epg.isEmpty()) epg = data.epg

        var logo = live.logo

        val hasEpgTemplate = epg.isNotEmpty()
        val hasLogoTemplate = logo.isNotEmpty()

        if (hasEpgTemplate || hasLogoTemplate) {
            for (grp in data.groups) {
                val ch: List<LiveChannel> = grp.channels ?: continue
                for (channel in ch) {
                    if (channel.tvgName.isEmpty()) {
                        // tvgName is filled from the display name so that {name} never expands
                        // from an empty value.
                        channel.tvgName = channel.name ?: ""
                    }
                    // A template is applied only if it contains "{", and a channel whose epg
                    // already starts with "http" keeps it.
                    if (hasEpgTemplate && epg.contains("{") && !channel.epg.startsWith("http")) {
                        val tpl = LiveChannel.resolveTemplate(epg)
                        channel.epg = tpl.replace("{id}", channel.tvgId).replace("{name}", channel.tvgName).replace("{epg}", channel.epg)
                    }
                    if (hasLogoTemplate && logo.contains("{") && !channel.logo.startsWith("http")) {
                        val tpl = LiveChannel.resolveTemplate(logo)
                        var normalizedName = EpgDateUtil.normalizeEpgChannelName(
                            EpgDateUtil.firstNameToken(channel.tvgName)
                        )
                        // The logo uses the normalized first token of the name, falling back to
                        // the full tvgName when normalizing gives an empty string.
                        if (normalizedName.isEmpty()) normalizedName = channel.tvgName
                        channel.logo = tpl.replace("{id}", channel.tvgId)
                            .replace("{name}", normalizedName)
                            .replace("{logo}", channel.logo)
                    }
                }
            }
        }

        // The channels were changed in place, so the same parse result is returned.
        data
    }
}
