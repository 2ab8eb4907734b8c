/*
 * Chooses which subtitle to show and binds it once a track list is ready. The stored local
 * subtitle path for the md5 is read and checked on the calling coroutine, and the stored record is
 * cleared when the file is not usable. Work then moves to the main dispatcher, where nothing is
 * rendered unless the host is still alive and its current media player is the same instance the
 * caller captured. For an internal track, the code selects the track on the player, binds the view
 * for that player type, and then calls onSubtitleTrackSelected, in that order.
 */
package com.github.tvbox.osc.player.track

import android.util.Log
import androidx.base.ExoPlayerAdapter
import androidx.base.IjkPlayerAdapter
import androidx.base.MediaTrack
import androidx.base.PlayerKind
import androidx.base.SubtitleLayoutHelper
import androidx.base.SubtitleTrackUtils
import androidx.base.TrackInfo
import androidx.base.TrackPreferences
import com.github.tvbox.osc.data.ProgressDao
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import xyz.doikki.videoplayer.player.AbstractPlayer

/**
 * 初始化字幕视图，把外挂字幕文件或内部字幕轨置到字幕视图。
 *
 * ## 选轨决策链
 *
 * 1. 按 sckMd5 读取的本地字幕文件（文件不可用时清除记录）
 * 2. 当前播放的外挂字幕 `playSubtitle`
 * 3. 内部字幕轨：优先用 [TrackPreferences.findPreferred] 给出的轨
 *    （非 ExoPlayer 下若该轨是位图字幕且存在文本轨则不用），否则走 fallback 选轨
 *
 * ExoPlayer 的内部轨走 [SubtitleLayoutHelper.bindExoSubtitleView]，其他播放器走
 * [SubtitleLayoutHelper.bindSubtitleView] 并把字幕视图标记为内部字幕。
 */
internal suspend fun CoroutineScope.initSubtitleViewTrack(
    tsh: TrackSwitchHelper,
    finalSckMd5: String?,
    capturedPlayer: AbstractPlayer?,
    finalTrackInfo: TrackInfo?
) {
    // A failed read, or a stored value that is not a String, becomes null, so the chain moves on
    // to the next source instead of aborting.
    val chLocal = try {
        finalSckMd5?.let { ProgressDao.getLocalSubtitle(it) as? String }
    } catch (e: Throwable) {
        Log.w(tsh.host.tag, "读取本地字幕失败", e)
        null
    }
    // A null or empty value passes through unchanged; only a non-empty path that fails
    // isSubtitlePathUsable has its stored record cleared, so later loads skip it.
    val capturedLocalUrl: String? =
        if (chLocal.isNullOrEmpty()) {
            chLocal
        } else if (!TrackSwitchHelper.isSubtitlePathUsable(chLocal)) {
            Log.d(tsh.host.tag, "本地字幕文件不可用: $chLocal")
            try {
                finalSckMd5?.let { ProgressDao.clearLocalSubtitle(it) }
            } catch (e: Throwable) {
                Log.w(tsh.host.tag, "清除本地字幕记录失败", e)
            }
            null
        } else {
            chLocal
        }
    withContext(Dispatchers.Main) {
        // 切回主线程后宿主可能已销毁，再早退一次
        if (!tsh.host.isStillAlive()) return@withContext
        val player = tsh.host.videoView?.getMediaPlayer()
        // This is an identity check: if another load swapped the player during the read, binding
        // now would attach old subtitles to the new player.
        if (player !== capturedPlayer) {
            Log.d(tsh.host.tag, "setTrackList: 目标 loadPlayUrl 被并发覆盖（player 已换），跳过渲染避免脏字幕")
            return@withContext
        }
        val externalLocal = capturedLocalUrl
        val ti = finalTrackInfo
        tsh.host.controller?.let { controller ->
            if (!externalLocal.isNullOrEmpty() && TrackSwitchHelper.isSubtitlePathUsable(externalLocal)) {
                SubtitleLayoutHelper.bindSubtitleView(controller, player)
                controller.mSubtitleView.setSubtitlePath(externalLocal)
                // Leaving only the controller block means a usable local file wins and no internal
                // track is selected.
                return@let
            }
            val playSubtitle = tsh.host.playSubtitle
            if (!playSubtitle.isNullOrEmpty()
                && TrackSwitchHelper.isSubtitlePathUsable(playSubtitle)) {
                SubtitleLayoutHelper.bindSubtitleView(controller, player)
                controller.mSubtitleView.setSubtitlePath(playSubtitle)
            } else if (controller.mSubtitleView.hasInternal && ti != null) {
                val internals = ti.subtitleTracks
                // Returning early on an empty list keeps internals.first() in the fallback from
                // throwing.
                if (internals.isEmpty()) return@let
                val isExoPlayer = player is ExoPlayerAdapter
                val preferred: MediaTrack? =
                    run {
                        // others holds the tracks that are not bitmap ones by isGraphicSubtitle;
                        // an empty list lets a bitmap preference stand.
                        val others = internals.filter { !SubtitleTrackUtils.isGraphicSubtitle(it.codecName) }
                        val match =
                            when {
                                isExoPlayer -> PlayerKind.EXO
                                player is IjkPlayerAdapter -> PlayerKind.IJK
                                else -> null
                            }
                        // Players that are neither ExoPlayerAdapter nor IjkPlayerAdapter get no
                        // PlayerKind, so ext is null and the fallback always runs.
                        val ext = match?.let { TrackPreferences.findPreferred(tsh.host.vodKey, it, internals) }
                        // Example: on Ijk the preferred track is a bitmap one and one text track
                        // exists, so the preference is dropped and the text track is chosen; with
                        // only bitmap tracks, the preference is kept.
                        if (ext != null
                            && (isExoPlayer || !SubtitleTrackUtils.isGraphicSubtitle(ext.codecName) || others.isEmpty())
                        ) {
                            ext
                        } else {
                            if (ext != null) {
                                Log.d(tsh.host.tag, "偏好轨为位图字幕，改用文本轨")
                            }
                            // fallback 选字幕：
                            // ① 首个含中文信息的非位图轨
                            // ② 首条非位图轨
                            // ③ 仅当 `others` 空（只有位图轨）→ 首个含中文信息的轨，否则首轨
                            others.firstOrNull { trk ->
                                SubtitleTrackUtils.looksLikeChineseSubtitle(trk.language, trk.name, trk.label)
                            } ?: others.firstOrNull() ?: internals.firstOrNull { trk ->
                                SubtitleTrackUtils.looksLikeChineseSubtitle(trk.language, trk.name, trk.label)
                            } ?: internals.first()
                        }
                    }
                if (preferred != null) {
                    TrackSwitchHelper.selectSubtitleTrack(player, preferred)
                    if (isExoPlayer) {
                        SubtitleLayoutHelper.bindExoSubtitleView(controller, player, tsh.host.context)
                    } else {
                        SubtitleLayoutHelper.bindSubtitleView(controller, player)
                        // On non-Exo players the shared subtitle view draws the internal track, so
                        // it is marked internal; ExoPlayer uses its own binding instead.
                        controller.mSubtitleView.isInternal = true
                    }
                    tsh.onSubtitleTrackSelected(preferred, isExoPlayer, false)
                    Log.d(tsh.host.tag, "已启用内部字幕轨")
                }
            }
        }
    }
}
