/*
 * Binds watch-history records to item_video: the name, the note, the site name looked up by source
 * key, a progress bar and a delete mark. A notify carrying the del_mode payload rebinds only the
 * mark after isDeleteMode changes, while any other refresh rebinds the whole row.
 */
package com.github.tvbox.osc.ui.adapter

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.github.tvbox.osc.R
import com.github.tvbox.osc.api.ApiConfig
import com.github.tvbox.osc.bean.HistoryRecord
import com.github.tvbox.osc.widget.MiniProgressView

/** Watch-history rows: name, note, site and progress; a delete mark in delete mode. */
class HistoryAdapter : BaseQuickAdapter<HistoryRecord, BaseViewHolder>(R.layout.item_video, ArrayList()) {
    var isDeleteMode = false

    override fun convert(helper: BaseViewHolder, item: HistoryRecord) {
        helper.setText(R.id.tvName, item.name ?: "")
        helper.setText(R.id.tvNote, item.note ?: "")
        helper.setText(R.id.tvSite, ApiConfig.get().getSource(item.sourceKey)?.name ?: "")
        // The bar is hidden at 0 or below; its max is 100, so pct is shown as a percentage.
        val pct = item.computeProgressPct()
        helper.getView<MiniProgressView>(R.id.progress).apply {
            visibility = if (pct > 0) View.VISIBLE else View.GONE
            setProgressAndMax(pct.toLong(), 100)
        }
        bindDeleteMark(helper)
    }

    override fun convertPayloads(helper: BaseViewHolder, item: HistoryRecord, payloads: List<Any>) {
        // A payload list without del_mode falls back to a full bind of the row.
        if (payloads.contains("del_mode")) bindDeleteMark(helper) else convert(helper, item)
    }

    private fun bindDeleteMark(helper: BaseViewHolder) {
        helper.getView<View>(R.id.ivDel).visibility = if (isDeleteMode) View.VISIBLE else View.GONE
    }
}
