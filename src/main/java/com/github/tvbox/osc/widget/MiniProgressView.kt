/*
 * Draws one translucent bar from the left edge, covering progress/max of the view's width.
 * setProgressAndMax clamps both values and invalidates the view. onDraw draws nothing while max,
 * the view size or the fill width is zero.
 */
package com.github.tvbox.osc.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * 极简进度条：按 progress / max 的比例从左侧绘制一段半透明填充。
 */
class MiniProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var progress: Long = 0
    private var max: Long = 0
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFB9F6CA.toInt()   // 浅绿
        alpha = 160
    }

    fun setProgressAndMax(p: Long, m: Long) {
        max = m.coerceAtLeast(0)
        progress = p.coerceIn(0, max)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (max <= 0) return
        val w = width
        val h = height
        if (w <= 0 || h <= 0) return
        // For example, progress 30 with max 120 and width 400 gives a ratio of 0.25 and a 100px
        // bar.
        val ratio = progress.toFloat() / max.toFloat()
        val fillW = w * ratio
        if (fillW <= 0f) return
        canvas.drawRect(0f, 0f, fillW, h.toFloat(), paint)
    }
}
