/*
 * Loads danmaku for the current playback request by trying up to three sources in turn: an
 * explicit URL, then a platform search through the provider, then an automatic URL. A later stage
 * runs only while platformDanmaku is still null. After each fetch, the generation, request key and
 * owner scope are checked again, and a stale request returns without posting anything. The
 * read-back phase then posts the text to danmakuText, or keeps the current danmaku when
 * preserveOnEmpty is set. Exceptions other than cancellation post empty text, but only while the
 * request is still current.
 */
package com.github.tvbox.osc.viewmodel

import androidx.base.CoroutineActiveCheck
import androidx.base.CoroutineScope
import androidx.base.DanmakuUtils
import androidx.base.PrimaryKind
import androidx.base.RequestKey
import androidx.base.ResultHolder
import androidx.base.StatusMessage
import androidx.base.UrlChecker
import androidx.base.UrlUtils
import java.nio.charset.Charset
import java.util.concurrent.CancellationException

/**
 * Body of the coroutine started by [PlayViewModel.launchDanmakuLoad].
 *
 * Sources are tried in order:
 *   Stage 1  explicit source (stage1Url)
 *   Stage 2  platform search (danmakuProvider)
 *   Stage 3  auto danmaku (autoUrl)
 *
 * A result is dropped whenever the request stopped being the current one.
 */
internal suspend fun PlayViewModel.loadDanmakuTask(
    stage1Url: String?,
    autoUrl: String?,
    gen: Int,
    refresh: Boolean,
    keyAtStart: RequestKey?,
    primaryIsAuto: Boolean,
    primaryKindHint: PrimaryKind?,
    preserveOnEmpty: Boolean,
    tag: String,
    ownerScope: CoroutineScope
) {
    // dmSource records the winning stage as "stage/kind", such as "1/subscription" or
    // "2/platform". platformTried and autoTried record whether stages 2 and 3 actually ran.
    var dmSource = "none"
    var platformDanmaku: String? = null
    var platformTried = false
    var autoTried = false
    // Starts as the explicit URL, else the auto URL, else empty, and each stage that applies
    // overwrites it. Example: stage1Url null and autoUrl "x" gives "x" until stage 2 or 3 replaces
    // it.
    var dmSourceUrl = stage1Url ?: (autoUrl ?: "")

    // True once the scope is gone or a newer request has replaced this one.
    val isStale = {
        !CoroutineActiveCheck.isActive(ownerScope) ||
            generation.get() != gen ||
            currentRequestKey != keyAtStart
    }

    // One try covers all stages, so any non-cancellation exception reaches the handler that clears
    // fallbackInProgress and may post empty text.
    try {
        // ── Stage 1: Explicit source ────────────────────────────────────────
        if (stage1Url != null) {
            // The kind is kept for the dmSource label "1/$kind" if this stage's text is applied.
            val kind = classifyKind(stage1Url)
            if (kind == "subscription" &&
                (stage1Url.startsWith("http://") || stage1Url.startsWith("https://")) &&
                !UrlUtils.isTrusted(stage1Url)
            ) {
                setStage(stage1Url)
            }
            setStage(stage1Url)
            beginStage1Load(stage1Url, gen)
            val tmp = fetchStage1(stage1Url, gen, refresh)
            platformDanmaku = tmp
            // A newer request may have started during the fetch, so a stale result clears
            // fallbackInProgress and exits before anything is applied.
            if (isStale()) {
                this.fallbackInProgress = false
                cancelPending()
                return
            }
            val applied = applyStage1(stage1Url, tmp)
            if (applied) {
                dmSourceUrl = stage1Url
                dmSource = "1/$kind"
                storeDanmaku(platformDanmaku)
                cancelPending()
            } else {
                if (!platformDanmaku.isNullOrEmpty()) {
                    storeStage2Danmaku(platformDanmaku)
                }
                cancelPending()
                platformDanmaku = null
            }
        } else {
            cancelPending()
        }

        // ── Stage 2: Platform danmaku search provider ───────────────────────
        if (platformDanmaku == null && DanmakuUtils.isPlatformEnabled()) {
            val provider = danmakuProvider
            val episode = episodeIndex
            // A missing provider or a negative episode index skips the search and leaves
            // platformTried false.
            if (provider.isNullOrEmpty() || episode < 0) {
                cancelPending()
            } else {
                // fallbackInProgress is true only when this search follows an explicit source.
                fallbackInProgress = stage1Url != null
                // The status line is posted only if generation and key still match; the owner
                // scope is not checked here.
                if (generation.get() == gen && currentRequestKey == keyAtStart) {
                    val providerAutoDsUrl =
                        DanmakuUtils.hasDirectMatch(episode, this.videoInfo, provider)
                    // Example: an explicit source with hint PLATFORM gives the platform label with
                    // its name. No explicit source with any hint other than SUBSCRIPTION gives
                    // null. Every other case gives the subscription label.
                    val providerSwitchLabel =
                        if (stage1Url != null && primaryKindHint == PrimaryKind.PLATFORM)
                            "平台弹幕（${platformName(UrlUtils.platformOf(stage1Url))}）"
                        else if (stage1Url == null && primaryKindHint != PrimaryKind.SUBSCRIPTION)
                            null
                        else
                            "订阅弹幕"
                    // A direct match with no label shows the matched source, title and episode
                    // text through showPlatform, with empty episode text when the number is ≤ 0.
                    // Its null statusText then skips the generic message. Otherwise the text
                    // reports the search, prefixed by the failed source's label.
                    val statusText =
                        if (providerAutoDsUrl && providerSwitchLabel == null) {
                            val t = DanmakuUtils.findMatch(provider)
                            val providerPlatformName =
                                if (t == null) "" else DanmakuUtils.sourceLabel(t.source)
                            val providerEpisodeTitle =
                                DanmakuUtils.findMatch(provider)?.title ?: ""
                            val providerDisplayName =
                                DanmakuUtils.displayTitle(providerEpisodeTitle)
                            val providerEpisodeNumber =
                                DanmakuUtils.episodeNumber(episode, this.videoInfo, provider)
                            showPlatform(
                                gen,
                                "平台弹幕",
                                providerPlatformName,
                                providerDisplayName,
                                if (providerEpisodeNumber > 0) "第${providerEpisodeNumber}集" else ""
                            )
                            null
                        } else if (providerSwitchLabel != null) {
                            "$providerSwitchLabel 加载失败，正在搜索平台弹幕…"
                        } else {
                            "正在搜索平台弹幕…"
                        }
                    if (statusText != null) {
                        cancelPending()
                        this.danmakuStatus.post(StatusMessage(statusText, false))
                    }
                }
                cancelPending()

                // Platform search
                val platformResult = ResultHolder()
                // isStale is passed in so the search can check the request while it runs. The
                // found URL and platform come back in platformResult.
                val platformXml =
                    DanmakuUtils.fetchPlatformDanmaku(provider, episode, videoInfo, { isStale() }, platformResult)

                if (isStale()) {
                    cancelPending()
                    return
                }
                // Null or empty bytes leave platformDanmaku null, so stage 3 may still run.
                if (platformXml == null || platformXml.isEmpty()) {
                    cancelPending()
                } else {
                    // Decode with the charset detected from the raw bytes
                    val charset = Charset.forName(detectCharset(platformXml))
                    val decodedXml = String(platformXml, charset)
                    // Fall back to a platform:// source URL when the search gave none
                    val safeUrl =
                        if (platformResult.url.isEmpty())
                            "platform://${platformResult.platform.ifEmpty { "search" }}"
                        else
                            platformResult.url
                    val applied = applyStage1(safeUrl, decodedXml)
                    if (applied) {
                        dmSourceUrl = safeUrl
                        applyPlatformResult(platformResult)
                        dmSource = "2/platform"
                        storeDanmaku(decodedXml)
                        setStage(safeUrl)
                        cancelPending()
                        platformDanmaku = decodedXml
                    } else {
                        cancelPending()
                    }
                }
                // Set whenever the search ran, even if nothing was applied, which changes the
                // stage 3 label.
                platformTried = true
            }
        } else {
            cancelPending()
        }

        // ── Stage 3: Auto danmaku ───────────────────────────────────────────
        if (platformDanmaku == null && !autoUrl.isNullOrEmpty() && UrlChecker.isValid(autoUrl)) {
            if (generation.get() == gen && currentRequestKey == keyAtStart) {
                // Names the source that failed before auto loading, so the status reads as a
                // fallback.
                val subLabel = when {
                    platformTried -> "平台弹幕"
                    stage1Url != null && primaryKindHint == PrimaryKind.PLATFORM -> "平台弹幕"
                    stage1Url != null -> "订阅弹幕"
                    else -> null
                }
                val statusText =
                    if (subLabel != null) "$subLabel 加载失败，正在加载自动弹幕…"
                    else "正在加载自动弹幕…"
                cancelPending()
                this.danmakuStatus.post(StatusMessage(statusText, false))
            }
            // The derived URL is used for setStage, dmSourceUrl and awaitAuto.
            val autoSourceUrl = autoDanmakuUrl(autoUrl)
            setStage(autoSourceUrl)
            dmSourceUrl = autoSourceUrl
            // The result is kept even if applyStage1 rejects it, so the read-back phase sees it.
            platformDanmaku = awaitAuto(autoSourceUrl, gen, false)
            autoTried = true
            if (isStale()) {
                cancelPending()
                return
            }
            val applied = applyStage1(autoSourceUrl, platformDanmaku)
            if (applied) {
                storeDanmaku(platformDanmaku)
            }
        } else {
            if (platformDanmaku == null && !autoUrl.isNullOrEmpty()) {
                UrlChecker.isValid(autoUrl)
            }
            cancelPending()
        }

        // ── Read-back phase: verify ownership then emit ─────────────────────
        // The request key and generation must still match what was captured at entry.
        if (expectedKeyMismatch(keyAtStart) || generation.get() != gen) {
            cancelPending()
            return
        }
        if (dmSourceUrl.isEmpty() && platformTried) {
            dmSourceUrl = "platform://${platformInitial.ifEmpty { "search" }}"
        }
        fallbackInProgress = false

        // applyStage1 runs again on the final URL and text. Its result decides success,
        // markSourceSuccess and what gets posted.
        val hasDesiredMarker = applyStage1(dmSourceUrl, platformDanmaku)
        // The flag is true only when stage 3 ran and the final text was accepted.
        setFlag(autoTried && hasDesiredMarker)
        if (hasDesiredMarker) {
            markSourceSuccess(dmSourceUrl)
        }
        classifyKind(dmSourceUrl)
        storeDanmaku(platformDanmaku)
        setStage(dmSourceUrl)
        // The result is saved on both success and failure, with the text possibly null.
        saveLoadResult(dmSourceUrl, platformDanmaku)

        if (hasDesiredMarker) {
            // Normal success.
            this.danmakuText.post(platformDanmaku ?: "")
        } else {
            // With preserveOnEmpty, nothing is posted, so danmaku already on screen stays.
            if (preserveOnEmpty) {
                // Preserve existing danmaku
                setStage(dmSourceUrl)
                cancelPending()
            } else {
                // Fresh-failure path
                this.danmakuText.post("")
            }
        }
    } catch (ce: CancellationException) {
        // cancelPending runs first and the cancellation is then rethrown, so coroutine
        // cancellation still propagates.
        cancelPending()
        throw ce
    } catch (e: Exception) {
        cancelPending()
        // A stale request is left untouched, so a newer request's state and text are not
        // overwritten by this failure.
        if (generation.get() == gen &&
            currentRequestKey == keyAtStart
        ) {
            fallbackInProgress = false
            if (dmSourceUrl.isNotEmpty()) {
                saveLoadResult(dmSourceUrl, null)
            }
            if (!preserveOnEmpty) {
                this.danmakuText.post("")
            }
        }
    }
}

/**
 * True when the request key has changed since the task captured keyAtStart.
 */
private fun PlayViewModel.expectedKeyMismatch(keyAtStart: RequestKey?): Boolean =
    currentRequestKey != keyAtStart
