/*
 * Routes the history screen's clicks, long clicks, grid-edge key events and back presses to the
 * activity's delete-mode toggle, its clear-all flow or finish. ActionClickListener and
 * BackPressCallback branch on the type code they are built with, so one class can serve several
 * views. Clearing runs in the activity's lifecycle scope and calls HistoryRepository.clear before
 * loadHistory(false), so the reload sees the emptied store.
 */
package androidx.base

import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.lifecycleScope
import com.chad.library.adapter.base.BaseQuickAdapter
import com.github.tvbox.osc.R
import com.github.tvbox.osc.data.HistoryRepository
import com.github.tvbox.osc.ui.activity.HistoryActivity
import com.owen.tvrecyclerview.widget.TvRecyclerView
import kotlinx.coroutines.launch

/** 0 toggles delete mode; 1 clears all history once confirmed, then reloads. */
class ActionClickListener(private val activity: HistoryActivity, private val type: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (type) {
            0 -> activity.toggleDeleteMode()
            // ConfirmDialog is not cancelable, so back or an outside touch cannot close it; only
            // the two buttons can, and cancel does nothing.
            1 -> ConfirmDialog(activity, "清空全部历史记录？", "确定",
                activity.getString(R.string.hm_cancel), object : ConfirmDialog.Callback {
                    override fun confirm() {
                        activity.lifecycleScope.launch {
                            HistoryRepository.clear()
                            activity.loadHistory(false)
                        }
                    }

                    override fun cancel() {}
                }, "提示").show()
        }
    }
}

/** A long click toggles delete mode; left, right and down at the grid's edge stay in the grid. */
class HistoryKeyListener(private val activity: HistoryActivity) :
    BaseQuickAdapter.OnItemLongClickListener, TvRecyclerView.OnInBorderKeyEventListener {
    override fun onItemLongClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int): Boolean {
        activity.toggleDeleteMode()
        return true
    }

    /**
     * Returning true consumes the key at the border, so focus can leave the grid only upward.
     */
    override fun onInBorderKeyEvent(direction: Int, focused: View): Boolean = direction != View.FOCUS_UP
}

/** 4: back leaves delete mode first, else closes the screen. */
class BackPressCallback(private val activity: HistoryActivity, private val type: Int) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        // Any type other than 4 finishes at once, even while in delete mode.
        if (type == 4 && activity.isDeleteMode) activity.toggleDeleteMode() else activity.finish()
    }
}
