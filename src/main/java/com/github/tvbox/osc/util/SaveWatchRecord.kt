/*
 * Saves a source's playback progress through HistoryRepository, then posts a RefreshEvent on
 * EventBus; if the save throws, no event is posted.
 */
package com.github.tvbox.osc.util

import androidx.base.RefreshEvent
import org.greenrobot.eventbus.EventBus
import com.github.tvbox.osc.bean.VodInfo
import com.github.tvbox.osc.data.HistoryRepository

suspend fun saveWatchRecord(sourceKey: String, vodInfo: VodInfo) {
	HistoryRepository.saveProgress(sourceKey, vodInfo)
	// Post the history change event
	EventBus.getDefault().post(RefreshEvent(1, null))
}
