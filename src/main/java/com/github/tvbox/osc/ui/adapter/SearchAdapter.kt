/*
 * Binds search results to item_video with the name, the note and the name of the site that the
 * result's source key resolves to; an unknown key leaves the site blank, and isGrid does not
 * affect binding.
 */
package com.github.tvbox.osc.ui.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.github.tvbox.osc.R
import com.github.tvbox.osc.api.ApiConfig
import com.github.tvbox.osc.bean.Movie

/** Search results: name, note and the site that found them. */
class SearchAdapter(isGrid: Boolean) : BaseQuickAdapter<Movie.Video, BaseViewHolder>(R.layout.item_video, ArrayList()) {
    override fun convert(helper: BaseViewHolder, item: Movie.Video) {
        helper.setText(R.id.tvName, item.name ?: "")
        helper.setText(R.id.tvNote, item.note ?: "")
        helper.setText(R.id.tvSite, ApiConfig.get().getSource(item.sourceKey)?.name ?: "")
    }
}
