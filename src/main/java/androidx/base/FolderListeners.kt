package androidx.base

import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.Observer
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.loadmore.LoadMoreView
import com.github.tvbox.osc.R
import com.github.tvbox.osc.bean.AbsXml
import com.github.tvbox.osc.ui.activity.FolderBrowseActivity

/** A folder on the browse stack: the page asked for next, and the last page (0 = unknown). */
class FolderEntry(val id: String, val title: String) {
    var page = 1
    var maxPage = 0
}

object PageRules {
    fun isValidPage(page: Int, maxPage: Int): Boolean = page >= 1 && (maxPage <= 0 || page <= maxPage)
}

/** An observer that hands each value to [block] (1). */
class FunctionObserver<T>(private val type: Int, private val block: (T) -> Unit) : Observer<T> {
    override fun onChanged(value: T) = block(value)
}

/** 6: shows a page of the current folder. */
class ListResultHandler(private val activity: FolderBrowseActivity, private val type: Int) : (AbsXml?) -> Unit {
    override fun invoke(result: AbsXml?) {
        val folder = activity.currentFolder ?: return
        val adapter = activity.adapter
        val videos = result?.movie?.videoList
        when {
            result == null -> if (folder.page == 1) activity.showEmpty() else adapter.loadMoreFail()
            videos.isNullOrEmpty() -> {
                if (folder.page == 1) activity.showEmpty()
                activity.applyPageResult(folder, true)
            }
            folder.page == 1 -> {
                activity.showSuccess()
                adapter.setNewData(videos.toMutableList())
            }
            else -> {
                adapter.addData(videos)
                adapter.loadMoreComplete()
            }
        }
    }
}

/** 17: asks the top folder for its next page. */
class LoadMoreHandler(private val activity: FolderBrowseActivity, private val type: Int) :
    BaseQuickAdapter.RequestLoadMoreListener {
    override fun onLoadMoreRequested() {
        val folder = activity.folderStack.lastOrNull() ?: return
        folder.page++
        activity.loadCurrentPage()
    }
}

/** 2: back leaves a sub-folder for its parent, reloaded from its first page; at the root it closes. */
class BackPressedHandler(private val activity: FolderBrowseActivity, private val type: Int) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        if (activity.folderStack.size <= 1) {
            activity.finish()
            return
        }
        activity.folderStack.removeLast()
        val parent = activity.folderStack.last()
        parent.page = 1
        parent.maxPage = 0
        activity.txtTitle.text = parent.title
        activity.adapter.setEnableLoadMore(true)
        activity.loadCurrentPage()
    }
}

/** 7: loads the current page again. */
class ReloadHandler(private val activity: FolderBrowseActivity, private val type: Int) : Runnable {
    override fun run() = activity.loadCurrentPage()
}

class ListLoadMoreView : LoadMoreView() {
    override fun getLayoutId(): Int = R.layout.item_text
}
