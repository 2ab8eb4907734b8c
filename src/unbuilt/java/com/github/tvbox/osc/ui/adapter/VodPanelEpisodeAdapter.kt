/*
 * Renders episode chips, where offset turns a row position into an episode index. Each bind uses
 * that index for a fallback label and to decide whether the animated playing icon runs.
 */
package com.github.tvbox.osc.ui.adapter

import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.base.mx0
import androidx.base.tj

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.github.tvbox.osc.R
import com.github.tvbox.osc.bean.VodInfo

import kotlin.ranges.coerceAtLeast

class VodPanelEpisodeAdapter : BaseQuickAdapter<VodInfo.Episode, BaseViewHolder>(
    R.layout.item_vod_panel_episode, ArrayList(),
) {
    /**
     * Episode index, offset included, that is playing; -1 matches no row.
     */
    var playingPosition = -1
    var offset: Int = 0

    override fun convert(helper: BaseViewHolder, item: VodInfo.Episode) {
        // adapterPosition is -1 while an update is pending, so layoutPosition is used instead, and
        // the result is clamped at 0.
        val pos = helper.adapterPosition.let { if (it < 0) helper.layoutPosition else it }
        val effectivePos = pos.coerceAtLeast(0)
        val displayIndex = effectivePos + offset

        // A blank or null name falls back to a 1-based number; for example, offset 20 and row 4
        // give displayIndex 24 and label "25".
        val name = item.name?.takeIf { it.isNotBlank() } ?: (displayIndex + 1).toString()
        helper.getView<TextView>(R.id.tvSeries).text = name

        // 强制将宽度重置为 WRAP_CONTENT
        val lp = helper.itemView.layoutParams
        if (lp != null && lp.width != ViewGroup.LayoutParams.WRAP_CONTENT) {
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT
            helper.itemView.layoutParams = lp
        }

        val isPlaying = displayIndex == playingPosition

        val imgPlaying = helper.getView<ImageView>(R.id.iv_episode_playing)
        if (isPlaying) {
            imgPlaying.visibility = View.VISIBLE
            val signalColor = tj.getSignal(imgPlaying.context)
            mx0.c(imgPlaying, ColorStateList.valueOf(signalColor))
            val drawable = imgPlaying.drawable
            // Started only when not already running, so rebinding the playing row does not restart
            // the animation.
            if (drawable is android.graphics.drawable.Animatable && !drawable.isRunning) drawable.start()
        } else {
            (imgPlaying.drawable as? android.graphics.drawable.Animatable)?.stop()
            imgPlaying.visibility = View.GONE
        }
    }
}
