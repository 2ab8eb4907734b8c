/*
 * Rewrites the height measure spec to AT_MOST the smaller of maxHeightPx and the parent's size.
 * ScrollView then wraps short content and stops growing at that cap, and anything taller scrolls.
 * A cap of zero or less passes the parent's spec through unchanged.
 */
package com.github.tvbox.osc.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.ScrollView
import com.github.tvbox.osc.R
import kotlin.math.min

/**
 * 高度随内容自适应的 ScrollView：不超过 maxHeight 时随内容增长，超出时可滚动。
 */
class MaxHeightScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ScrollView(context, attrs, defStyleAttr) {

    var maxHeightPx: Int = 0

    init {
        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightScrollView)
            maxHeightPx = a.getDimensionPixelSize(R.styleable.MaxHeightScrollView_mhsv_maxHeight, 0)
            a.recycle()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxSpec = if (maxHeightPx > 0) {
            val mode = MeasureSpec.getMode(heightMeasureSpec)
            val size = MeasureSpec.getSize(heightMeasureSpec)
            // With a 500px cap, a parent spec of EXACTLY 800 becomes AT_MOST 500 and AT_MOST 300
            // stays 300. UNSPECIFIED becomes AT_MOST 500, since its size sets no bound.
            val cap = if (mode == MeasureSpec.UNSPECIFIED) maxHeightPx else min(maxHeightPx, size)
            MeasureSpec.makeMeasureSpec(cap, MeasureSpec.AT_MOST)
        } else {
            heightMeasureSpec
        }
        super.onMeasure(widthMeasureSpec, maxSpec)
    }
}
