package com.github.tvbox.osc.widget

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.tvbox.osc.R

/**
 * Horizontal TV strip: left/right D-pad moves one item at a time and scrolls only as far as
 * needed to reveal the target; child rectangle requests are handled the same way.
 */
class PanelHStripView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : SafeTvRecyclerView(context, attrs, defStyleAttr) {

    /**
     * Adapter position waiting for scrollRunnable to reveal and focus it; -1 means nothing is
     * pending.
     */
    private var pendingPosition = -1

    // Finishes a move to an item that was off-screen: once laid out, reveal it fully and focus it.
    private val scrollRunnable = Runnable {
        val position = pendingPosition
        if (position == -1) return@Runnable
        // Cleared before the lookup, so if the view is still not laid out the move is dropped
        // instead of retried.
        pendingPosition = -1
        val target = layoutManager?.findViewByPosition(position) ?: return@Runnable
        val dx = getOffsetToReveal(target)
        if (dx != 0) {
            scrollBy(dx, 0)
        }
        target.requestFocus()
    }

    /** How far (px) [target] sticks out past the RecyclerView viewport; 0 when fully visible. */
    private fun getOffsetToReveal(target: View): Int {
        val lm = layoutManager ?: return 0
        var dx = 0
        val left  = lm.getDecoratedLeft(target)
        val right = lm.getDecoratedRight(target)
        val viewLeft  = paddingLeft
        val viewRight = width - paddingRight
        // A negative dx scrolls left when the left edge overhangs, and a positive dx scrolls right
        // when the right edge does. For example, right 530 in a 500 px viewport with no padding
        // gives 30.
        if (left < viewLeft) {
            dx = left - viewLeft
        } else if (right > viewRight) {
            dx = right - viewRight
        }
        return dx
    }

    override fun dispatchUnhandledMove(focused: View, direction: Int): Boolean {
        if (direction != View.FOCUS_LEFT && direction != View.FOCUS_RIGHT) {
            return super.dispatchUnhandledMove(focused, direction)
        }
        val adapter = adapter
        val count = adapter?.itemCount ?: 0
        // Returning true on an empty strip, and at either end below, consumes the key so focus
        // cannot leave the strip sideways.
        if (count <= 0) {
            return true
        }

        // Falls back to selectedPosition when focused is not inside a bound item.
        val current = findContainingViewHolder(focused)
            ?.bindingAdapterPosition
            ?.takeIf { it != RecyclerView.NO_POSITION }
            ?: selectedPosition.coerceAtLeast(0)
        val delta = if (direction == View.FOCUS_RIGHT) 1 else -1
        val next = current + delta
        if (next < 0 || next >= count) {
            return true
        }

        stopScroll()
        selectedPosition = next
        val lm = layoutManager as? LinearLayoutManager
        val target = lm?.findViewByPosition(next)

        if (target != null) {
            // Already in viewport: drive scroll ourselves (single step), no focus/on-screen reentrance.
            val dx = getOffsetToReveal(target)
            if (dx != 0) {
                scrollBy(dx, 0)
            }
            // Cancel a stale deferred scroll from a previous boundary move.
            removeCallbacks(scrollRunnable)
            pendingPosition = -1
            if (target !== focused) {
                target.requestFocus()
            }
            return true
        }

        // Outside viewport: jump directly to the boundary item. After it is laid out,
        // scrollRunnable finishes the move.
        val itemWidth = resources.getDimensionPixelSize(R.dimen.vs_80)
        // A left move puts the item at the start. A right move puts its left edge one vs_80 item
        // width before the right edge, so it lands at the end.
        val desiredLeftInset = if (direction == View.FOCUS_LEFT) {
            0
        } else {
            (width - itemWidth).coerceAtLeast(0)
        }
        lm?.scrollToPositionWithOffset(next, desiredLeftInset)
        pendingPosition = next
        // Only one deferred finish may be pending, and the newest target replaces any earlier one.
        removeCallbacks(scrollRunnable)
        post(scrollRunnable)
        return true
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(scrollRunnable)
        pendingPosition = -1
        super.onDetachedFromWindow()
    }

    override fun requestChildRectangleOnScreen(
        child: View,
        rect: Rect,
        immediate: Boolean
    ): Boolean {
        // Scrolls only as far as needed to reveal the child; false means no scroll was needed.
        val dx = getOffsetToReveal(child)
        if (dx == 0) {
            return false
        }
        stopScroll()
        scrollBy(dx, 0)
        return true
    }
}
