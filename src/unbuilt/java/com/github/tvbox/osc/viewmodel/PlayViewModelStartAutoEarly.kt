/*
 * Loads danmaku XML for one play request in up to three stages: a platform source, then an
 * automatic URL, then a last-resort step that opens a URL or switches the primary kind. After each
 * suspending fetch the code checks that the scope, the generation counter and the key still match
 * the values captured at the start. If they do not, it dismisses loading and returns, so a
 * superseded request never applies its result. A successful stage decodes the bytes with the
 * detected charset and checks them with tryLoad. It then records the URL, applies it, loads the
 * view and returns.
 */
package com.github.tvbox.osc.viewmodel

import android.text.TextUtils
import androidx.base.DanmakuUtils
import androidx.base.FeatureFlags
import androidx.base.PrimaryKind
import androidx.base.RequestKey
import androidx.base.UrlChecker
import androidx.base.nv
import androidx.base.ov
import java.nio.charset.Charset
import java.util.concurrent.CancellationException

/**
 * gen and keyAtStart identify this request for every staleness check; platformBound and autoBound
 * decide whether each stage runs.
 */
suspend fun startAutoEarly(scope: nv, platformBound: Boolean, vm: PlayViewModel, gen: Int, title: String, ep: Int, epIdx: Int, keyAtStart: RequestKey, autoBound: Boolean, autoUrl: String?) {
    try {
        // true once this request has been superseded or its scope is no longer active
        val isStale = { !ov.d(scope) || vm.requestCounter.get() != gen || vm.currentKey != keyAtStart }
        // set once the auto danmaku URL has been fetched directly
        var autoFetched = false
        // ③ 平台弹幕
        if (platformBound) {
                vm.dismissLoading()
                val epNum = DanmakuUtils.episodeNumber(ep, epIdx, title)
                // plat is empty when findInfo returns nothing for the title.
                val plat = DanmakuUtils.findInfo(title)?.let { DanmakuUtils.normalize(it.platform) } ?: ""
                val srcName = DanmakuUtils.format(DanmakuUtils.findInfo(title)?.name ?: "")
                // The episode label is set only for a positive number: epNum 3 gives "第3集", while
                // 0 gives an empty label.
                vm.updateDanmakuSource(gen, "平台弹幕", plat, srcName, if (epNum > 0) "第${epNum}集" else "")
                val dUrl = DanmakuUtils.buildUrl(ep, epIdx, title)
                // The lambda lets fetch stop early once the request becomes stale.
                val data = DanmakuUtils.fetch(title, ep, epIdx) { isStale() }
                // This check is repeated after the fetch because the request may have been
                // superseded while it was suspended.
                if (!ov.d(scope) || vm.requestCounter.get() != gen || vm.currentKey != keyAtStart) { vm.dismissLoading(); return }
                if (data != null && data.isNotEmpty()) {
                    val cs = vm.detectCharset(data)
                    val xml = String(data, Charset.forName(cs))
                    val finalUrl = dUrl.ifEmpty { "platform://${(DanmakuUtils.findInfo(title)?.name ?: "").ifEmpty { "search" }}" }
                    val plat = vm.tryLoad(finalUrl, xml)
                    if (plat) {
                        vm.saveDanmaku(title, ep, epIdx)
                        val msg = "${vm.pendingTitle}|xml=${vm.lastXml.take(40)}"
                        vm.cacheDanmaku(finalUrl, xml)
                        // also sets currentUrl and remembers the URL before applyUrl receives it.
                        vm.applyUrl(finalUrl.also { vm.currentUrl = it; PlayViewModel.rememberUrl(it); }, xml)
                        vm.danmakuView.load(xml)
                        return
                    }
                }
                // Missing, empty or rejected data falls through to the auto stage.
                vm.dismissLoading()
        }
        // ④ 自动弹幕
        if (autoBound && autoUrl != null && autoUrl.isNotEmpty()) {
                vm.dismissLoading()
                val autoSrc = UrlChecker.findAutoInfo(title)?.source ?: ""
                val autoSrcName = UrlChecker.findAutoInfo(title)?.name?.takeIf { !TextUtils.isEmpty(it) }?.let { UrlChecker.cleanName(it) } ?: ""
                vm.updateDanmakuSource(gen, "自动弹幕", autoSrc, autoSrcName, UrlChecker.buildLabel(UrlChecker.findAutoInfo(title), ep, epIdx))
                val data = UrlChecker.fetch(title, ep, epIdx) { isStale() }
                if (!ov.d(scope) || vm.requestCounter.get() != gen || vm.currentKey != keyAtStart) { vm.dismissLoading(); return }
                if (data != null && data.isNotEmpty()) {
                    val cs = vm.detectCharset(data)
                    val xml = String(data, Charset.forName(cs))
                    val loaded = vm.tryLoad(autoUrl, xml)
                    if (loaded) {
                        vm.saveAutoDanmaku(title, ep, epIdx)
                        val msg = "${vm.autoDanmakuUrl}|xml=${vm.lastXml.take(40)}"
                        vm.isPlatformMode = false
                        vm.isAutoMode = false
                        vm.applyUrl(autoUrl.also { vm.currentUrl = it; PlayViewModel.rememberUrl(it); }, xml)
                        vm.danmakuView.load(xml)
                        return
                    }
                }
                // If a URL was already set, the direct fetch below is skipped.
                if (vm.currentUrl != null) { vm.dismissLoading(); return }
                vm.dismissLoading()
                vm.prepare(autoUrl, gen)
                val xml = vm.fetchAsync(autoUrl, gen, false)
                // Marks that autoUrl was fetched directly, so the fallback will not open it again.
                autoFetched = true
                if (!ov.d(scope) || vm.requestCounter.get() != gen || vm.currentKey != keyAtStart) { vm.dismissLoading(); return }
                if (xml != null && xml.isNotEmpty()) {
                    val loaded = vm.tryLoad(autoUrl, xml)
                    if (loaded) {
                        vm.dismissLoading()
                        vm.isPlatformMode = false
                        vm.isAutoMode = false
                        vm.applyUrl(autoUrl.also { vm.currentUrl = it; PlayViewModel.rememberUrl(it); }, xml)
                        vm.danmakuView.load(xml)
                        return
                    }
                }
                // When loading failed and no URL is set yet, the auto URL is still applied, with
                // no XML.
                if (vm.currentUrl == null) vm.applyUrl(autoUrl, null)
        }
        // Last resort fallback
        if (vm.currentUrl == null && ov.d(scope) && vm.requestCounter.get() == gen && vm.currentKey == keyAtStart && FeatureFlags.isFallbackEnabled()) {
            val cur = autoUrl
            // f prefers a valid autoUrl, then a valid findFallbackUrl result, else null.
            val f = if (cur != null && UrlChecker.isValid(cur)) cur else vm.findFallbackUrl()?.let { if (UrlChecker.isValid(it)) it else null }
            // canP needs danmaku enabled, a non-empty platformName and platformIndex of at least
            // 0.
            val canP = if (!DanmakuUtils.isEnabled()) false else { val pl = vm.platformName; pl != null && pl.isNotEmpty() && vm.platformIndex >= 0 }
            vm.dismissLoading()
            // The URL is opened only if the auto stage did not already fetch it; otherwise the
            // platform kind is chosen when canP allows it.
            if (!autoFetched && f != null) vm.openUrl(f)
            else if (canP) vm.setPrimaryKind(PrimaryKind.PLATFORM)
        }
    } catch (e: CancellationException) { vm.dismissLoading(); throw e } catch (e: Exception) {
        e.message; vm.dismissLoading()
        // 异常时只有版本匹配才尝试 fallback（避免过期请求触发 applyUrl）
        if (vm.requestCounter.get() == gen && vm.currentKey == keyAtStart && vm.currentUrl == null) {
            // Only the auto URL is applied here, without XML; the platform URL is not retried.
            if (autoUrl != null && autoUrl.isNotEmpty()) vm.applyUrl(autoUrl, null)
        }
    }
}
