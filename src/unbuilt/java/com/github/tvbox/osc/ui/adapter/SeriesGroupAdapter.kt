/*
 * Shows group names in the flag row layout, with the select indicator visible only for items whose
 * selected flag is true.
 */
package com.github.tvbox.osc.ui.adapter

import android.view.View
import android.widget.TextView

import androidx.base.e13

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.github.tvbox.osc.R

class SeriesGroupAdapter : BaseQuickAdapter<e13, BaseViewHolder>(R.layout.item_series_flag, ArrayList()) {
    override fun convert(holder: BaseViewHolder, item: e13) {
        // Only the indicator reflects selection here; the label's selected state is never set.
        val tvName = holder.getView<TextView>(R.id.tvSeriesFlag)
        holder.getView<View>(R.id.tvSeriesFlagSelect).visibility = if (item.selected) View.VISIBLE else View.GONE
        tvName.text = item.name
    }
}
