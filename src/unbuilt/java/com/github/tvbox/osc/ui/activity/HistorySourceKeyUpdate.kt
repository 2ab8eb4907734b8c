/*
 * Updates a stored history record under its sourceKey, using an empty key when null.
 */
package com.github.tvbox.osc.ui.activity

import com.github.tvbox.osc.bean.HistoryRecord
import com.github.tvbox.osc.data.HistoryRepository

suspend fun updateSourceKey(vodInfo: HistoryRecord) {
    HistoryRepository.updateRecord(vodInfo.sourceKey.orEmpty(), vodInfo)
}
