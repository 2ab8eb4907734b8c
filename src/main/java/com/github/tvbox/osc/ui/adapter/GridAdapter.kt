/*
 * Binds a category's videos and folders to item_video, showing only the name and note, with empty
 * text for null; isList, style and showSite do not affect binding.
 */
package com.github.tvbox.osc.ui.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.github.tvbox.osc.R
import com.github.tvbox.osc.bean.Movie

/** A category's videos and folders: name and note. */
class GridAdapter(isList: Boolean, style: String?, showSite: Boolean) :
    BaseQuickAdapter<Movie.Video, BaseViewHolder>(R.layout.item_video, ArrayList()) {
    override fun convert(helper: BaseViewHolder, item: Movie.Video) {
        helper.setText(R.id.tvName, item.name ?: "")
        helper.setText(R.id.tvNote, item.note ?: "")
    }
}
