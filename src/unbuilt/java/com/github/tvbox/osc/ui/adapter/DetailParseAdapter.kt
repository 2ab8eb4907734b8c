/*
 * Binds each item's name to a flag row and marks rows whose isDefault is true with the select
 * indicator and the label's selected state. Several rows can be marked at once if several items
 * are default.
 */
package com.github.tvbox.osc.ui.adapter

import android.view.View
import android.widget.TextView

import androidx.base.ir1

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.github.tvbox.osc.R

class DetailParseAdapter : BaseQuickAdapter<ir1, BaseViewHolder>(R.layout.item_series_flag, ArrayList()) {
    override fun convert(holder: BaseViewHolder, item: ir1) {
        holder.getView<View>(R.id.tvSeriesFlagSelect).visibility = if (item.isDefault) View.VISIBLE else View.GONE
        holder.getView<TextView>(R.id.tvSeriesFlag).isSelected = item.isDefault
        holder.setText(R.id.tvSeriesFlag, item.name)
    }
}
