/*
 * Base adapter that remembers the RecyclerView it is attached to, so a single-row change can be
 * deferred while that view is computing layout.
 */
package com.github.tvbox.osc.ui.adapter

import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

abstract class SafeNotifyAdapter<T>(
    layoutResId: Int,
) : BaseQuickAdapter<T, BaseViewHolder>(layoutResId, ArrayList()) {

    var recyclerView: RecyclerView? = null

    /**
     * Negative positions are dropped, and calls made during layout are reposted and retried. A
     * position at or past itemCount when the call finally runs is ignored.
     */
    fun notifyItemSafely(position: Int,) {
        if (position < 0) return
        val rv = recyclerView
        if (rv != null && rv.isComputingLayout) {
            rv.post { notifyItemSafely(position) }
            return
        }
        if (position < itemCount) {
            notifyItemChanged(position)
        }
    }

    final override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    final override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
    }
}
