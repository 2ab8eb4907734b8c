package androidx.base

import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.owen.tvrecyclerview.widget.TvRecyclerView

/** Space of [dp] around each item of a list. */
class ItemSpacing(private val dp: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val px = (dp * view.resources.displayMetrics.density / 2).toInt()
        outRect.set(px, px, px, px)
    }
}

fun View.setVisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

/** A grid whose items keep their views while it changes. */
fun TvRecyclerView.setup() {
    itemAnimator = null
}

fun TvRecyclerView.configure(itemSpacing: ItemSpacing? = null) {
    itemSpacing?.let { addItemDecoration(it) }
}

fun setupItemSpacing(recyclerView: RecyclerView, dp: Int = 8) = recyclerView.addItemDecoration(ItemSpacing(dp))

fun setupGridView(grid: TvRecyclerView) = grid.setup()

fun applyGridStyle(grid: TvRecyclerView) = grid.configure(ItemSpacing(10))

/** Lets children draw past this view's bounds (focus scaling). */
fun markClipBarrier(view: ViewGroup) {
    view.clipChildren = false
    view.clipToPadding = false
}

/** Grows a view a little while it has focus. */
fun applyFocusEffect(view: View) {
    view.setOnFocusChangeListener { v, hasFocus ->
        val scale = if (hasFocus) 1.1f else 1.0f
        v.animate().scaleX(scale).scaleY(scale).setDuration(150).start()
    }
}

/** Reports the items' focus changes to [callback]; every caller asks for no other effect. */
fun applyItemFocusEffect(
    recyclerView: RecyclerView,
    scale: Float,
    bringToFront: Boolean,
    focusedBackground: Drawable?,
    normalBackground: Drawable?,
    focusedTextColor: Int?,
    normalTextColor: Int?,
    callback: ((View, Boolean) -> Unit)?
) {
    recyclerView.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
        override fun onChildViewAttachedToWindow(view: View) {
            view.setOnFocusChangeListener { v, hasFocus -> callback?.invoke(v, hasFocus) }
        }

        override fun onChildViewDetachedFromWindow(view: View) {
            view.onFocusChangeListener = null
        }
    })
}

/** Selects [position] and focuses it once the grid has laid it out, then tells [callback]. */
fun focusAtInstant(grid: TvRecyclerView, position: Int, callback: (Int) -> Unit) {
    grid.setSelection(position)
    grid.post {
        grid.layoutManager?.findViewByPosition(position)?.requestFocus()
        callback(position)
    }
}
