/*
 * Checks custom views and adapters on their own under Robolectric. A view is either measured and
 * laid out by hand through layout, or attached to a window through host when focus or posted work
 * matters. Items is a minimal adapter of focusable 100x50 text rows shared by the recycler tests.
 * Each test drives one widget through a small case and asserts what it draws, measures, focuses or
 * notifies.
 */
package com.github.tvbox.osc

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.chad.library.adapter.base.BaseViewHolder
import com.github.tvbox.osc.ui.adapter.QualityAdapter
import com.github.tvbox.osc.ui.adapter.SafeNotifyAdapter
import com.github.tvbox.osc.util.SignatureGuard
import com.github.tvbox.osc.widget.MaxHeightScrollView
import com.github.tvbox.osc.widget.MiniProgressView
import com.github.tvbox.osc.widget.PanelHStripView
import com.github.tvbox.osc.widget.SafeTvRecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun layout(view: View, w: Int, h: Int) {
        // EXACTLY specs force the measured size to w by h before layout.
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, w, h)
    }

    /** A window-attached host, so focus and posting work. */
    private fun host(view: View): View {
        val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        activity.setContentView(FrameLayout(activity).apply { addView(view, FrameLayout.LayoutParams(400, 200)) })
        shadowOf(Looper.getMainLooper()).idle()
        return view
    }

    /**
     * The list is mutable so a test can remove a row and then notify the adapter.
     */
    private class Items(n: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        val items = MutableList(n) { "item $it" }
        override fun getItemCount() = items.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(TextView(parent.context).apply {
                isFocusable = true
                layoutParams = RecyclerView.LayoutParams(100, 50)
            }) {}
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder.itemView as TextView).text = items[position]
        }
    }

    @Test
    fun miniProgressViewFillsItsShareOfTheWidth() {
        val view = MiniProgressView(context)
        layout(view, 200, 4)
        var filled = -1f
        // Records the width of the last drawRect; -1 means nothing was drawn.
        val canvas = object : Canvas() {
            override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) {
                filled = right - left
            }
        }
        view.setProgressAndMax(30, 120)
        view.draw(canvas)
        // 30 of 120 over a 200 px width fills 50 px.
        assertEquals(50f, filled, 0.01f)
        filled = -1f
        // With max 0 no rect may be drawn, so filled stays -1.
        view.setProgressAndMax(30, 0)
        view.draw(canvas)
        assertEquals(-1f, filled, 0f)
    }

    @Test
    fun maxHeightScrollViewCapsATallChildOnly() {
        val view = MaxHeightScrollView(context).apply { maxHeightPx = 100 }
        val child = View(context).apply { minimumHeight = 300 }
        view.addView(child, ViewGroup.LayoutParams(50, 300))
        // AT_MOST 500 leaves room, so only maxHeightPx limits the 300 px child to 100.
        view.measure(View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.AT_MOST))
        assertEquals(100, view.measuredHeight)
        child.minimumHeight = 40
        view.measure(View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.AT_MOST))
        // A 40 px child is under the cap and keeps its own height.
        assertEquals(40, view.measuredHeight)
    }

    @Test
    fun safeTvRecyclerViewHandsFocusToAChildAndKeepsItOnRemoval() {
        val rv = SafeTvRecyclerView(context)
        rv.layoutManager = LinearLayoutManager(context)
        val adapter = Items(3)
        rv.adapter = adapter
        rv.isFocusable = true
        host(rv)
        // Focus asked of the list must land on its first row.
        rv.requestFocus()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(rv.getChildAt(0).isFocused)
        // Removing the focused row must leave focus inside the list.
        adapter.items.removeAt(0)
        adapter.notifyItemRemoved(0)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(rv.hasFocus())
    }

    @Test
    fun panelHStripViewMovesOneItemAndStopsAtTheEnds() {
        val strip = PanelHStripView(context)
        strip.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        strip.adapter = Items(3)
        host(strip)
        val first = strip.getChildAt(0)
        first.requestFocus()
        // A right move is consumed, selects position 1 and focuses that row.
        assertTrue(strip.dispatchUnhandledMove(first, View.FOCUS_RIGHT))
        assertEquals(1, strip.selectedPosition)
        assertTrue(strip.getChildAt(1).isFocused)
        first.requestFocus()
        // At the left end the move is still consumed and focus stays on the first row, so it does
        // not escape the strip.
        assertTrue(strip.dispatchUnhandledMove(first, View.FOCUS_LEFT))
        assertTrue(first.isFocused)
    }

    @Test
    fun customEditTextFromALayoutKeepsTheEditTextStyle() {
        // Inflated through a themed wrapper so the layout's style attributes resolve; a background
        // on etSearch shows the EditText style was applied.
        val themed = android.view.ContextThemeWrapper(context, R.style.AppTheme)
        val root = android.view.LayoutInflater.from(themed).inflate(R.layout.activity_search, null)
        assertTrue(root.findViewById<View>(R.id.etSearch).background != null)
    }

    @Test
    fun qualityAdapterHighlightsOnlyTheSelectedRow() {
        val rv = RecyclerView(context)
        rv.layoutManager = LinearLayoutManager(context)
        val adapter = QualityAdapter()
        adapter.setNewData(mutableListOf("1080P", "720P", "480P"))
        // Set before the adapter is attached, so the first bind already uses it; the 400x400
        // layout binds the rows.
        adapter.selectedPosition = 1
        rv.adapter = adapter
        layout(rv, 400, 400)
        val shown = (0 until rv.childCount).map {
            rv.getChildAt(it).findViewById<View>(R.id.tvSeriesFlagSelect).visibility == View.VISIBLE
        }
        assertEquals(listOf(false, true, false), shown)
    }

    @Test
    fun safeNotifyAdapterIgnoresBadPositionsAndPostsDuringLayout() {
        val changed = ArrayList<Int>()
        val adapter = object : SafeNotifyAdapter<String>(R.layout.item_series_flag) {
            override fun convert(helper: BaseViewHolder, item: String) {
                helper.setText(R.id.tvSeriesFlag, item)
            }
        }
        adapter.setNewData(mutableListOf("a", "b"))
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) {
                changed.add(positionStart)
            }
        })
        // With two items, -1 and 2 are out of range and must not notify.
        adapter.notifyItemSafely(-1)
        adapter.notifyItemSafely(2)
        assertEquals(emptyList<Int>(), changed)
        var computing = false
        // isComputingLayout is overridden so the test can mimic a layout pass.
        val rv = object : RecyclerView(context) {
            override fun isComputingLayout() = computing
        }
        rv.layoutManager = LinearLayoutManager(context)
        rv.adapter = adapter
        host(rv)
        changed.clear()
        computing = true
        // During layout the change is held back, not sent at once.
        adapter.notifyItemSafely(1)
        assertEquals(emptyList<Int>(), changed)
        computing = false
        shadowOf(Looper.getMainLooper()).idle()
        // After the looper runs, the held change arrives once for position 1.
        assertEquals(listOf(1), changed)
    }

    @Test
    fun signatureGuardFailsClosedWithoutItsNativeHalf() {
        // runCatching turns an exception into false, so this passes whether isValid throws or
        // returns false; decryptString must either throw or return null.
        assertFalse(runCatching { SignatureGuard.isValid(context) }.getOrDefault(false))
        assertNull(runCatching { SignatureGuard.decryptString(ByteArray(16), ByteArray(16)) }.getOrNull())
    }
}
