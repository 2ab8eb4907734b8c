/*
 * Binds watch-history videos for the control panel: source name, note, title, progress bar and
 * thumbnail. Labels with no value are hidden rather than left empty.
 */
package com.github.tvbox.osc.ui.adapter

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.base.ox0

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.github.tvbox.osc.R
import com.github.tvbox.osc.api.ApiConfig
import com.github.tvbox.osc.bean.Movie

/**
 * 控制面板历史列表
 */
class VodPanelHistoryAdapter : BaseQuickAdapter<Movie.Video, BaseViewHolder>(
    R.layout.item_vod_panel_history, ArrayList(),
) {
    override fun convert(helper: BaseViewHolder, item: Movie.Video) {
        // 源标签
        val tvSource = helper.getView<TextView>(R.id.tvYear)
        // A null sourceKey or a key with no matching source gives null, which hides the label.
        val srcName = item.sourceKey?.let { ApiConfig.get().getSource(it)?.name }
        if (!srcName.isNullOrEmpty()) {
            tvSource.text = srcName
            tvSource.visibility = View.VISIBLE
        } else {
            tvSource.visibility = View.GONE
        }

        // note 标签
        val tvNote = helper.getView<TextView>(R.id.tvNote)
        if (!item.note.isNullOrEmpty()) {
            tvNote.visibility = View.VISIBLE
            tvNote.text = item.note
        } else {
            tvNote.visibility = View.GONE
        }

        // 标题
        helper.getView<TextView>(R.id.tvName).text = item.name ?: ""

        // 进度条
        val pb = helper.getView<ProgressBar>(R.id.historyProgress)
        val pct = item.progressPct
        // A negative progressPct hides the bar; 0 still shows an empty bar.
        if (pct >= 0) {
            pb.progress = pct
            pb.visibility = View.VISIBLE
        } else {
            pb.visibility = View.GONE
        }

        // 图片
        val pic = item.pic
        val ivThumb = helper.getView<View>(R.id.ivThumb)
        // The thumbnail view is cast, so the layout must provide an ImageView under this id.
        ox0.d(pic, ivThumb as ImageView)
    }
}
