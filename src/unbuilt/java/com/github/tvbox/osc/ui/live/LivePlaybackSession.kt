/*
 * Drives live-channel playback. playChannel updates the shared LiveChannelState, restores a
 * remembered source from SourceIndexStore and posts applyRunnable on the handler, which reports
 * the change through the callbacks. Timeout and retry tasks are Runnables on the same handler.
 * scheduleTimeout calls cancelTimeouts before posting, so at most one of them is queued. A timeout
 * advances the source and calls back into playChannel as a forced, silent reload. switchSource and
 * saveSourceIndex handle manual source changes, and several entry points first check whether the
 * activity has been released.
 */
package com.github.tvbox.osc.ui.live

import android.os.Handler
import android.widget.Toast

import androidx.base.LiveChannelState
import androidx.base.LivePlayCallbacks
import androidx.base.PlaybackScope
import androidx.base.Prefs
import androidx.base.SourceIndexStore

import com.github.tvbox.osc.R
import com.github.tvbox.osc.base.App
import com.github.tvbox.osc.player.LivePlayer
import com.github.tvbox.osc.ui.activity.LivePlayActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * All three Runnables below are posted on h, and earlier posts are removed through removeCallbacks
 * before new ones go in.
 */
class LivePlaybackSession(
    val s: LiveChannelState,
    val h: Handler,
    val pl: LivePlayer,
    val ui: PlaybackScope,
    val cb: LivePlayCallbacks
) {
    companion object {
        /** 记忆源记录中索引与源名之间的分隔符 */
        private const val SEP = '\u0001'
    }

    /**
     * Counts consecutive errors. It is reset to 0 for each new channel and on a manual source
     * change.
     */
    var errorCount = 0
    /**
     * Counts timeout-driven source switches since the last new channel or manual change. Forced
     * reloads keep the count, so timeoutRunnable can tell when every source has been tried.
     */
    var switchCount = 0
    /**
     * Becomes true after the first applyRunnable run. Until then playChannel refreshes channel
     * info even on forced reloads.
     */
    var initialized = false

    /** 是否已手动换过源 */
    var sourceChanged = false
    /**
     * Runs 100 ms after playChannel, and earlier posts are removed first, so a burst of calls ends
     * in one callback. The first run reports only the source; later runs report the channel change
     * before the source.
     */
    val applyRunnable = Runnable {
        if (initialized) cb.onChannelChanged(s.currentChannel!!)
        initialized = true
        cb.onSourceChanged(s.currentChannel!!)
    }
    val timeoutRunnable = Runnable {
        if ((cb.activity as LivePlayActivity).isReleased) return@Runnable
        // Each timeout moves the channel on to its next source, wrapping after the last. On the
        // fourth timeout the count resets and a tip is shown instead of another reload.
        switchCount++
        if (switchCount > 3) {
            switchCount = 0
            (cb.activity as LivePlayActivity).showDialogTip("当前频道的全部源均加载失败，可按 RIGHT 键增加超时时间")
        } else {
            // Example: with three sources, index 2 wraps to 0. The reload is forced and silent, so
            // the same channel restarts without the same-target check.
            s.currentChannel?.let { ch -> if (ch.sourceCount() > 0) ch.sourceIndex = (ch.sourceIndex + 1) % ch.sourceCount() }
            playChannel(s.groupIndex, s.channelIndex, true, true)
        }
    }
    /**
     * Reloads the current channel with its current source. It is used when the connect-timeout
     * preference is 0.
     */
    val retryRunnable = Runnable {
        if ((cb.activity as LivePlayActivity).isReleased) return@Runnable
        playChannel(s.groupIndex, s.channelIndex, true, true)
    }

    /** 安排一次连接超时检测 */
    fun scheduleTimeout() {
        if ((cb.activity as LivePlayActivity).isReleased) return
        // Both pending tasks are removed first, so only one timeout or retry stays queued.
        cancelTimeouts()
        // The preference is capped at 4 and multiplied by 5000 ms, so 4 gives 20 s and 2 gives 10
        // s before timeoutRunnable moves to the next source.
        val timeoutSec = minOf(Prefs.get("live_connect_timeout", 4), 4)
        if (timeoutSec == 0) {
            stopCurrentSource()
            h.postDelayed(retryRunnable, 30000)
        } else {
            stopCurrentSource()
            h.postDelayed(timeoutRunnable, timeoutSec * 5000L)
        }
    }

    /** 取消 handler 中的超时任务 */
    fun cancelTimeouts() {
        h.removeCallbacks(timeoutRunnable)
        h.removeCallbacks(retryRunnable)
    }

    /**
     * Shows a toast and returns false when no channel is current; callers stop on false.
     */
    fun ensureChannelSelected(): Boolean {
        if (s.currentChannel == null) {
            Toast.makeText(App.instance, (cb.activity as LivePlayActivity).getString(R.string.live_select_channel_first), Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }

    /** 计算上/下一个频道的目标 groupIndex/channelIndex */
    fun nextChannelIndex(dir: Int): Array<Int> {
        // Moving forward past the last channel goes to channel 0 of the next usable group. Moving
        // backward past the first goes to the last channel of the previous usable group. A usable
        // group is not locked, not empty and not the current one. With cross-group off, the move
        // wraps inside the current group.
        var gi = s.groupIndex
        var ci = s.channelIndex
        val groupCount = s.groups.size
        val newCi = if (dir > 0) {
            ci++
            if (ci >= s.channelsOf(gi).size) {
                if (Prefs.get("live_cross_group", true) && groupCount > 0) {
                    // Example: with 3 groups, current group 0 and group 1 locked, the loop tries 1
                    // and stops at 2, giving (2, 0). safetyCount limits the scan to groupCount
                    // steps, and the check after the loop falls back to the current group if
                    // nothing usable was found.
                    var safetyCount = 0
                    do {
                        gi++
                        if (gi >= groupCount) gi = 0
                    } while ((s.isGroupLocked(gi) || s.isGroupEmpty(gi) || gi == s.groupIndex) && ++safetyCount < groupCount)
                    if (s.isGroupLocked(gi) || s.isGroupEmpty(gi) || gi == s.groupIndex) gi = s.groupIndex
                }
                0
            } else ci
        } else {
            ci--
            if (ci < 0) {
                if (Prefs.get("live_cross_group", true) && groupCount > 0) {
                    var safetyCount = 0
                    do {
                        gi--
                        if (gi < 0) gi = groupCount - 1
                    } while ((s.isGroupLocked(gi) || s.isGroupEmpty(gi) || gi == s.groupIndex) && ++safetyCount < groupCount)
                    if (s.isGroupLocked(gi) || s.isGroupEmpty(gi) || gi == s.groupIndex) gi = s.groupIndex
                }
                val newList = s.channelsOf(gi)
                // If the chosen group has no channels, this falls back to the last index of the
                // current group, or 0 if that group is empty too.
                if (newList.isEmpty()) { gi = s.groupIndex; Math.max(0, s.channelsOf(gi).size - 1) }
                else newList.size - 1
            } else ci
        }
        // The result is [groupIndex, channelIndex]. Forward moves return channel 0 without
        // checking the size of the target group.
        return arrayOf(gi, newCi)
    }

    fun stopCurrentSource() {
        // 读取当前频道的 key 与源数量，结果未使用
        var oldKey: String? = null
        var oldCount = 0
        s.currentChannel?.let { old ->
            oldKey = old.key
            oldCount = old.sourceCount()
        }
    }

    /**
     * 手动换源时记录当前频道的源索引与源名（仅首次换源时写入）。
     */
    fun saveSourceIndex(reason: String) {
        // Only the first manual change made while sourceChanged was false writes to the store.
        // Later calls just reset the counters and cancel timeouts.
        val wasChanged = sourceChanged
        if (!wasChanged) stopCurrentSource()
        sourceChanged = true
        errorCount = 0
        switchCount = 0
        cancelTimeouts()
        if (wasChanged || (cb.activity as LivePlayActivity).isReleased) return
        // Locks on SourceIndexStore, the same monitor playChannel uses when reading the value
        // back.
        synchronized(SourceIndexStore) {
            val ch = s.currentChannel
            if (ch == null) return
            val k = ch.key
            if (k.isNullOrEmpty()) return
            val count = ch.sourceCount()
            // With one source or none there is nothing to remember, so any stored entry is removed
            // and the store is saved.
            if (count <= 1) {
                if (SourceIndexStore.map().remove(SourceIndexStore.keyOf(k)) != null) SourceIndexStore.save()
                return
            }
            val i = ch.sourceIndex
            if (i < 0 || i >= count) return
            val c = ch.currentSourceName()
            // Example: index 2 with source name B is stored as 2, the separator, then B. An
            // identical stored value skips the save.
            val v = "$i$SEP$c"
            val mk = SourceIndexStore.keyOf(k)
            if (v == SourceIndexStore.map()[mk]) return
            SourceIndexStore.map()[mk] = v
            SourceIndexStore.save()
        }
    }

    /**
     * 频道切换核心入口。
     * [force] = true 时保持当前频道，仅重新加载（用于换源）。
     * [silent] = true 时跳过"目标与当前相同则不切换"的检查。
     */
    fun playChannel(groupIndex: Int, channelIndex: Int, force: Boolean, silent: Boolean) {
        if (!silent && !(cb.activity as LivePlayActivity).isReleased) {
            // Nothing reloads when the target equals the current channel without force, or when a
            // forced reload has exactly one source. Before initialization, channel info is still
            // refreshed.
            if ((groupIndex == s.groupIndex && channelIndex == s.channelIndex && !force) ||
                (force && (s.currentChannel?.sourceCount() ?: 0) == 1)
            ) {
                if (!initialized) (cb.activity as LivePlayActivity).refreshChannelInfo()
                return
            }
        }
        cancelTimeouts()
        // New channels and the first play restart the timeout count. Forced reloads keep counting
        // toward the fourth-timeout tip.
        if (!initialized || !force) switchCount = 0
        if (!force) {
            val chs = s.channelsOf(groupIndex)
            // An index out of range leaves the state unchanged.
            if (channelIndex !in chs.indices) return
            s.groupIndex = groupIndex
            s.channelIndex = channelIndex
            s.currentChannel = chs[channelIndex]
            // 从存储恢复该频道上次使用的源：优先按源名匹配，其次按索引
            synchronized(SourceIndexStore) {
                val ch = s.currentChannel
                if (ch != null) {
                    val k = ch.key
                    if (!k.isNullOrEmpty()) {
                        val sources = ch.sources
                        if (sources != null && sources.size >= 2) {
                            // This local s shadows the state object for the rest of the block.
                            val s = SourceIndexStore.map()[SourceIndexStore.keyOf(k)]
                            if (!s.isNullOrEmpty()) {
                                var stoIdx = -1
                                var stoName = ""
                                val sep = s.indexOf(SEP)
                                if (sep >= 0) {
                                    stoIdx = s.substring(0, sep).toIntOrNull() ?: -1
                                    stoName = s.substring(sep + 1)
                                } else {
                                    stoIdx = s.toIntOrNull() ?: return@synchronized
                                }
                                if (stoName.isNotEmpty()) {
                                    // A name match wins over the index: a stored 1 plus name B,
                                    // with sources [A, C, B], selects 2. A value with no separator
                                    // is read as a bare index, and a non-numeric one leaves
                                    // sourceIndex as it is.
                                    val nameIdx = sources.indexOfFirst { n -> n == stoName }
                                    if (nameIdx >= 0) { ch.sourceIndex = nameIdx; return@synchronized }
                                }
                                // The stored index is used only if it is in range and points to a
                                // non-empty entry.
                                if (stoIdx in sources.indices && sources[stoIdx].isNotEmpty()) ch.sourceIndex = stoIdx
                            }
                        }
                    }
                }
            }
            errorCount = 0
            val ch = s.currentChannel ?: return
            val key = ch.key ?: ""
            val grp = s.groups[s.groupIndex].name
            // Saves the last channel key and group name on the IO dispatcher.
            ui.launch(Dispatchers.IO) {
                Prefs.put("last_live_channel_name", key)
                Prefs.put("last_live_channel_group_name", grp)
            }
        }
        val pendingChannel = s.currentChannel ?: return
        s.lastChannel = pendingChannel
        pendingChannel.include_back = pendingChannel.canGoBack()
        if (!initialized || !force) {
            (cb.activity as LivePlayActivity).refreshChannelInfo()
        }
        h.removeCallbacks(applyRunnable)
        h.postDelayed(applyRunnable, 100L)
    }

    /**
     * 切换到当前频道的下一个源。
     */
    fun switchSource() {
        if ((cb.activity as LivePlayActivity).playerView == null || !ensureChannelSelected()) return
        val pendingChannel = s.currentChannel ?: return
        // Wraps past the last source, e.g. index 2 of 3 becomes 0. A channel with a single source
        // then stops at the one-source check in playChannel.
        pendingChannel.sourceIndex++
        val count = pendingChannel.sourceCount()
        if (count > 0 && pendingChannel.sourceIndex >= count) pendingChannel.sourceIndex = 0
        playChannel(s.groupIndex, s.channelIndex, true, false)
    }
}
