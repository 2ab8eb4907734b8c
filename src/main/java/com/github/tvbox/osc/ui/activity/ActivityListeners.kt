/*
 * Click and focus handlers for the search, history and folder screens; each takes its screen and
 * an int type that selects what it does. openDetail opens a video's detail by passing the id and
 * source key as intent extras. The handlers call back into public members of their activity.
 * Database and preference work runs in the activity's lifecycleScope, so that work is cancelled
 * when the screen is destroyed.
 */
package com.github.tvbox.osc.ui.activity

import android.os.Bundle
import android.view.View
import androidx.base.FolderEntry
import androidx.lifecycle.lifecycleScope
import com.chad.library.adapter.base.BaseQuickAdapter
import com.github.tvbox.osc.base.BaseActivity
import com.github.tvbox.osc.bean.HistoryRecord
import com.github.tvbox.osc.bean.Movie
import com.github.tvbox.osc.data.HistoryRepository
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * DetailActivity reads these same keys, id and sourceKey; either value may be null, and
 * DetailActivity shows a null as its empty state.
 */
fun BaseActivity.openDetail(id: String?, sourceKey: String?) =
    jumpActivity(DetailActivity::class.java, Bundle().apply {
        putString("id", id)
        putString("sourceKey", sourceKey)
    })

/** 1 clears the search history. */
class ActivityClickListener(private val activity: SearchActivity, private val type: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        // Any type other than 1 does nothing.
        if (type != 1) return
        activity.lifecycleScope.launch {
            // initSearchHistory runs back on the main thread only after the clear has finished, so
            // it reads the emptied history.
            withContext(Dispatchers.IO) { activity.historyViewModel.clearSearchHistory() }
            activity.initSearchHistory()
        }
    }
}

/** 3: in delete mode removes the record, else opens its detail. */
class HistoryItemClickListener(private val activity: HistoryActivity, private val type: Int) :
    BaseQuickAdapter.OnItemClickListener {
    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        // Items that are not a HistoryRecord are ignored.
        val record = adapter.getItem(position) as? HistoryRecord ?: return
        if (!activity.isDeleteMode) {
            activity.openDetail(record.id, record.sourceKey)
            return
        }
        activity.lifecycleScope.launch {
            // The row is deleted before the item leaves the list; if the delete throws, the
            // coroutine stops and the list keeps the item.
            HistoryRepository.delete(record.sourceKey, record.id)
            // The position is looked up again after the delete suspends, instead of reusing the
            // clicked position.
            val index = activity.historyAdapter.getData().indexOf(record)
            activity.historyAdapter.remove(index)
            activity.loadHistory(false) // the same records: only the buttons follow
        }
    }
}

/** 1: the focused position becomes the grid's selection. */
class HistoryFocusCallback(private val activity: HistoryActivity, private val type: Int) : (Int) -> Unit {
    override fun invoke(position: Int) {
        // Other types ignore focus changes.
        if (type == 1) activity.mGridView.selectedPosition = position
    }
}

/** 2: a folder opens in the same screen, an action goes to the site, anything else to its detail. */
class ItemClickHandler(private val activity: FolderBrowseActivity, private val type: Int) :
    BaseQuickAdapter.OnItemClickListener {
    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        val video = adapter.getItem(position) as? Movie.Video ?: return
        when (video.tag) {
            "folder" -> {
                // A folder without an id is ignored. The new folder is pushed onto folderStack and
                // the title is set before loadCurrentPage is called, and load-more is enabled
                // again for the new folder.
                val entry = FolderEntry(video.id ?: return, video.name ?: "")
                activity.folderStack.addLast(entry)
                activity.txtTitle.text = entry.title
                activity.adapter.setEnableLoadMore(true)
                activity.loadCurrentPage()
            }
            "action" -> activity.handleVideoAction(video.id ?: return)
            else -> activity.openDetail(video.id, video.sourceKey ?: activity.sourceKey)
        }
    }
}
