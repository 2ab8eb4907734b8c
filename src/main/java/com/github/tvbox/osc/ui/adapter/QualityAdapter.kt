/*
 * Lists quality names and marks the row at selectedPosition by showing its select indicator and
 * setting its label's selected state.
 */
package com.github.tvbox.osc.ui.adapter

import android.view.View
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.github.tvbox.osc.R

class QualityAdapter : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_series_flag, ArrayList()) {

    /**
     * Row index to highlight, 0 by default; a plain field, so rows only reflect a new value once
     * they are rebound.
     */
    var selectedPosition = 0

    override fun convert(holder: BaseViewHolder, item: String) {
        val position = holder.bindingAdapterPosition
        val isSelected = position == selectedPosition
        holder.getView<View>(R.id.tvSeriesFlagSelect).visibility = if (isSelected) View.VISIBLE else View.GONE
        holder.getView<TextView>(R.id.tvSeriesFlag).isSelected = isSelected
        holder.setText(R.id.tvSeriesFlag, item)
    }
}
