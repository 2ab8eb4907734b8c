/*
 * Shows group tabs whose activated state follows each item's selected flag; selectGroup moves that
 * flag.
 */
package com.github.tvbox.osc.ui.adapter

import android.widget.TextView

import androidx.base.e13

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.github.tvbox.osc.R

class VodPanelGroupAdapter : BaseQuickAdapter<e13, BaseViewHolder>(
    R.layout.item_vod_panel_group, ArrayList()
) {

    override fun convert(helper: BaseViewHolder, item: e13) {
        // Casts the item's root view, so the layout root must be a TextView.
        val tv = helper.itemView as TextView
        tv.text = item.name
        tv.isActivated = item.selected
    }

    /**
     * A row is renotified only when its flag flips; a position outside the list clears every
     * selection.
     */
    fun selectGroup(position: Int) {
        if (data.isEmpty()) return
        for (i in data.indices) {
            val shouldSelect = i == position
            if (data[i].selected != shouldSelect) {
                data[i].selected = shouldSelect
                notifyItemChanged(i)
            }
        }
    }
}
