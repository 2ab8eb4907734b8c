package com.github.tvbox.osc.util

import androidx.base.RefreshEvent as AppEvent
import org.greenrobot.eventbus.EventBus as EventHub
import com.github.tvbox.osc.bean.VodInfo
import com.github.tvbox.osc.data.HistoryRepository as ProgressDao

suspend fun saveWatchRecord(sourceKey: String, vodInfo: VodInfo) {
	// The event is posted after the save returns, so listeners see stored progress.
	ProgressDao.saveProgress(sourceKey, vodInfo)
	// Post the history change event
	EventHub.getDefault().post(AppEvent(1, null))
}
