/*
 * Suspending call asking HistoryRepository to remove invalid history records.
 */
package com.github.tvbox.osc.ui.activity

import com.github.tvbox.osc.data.HistoryRepository

suspend fun cleanupHistory() {
    HistoryRepository.removeInvalid()
}
