package com.github.tvbox.osc.util

import androidx.base.AppEvent
import androidx.base.CoroutineBuilders
import androidx.base.EventHub
import androidx.base.IoDispatcher
import androidx.base.Prefs
import com.github.tvbox.osc.data.ProgressDao

/**
 * Stores history_merge_by_name on the IO dispatcher; enabling also runs the DAO merge, disabling
 * resets the applied flag, and afterwards a history-change event is posted.
 */
suspend fun applyHistoryMergeByName(enabled: Boolean) {
	CoroutineBuilders.withContext<Unit>(IoDispatcher) {
		Prefs.put("history_merge_by_name", enabled)
		if (enabled) {
			ProgressDao.applyMergeByName()
		} else {
			Prefs.put("history_merge_by_name_applied", false)
		}
	}
	// Post the history change event
	EventHub.getDefault().post(AppEvent(1, 6, null))
}
