/*
 * Builds a vertical on-screen keyboard in code, with equal-width, focusable key cells in rows of
 * six. A click passes the key's text to the single registered listener. The listener must compare
 * that text with DELETE and CLEAR to tell the two action keys apart from letters and digits.
 */
package com.github.tvbox.osc.ui.tv.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.github.tvbox.osc.R

/** An on-screen keyboard of letters and digits, with delete and clear keys. */
class SearchKeyboard @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {
    interface OnSearchKeyListener {
        fun onSearchKey(key: String)
    }

    private var listener: OnSearchKeyListener? = null

    init {
        orientation = VERTICAL
        val keys = ('A'..'Z').map { it.toString() } + ('0'..'9').map { it.toString() } + listOf(DELETE, CLEAR)
        // The 38 keys fill six full rows, the last of them being 4 to 9; a seventh row holds only
        // delete and clear, and those two cells share the row's full width.
        keys.chunked(6).forEach { row ->
            addView(LinearLayout(context).apply {
                row.forEach { key ->
                    addView(TextView(context).apply {
                        text = key
                        gravity = Gravity.CENTER
                        isFocusable = true
                        setBackgroundResource(R.drawable.item_bg)
                        // The listener is read at click time, so one set after construction still
                        // receives clicks; clicks before that are dropped.
                        setOnClickListener { listener?.onSearchKey(key) }
                    }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
                }
            })
        }
    }

    fun setOnSearchKeyListener(listener: OnSearchKeyListener) {
        this.listener = listener
    }

    companion object {
        const val DELETE = "删除"
        const val CLEAR = "清空"
    }
}
