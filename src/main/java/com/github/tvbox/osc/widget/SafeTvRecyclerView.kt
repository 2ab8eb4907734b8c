/*
 * Keeps D-pad focus on item views of a TvRecyclerView. When the list itself gains focus, it posts
 * a hand-off to a child, preferring the view at selectedPosition. When a focused child is removed
 * or detached, focus first moves to another child, or failing that to the list with descendants
 * blocked, which later triggers the same hand-off. focusSearch refuses targets in a ViewPager2
 * page other than the current one, and the visible-position queries tolerate a missing layout
 * manager.
 */
package com.github.tvbox.osc.widget

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.view.ViewTreeObserver
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.owen.tvrecyclerview.widget.TvRecyclerView

open class SafeTvRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : TvRecyclerView(context, attrs, defStyleAttr) {
    /**
     * While positive, focusSearch ignores direction and keeps focus on a child or on the list
     * itself; detaching resets it to 0.
     */
    private var focusLock = 0
    /**
     * Holds views paired with their earlier focusable-in-touch-mode flag; null means there is
     * nothing to restore.
     */
    private var savedFocusStates: ArrayList<Pair<View, Boolean>>? = null

    // Hands focus from the RecyclerView itself to a focusable child.
    private val focusRunnable = Runnable {
        // Runs after the focus change; if focus has meanwhile moved to a child or elsewhere, it
        // does nothing.
        if (isFocused) {
            findFocusableChild(null)?.requestFocus()
        }
    }
    private var scrollRetries = 0

    fun requestFocusWhenLaidOut() {
        val r = Runnable {
            findFocusableChild(null)?.requestFocus()
        }
        // While a layout is pending, children may not exist yet. The request therefore waits for
        // the next global layout and unregisters the listener so it runs only once; otherwise it
        // is simply posted.
        if (isLayoutRequested && viewTreeObserver.isAlive) {
            viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    viewTreeObserver.removeOnGlobalLayoutListener(this)
                    r.run()
                }
            })
        } else {
            post(r)
        }
    }

    /**
     * Returns the selected item's view, or else the first child in child order, that is visible,
     * has something focusable and is not exclude. Returns null for an empty list.
     */
    private fun findFocusableChild(exclude: View?): View? {
        val sel = layoutManager?.findViewByPosition(selectedPosition)
        if (sel != null && sel !== exclude && sel.visibility == VISIBLE && sel.hasFocusable()) return sel
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child != null && child !== exclude && child.visibility == VISIBLE && child.hasFocusable()) return child
        }
        return null
    }

    private fun requestFocusBlocked() {
        val saved = descendantFocusability
        // Blocking descendants makes requestFocus land on the list itself instead of passing to a
        // child, such as one being removed. The old setting is restored even if the request
        // throws.
        descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        try { requestFocus() } finally { descendantFocusability = saved }
    }

    /** Restore views temporarily disabled via [disableFocusables]. */
    private fun restoreFocusables() {
        val states = savedFocusStates ?: return
        savedFocusStates = null
        for ((view, touchMode) in states) {
            view.isFocusable = true
            view.isFocusableInTouchMode = touchMode
        }
    }

    private fun moveFocusAwayFrom(toRemove: View) {
        // Focus is only reassigned while the adapter still has items.
        val itemCount = adapter?.itemCount ?: 0
        if (itemCount > 0 && toRemove.hasFocus()) {
            val target = findFocusableChild(toRemove)
            // A null target or a refused request falls back to focusing the list, whose
            // onFocusChanged then posts the hand-off.
            if (target?.requestFocus() != true) {
                requestFocusBlocked()
            }
        }
    }

    override fun focusSearch(focused: View?, direction: Int): View? {
        if (focusLock > 0) return findFocusableChild(focused) ?: this
        val next = super.focusSearch(focused, direction) ?: return null
        // Don't let focus move into a ViewPager2 page other than the current one.
        var parent: ViewParent? = next.parent
        var child: View = next
        // Walks up from next. At a RecyclerView held directly by a ViewPager2, child is the
        // pager's page, and a known page position other than currentItem vetoes the move by
        // returning null.
        while (parent != null) {
            if (parent is RecyclerView) {
                val vp = parent.parent
                if (vp is ViewPager2) {
                    val holder = parent.findContainingViewHolder(child)
                    val pos = holder?.layoutPosition ?: -1
                    if (pos != -1 && pos != vp.currentItem) return null
                    break
                }
            }
            // The walk stops at the first ancestor that is not a View, such as the view root.
            child = parent as? View ?: break
            parent = parent.parent
        }
        return next
    }

    override fun getFirstVisibleAndFocusablePosition(): Int {
        if (layoutManager == null) {
            return -1
        }
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            // Children whose adapter position is NO_POSITION (-1) are skipped, and the scan moves
            // on to the next child.
            val pos = child?.takeIf { it.visibility == VISIBLE && it.hasFocusable() }?.let { getChildAdapterPosition(it) } ?: -1
            if (pos != -1) {
                return pos
            }
        }
        return -1
    }

    /**
     * Without a layout manager this reports 0, unlike the -1 returned by the focusable variants.
     */
    override fun getFirstVisiblePosition(): Int {
        if (layoutManager == null) {
            return 0
        }
        return super.getFirstVisiblePosition()
    }

    override fun getLastVisibleAndFocusablePosition(): Int {
        if (layoutManager == null) {
            return -1
        }
        for (i in childCount - 1 downTo 0) {
            val child = getChildAt(i)
            val pos = child?.takeIf { it.visibility == VISIBLE && it.hasFocusable() }?.let { getChildAdapterPosition(it) } ?: -1
            if (pos != -1) {
                return pos
            }
        }
        return -1
    }

    override fun getLastVisiblePosition(): Int {
        if (layoutManager == null) {
            return 0
        }
        return super.getLastVisiblePosition()
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(focusRunnable)
        focusLock = 0
        restoreFocusables()
        super.onDetachedFromWindow()
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        // This acts only when the list itself, not a descendant, took focus. Removing before
        // posting keeps a single hand-off pending.
        if (gainFocus && isFocused) {
            scrollRetries = 0
            removeCallbacks(focusRunnable)
            post(focusRunnable)
        }
    }

    override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?): Boolean {
        // Returning false tells the caller that no descendant took focus.
        if (layoutManager == null || childCount == 0) {
            return false
        }
        if (super.onRequestFocusInDescendants(direction, previouslyFocusedRect)) {
            return true
        }
        // Fallback for when the default descendant search fails.
        val focusable = findFocusableChild(null) ?: return false
        return focusable.requestFocus()
    }

    override fun removeDetachedView(child: View, animate: Boolean) {
        // Focus moves off the child before it leaves, so the focused view is never one that is
        // being detached.
        if (child.hasFocus()) moveFocusAwayFrom(child)
        super.removeDetachedView(child, animate)
    }

    override fun removeView(view: View?) {
        if (view?.hasFocus() == true) moveFocusAwayFrom(view)
        super.removeView(view)
    }

    override fun removeViewAt(index: Int) {
        // Same reasoning as removeView: clean focus before deleting, then let super re-layout sync.
        getChildAt(index)?.takeIf { it.hasFocus() }?.let { moveFocusAwayFrom(it) }
        super.removeViewAt(index)
    }

    companion object {
        /**
         * Walks a view subtree, marking every focusable view as non-focusable and recording its
         * previous focusable-in-touch-mode state in [saved].
         */
        @JvmStatic
        fun disableFocusables(view: View, saved: ArrayList<Pair<View, Boolean>>) {
            // Only views that are focusable on entry are recorded; each view is checked before its
            // descendants.
            if (view.isFocusable) {
                saved.add(view to view.isFocusableInTouchMode)
                view.isFocusable = false
                view.isFocusableInTouchMode = false
            }
            if (view is ViewGroup) {
                for (j in 0 until view.childCount) {
                    disableFocusables(view.getChildAt(j), saved)
                }
            }
        }
    }
}
