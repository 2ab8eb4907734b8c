/*
 * Shows recent viewing history in a TV grid and lets the user switch a delete mode on and off.
 * init wires the views, adapter and listeners, then does the first load. loadHistory reads up to
 * 100 records in a lifecycle coroutine and replaces the adapter data only when a compared field
 * differs. The history reloads on a RefreshEvent of type 1 and on every resume after the first.
 * isDeleteMode lives here and is copied into the adapter on each load and toggle; the EventBus
 * registration made in init is removed in onDestroy.
 */
package com.github.tvbox.osc.ui.activity

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.base.ActionClickListener
import androidx.base.BackPressCallback
import androidx.base.HistoryKeyListener
import androidx.base.ItemSpacing
import androidx.base.RefreshEvent
import androidx.base.configure
import androidx.base.focusAtInstant
import androidx.base.setVisible
import androidx.base.setup
import androidx.lifecycle.lifecycleScope

import com.github.tvbox.osc.R
import com.github.tvbox.osc.base.BaseActivity
import com.github.tvbox.osc.data.HistoryRepository
import com.github.tvbox.osc.ui.adapter.HistoryAdapter
import com.owen.tvrecyclerview.widget.TvRecyclerView
import com.owen.tvrecyclerview.widget.V7GridLayoutManager

import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class HistoryActivity : BaseActivity() {
    lateinit var mGridView: TvRecyclerView
    lateinit var tvDelTip: TextView
    lateinit var tvDelete: ImageView
    lateinit var tvClear: ImageView
    lateinit var historyAdapter: HistoryAdapter
    /**
     * Holds the delete-mode state that is pushed into the adapter, so a reload keeps the mode the
     * user chose.
     */
    var isDeleteMode = false
    /**
     * onResume follows init, which has already loaded the history, so the first resume skips a
     * second load.
     */
    var skipFirstResume = true

    override fun getLayoutResID(): Int = R.layout.activity_history

    override fun init() {
        onBackPressedDispatcher.addCallback(this, BackPressCallback(this, 4))
        EventBus.getDefault().register(this)

        findViewById<TextView>(R.id.tvPageTitle).setText(R.string.act_hist)

        tvDelTip = findViewById(R.id.tvDelTip)
        tvDelTip.setText(R.string.act_hist_sel)

        tvDelete = findViewById(R.id.tvDelete)
        tvClear = findViewById(R.id.tvClear)
        tvDelete.setVisible(visible = false)
        tvClear.setVisible(visible = false)

        mGridView = findViewById(R.id.mGridView)
        mGridView.setup()
        // The grid uses 5 columns when isBaseOnWidth() is true and 6 otherwise.
        mGridView.layoutManager = V7GridLayoutManager(mContext, if (isBaseOnWidth()) 5 else 6)

        historyAdapter = HistoryAdapter()
        mGridView.adapter = historyAdapter

        tvDelete.setOnClickListener(ActionClickListener(this, 0))
        tvClear.setOnClickListener(ActionClickListener(this, 1))
        mGridView.setOnInBorderKeyEventListener(HistoryKeyListener(this))
        mGridView.configure(itemSpacing = ItemSpacing(16))
        historyAdapter.setOnItemClickListener(HistoryItemClickListener(this, 3))
        historyAdapter.setOnItemLongClickListener(HistoryKeyListener(this))

        // Nothing has focus yet, so no focus is restored.
        loadHistory(false)
    }

    fun loadHistory(preserveFocus: Boolean) {
        lifecycleScope.launch {
            val rawRecords = HistoryRepository.loadRecent(100)

            // apply changes each loaded record in place and returns it, so a non-empty playNote
            // "EP3" sets note to "上次观看 EP3".
            val newData = rawRecords.map { record ->
                record.apply {
                    // 有播放备注时，更新 note 显示
                    playNote?.takeIf { it.isNotEmpty() }?.let {
                        note = "上次观看 $it"
                    }
                }
            }

            // The load suspends, so the activity may have closed before it returns; the views are
            // not touched then.
            if (isFinishing || isDestroyed) return@launch

            // 智能对比：只在数据真正变化时才刷新
            val oldData = historyAdapter.getData()
            // A different size always refreshes. At equal size the records are compared in pairs,
            // so a progress change from 40 to 55 on one record refreshes. Changes to fields not
            // listed here do not.
            val needUpdate = oldData.size != newData.size || !oldData.zip(newData).all { (old, new) ->
                old.id == new.id &&
                        old.sourceKey == new.sourceKey &&
                        old.name == new.name &&
                        old.note == new.note &&
                        old.pic == new.pic &&
                        old.computeProgressPct() == new.computeProgressPct()
            }

            if (needUpdate) {
                // Captured before setNewData so focus can return to the same index afterwards.
                val savedPosition = mGridView.selectedPosition
                val hasFocus = preserveFocus && mGridView.hasFocus()
                // Set before the new data so the newly bound items draw in the current mode.
                historyAdapter.isDeleteMode = isDeleteMode
                historyAdapter.setNewData(newData.toMutableList())

                // 刷新后恢复焦点
                if (hasFocus && newData.isNotEmpty()) {
                    // Clamped to the new list: position 7 in a list that shrank to 4 records gives
                    // 3, and a negative position gives 0.
                    val safePosition = savedPosition.coerceIn(0, newData.size - 1)
                    focusAtInstant(mGridView, safePosition, HistoryFocusCallback(this@HistoryActivity, 1))
                }
            } else {
                // 即使数据相同，也更新删除模式状态
                historyAdapter.isDeleteMode = isDeleteMode
            }
            // The buttons act on records, so they show only while there are some.
            tvDelete.setVisible(newData.isNotEmpty())
            tvClear.setVisible(newData.isNotEmpty())
        }
    }

    /**
     * Flips the mode and rebinds every item with the "del_mode" payload instead of replacing the
     * data. The tip shows only in delete mode.
     */
    fun toggleDeleteMode() {
        isDeleteMode = !isDeleteMode
        historyAdapter.isDeleteMode = isDeleteMode

        // 局部刷新所有项
        val count = historyAdapter.itemCount
        if (count > 0) {
            historyAdapter.notifyItemRangeChanged(0, count, "del_mode")
        }

        tvDelTip.visibility = if (isDeleteMode) View.VISIBLE else View.GONE
    }

    companion object {
        const val NO_SELECTION = 0
    }

    /**
     * Delivered on the main thread, so the views can be touched. Only type 1 reloads, keeping
     * focus if the grid has it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refresh(event: RefreshEvent) {
        if (event.type == 1) {
            loadHistory(mGridView.hasFocus())
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().run {
            // Guarded so that unregister is called only while this activity is registered.
            if (isRegistered(this@HistoryActivity)) unregister(this@HistoryActivity)
        }
    }

    override fun onResume() {
        super.onResume()

        if (skipFirstResume) {
            skipFirstResume = false
            return
        }

        loadHistory(mGridView.hasFocus())
    }
}
