package com.github.tvbox.osc.util

import androidx.base.AppEvent
import androidx.base.EventHub
import com.github.tvbox.osc.bean.VodInfo
import com.github.tvbox.osc.data.ProgressDao

suspend fun saveWatchRecord(sourceKey: String, vodInfo: VodInfo) {
	// The event is posted after the save returns, so listeners see stored progress.
	ProgressDao.saveProgress(sourceKey, vodInfo)
	// Post the history change event
	EventHub.getDefault().post(AppEvent(1, 6, null))
}
