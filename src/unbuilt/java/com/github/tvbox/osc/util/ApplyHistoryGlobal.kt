package com.github.tvbox.osc.util

import androidx.base.AppEvent
import androidx.base.CoroutineBuilders
import androidx.base.EventHub
import androidx.base.IoDispatcher
import androidx.base.Prefs

/**
 * Stores the history_global preference on the IO dispatcher, then posts a history-change AppEvent
 * on EventHub after the write returns.
 */
suspend fun applyHistoryGlobal(enabled: Boolean) {
	CoroutineBuilders.withContext(IoDispatcher) {
		Prefs.put("history_global", enabled)
	}
	// Post the history change event
	EventHub.getDefault().post(AppEvent(1, 6, null))
}
