/*
 * Browses a folder tree inside one screen: start() passes a source key, folder id and title as
 * extras, and init() reads them, resolves the site, wires the grid and the view model, pushes the
 * root folder onto folderStack and requests its first page. loadCurrentPage always works on the
 * top of folderStack and asks HomeViewModel.loadList for that folder's current page. Results come
 * back through the listResult observer. applyPageResult records a folder's highest loadable page,
 * and handleVideoAction runs a site action off the main thread.
 */
package com.github.tvbox.osc.ui.activity

import android.app.Activity
import android.content.Intent
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.base.BackPressedHandler
import androidx.base.FolderEntry
import androidx.base.FunctionObserver
import androidx.base.ListLoadMoreView
import androidx.base.ListResultHandler
import androidx.base.LoadMoreHandler
import androidx.base.PageRules
import androidx.base.ReloadHandler
import androidx.base.Site
import androidx.base.applyGridStyle
import androidx.base.setupGridView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.github.tvbox.osc.R
import com.github.tvbox.osc.api.ApiConfig
import com.github.tvbox.osc.base.BaseActivity
import com.github.tvbox.osc.bean.MovieSort
import com.github.tvbox.osc.ui.adapter.GridAdapter
import com.github.tvbox.osc.viewmodel.HomeViewModel
import com.owen.tvrecyclerview.widget.TvRecyclerView
import com.owen.tvrecyclerview.widget.V7LinearLayoutManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import kotlin.collections.ArrayDeque

/**
 * 文件夹浏览页：在本页内逐级浏览子文件夹，并按页加载当前文件夹的内容。
 */
class FolderBrowseActivity : BaseActivity() {

    companion object {
        @JvmStatic
        fun start(activity: Activity, sourceKey: String, id: String, title: String) {
            // The extra keys here must match the ones init() reads back.
            val intent = Intent(activity, FolderBrowseActivity::class.java)
            intent.putExtra("sourceKey", sourceKey)
            intent.putExtra("id", id)
            intent.putExtra("title", title)
            activity.startActivity(intent)
        }
    }

    lateinit var txtTitle: TextView
    lateinit var mGridView: TvRecyclerView
    var viewModel: HomeViewModel? = null
    var site: Site? = null

    /**
     * Holds the folder whose page was most recently requested. It is set only when loadCurrentPage
     * actually sends a request.
     */
    var currentFolder: FolderEntry? = null

    val adapter = GridAdapter(true, null, false)
    var sourceKey: String = ""

    // ── 导航状态 ─────────────────────────────────────────────────────

    // 文件夹栈，栈顶为当前浏览的文件夹。
    val folderStack = ArrayDeque<FolderEntry>()

    // ── 生成布局 ─────────────────────────────────────────────────────

    override fun getLayoutResID(): Int = R.layout.activity_folder_browse

    // ── 生命周期 ─────────────────────────────────────────────────────

    override fun init() {
        // Missing extras become empty strings. An empty id makes the check below close the screen.
        sourceKey = intent.getStringExtra("sourceKey") ?: ""
        val folderId = intent.getStringExtra("id") ?: ""
        val folderTitle = intent.getStringExtra("title") ?: ""

        site = ApiConfig.get().getSite(sourceKey)
        // This check runs before any view is bound, so the early return is what keeps the lateinit
        // views and the view model from being touched after finish().
        if (site == null || folderId.isEmpty()) {
            Toast.makeText(this, "源信息缺失，无法打开文件夹", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // 系统返回键
        onBackPressedDispatcher.addCallback(this, BackPressedHandler(this, 2))

        txtTitle = findViewById(R.id.textView)
        mGridView = findViewById(R.id.mGridView)
        setupGridView(mGridView)
        mGridView.setLayoutManager(V7LinearLayoutManager(1))
        mGridView.adapter = adapter
        applyGridStyle(mGridView)
        adapter.setOnLoadMoreListener(LoadMoreHandler(this, 17), mGridView)
        adapter.loadMoreView = ListLoadMoreView()
        adapter.setPreLoadNumber(5)

        adapter.setOnItemClickListener(ItemClickHandler(this, 2))

        setLoadSir(mGridView, ReloadHandler(this, 7))

        // ── 取消父布局对子项的裁剪 ──
        run {
            // Turning off clipping on the grid's parent lets child views drawn outside the grid's
            // bounds stay visible.
            val gp = mGridView.parent
            if (gp is ViewGroup) {
                gp.clipChildren = false
                gp.clipToPadding = false
            }
        }

        // The view model is scoped to this activity, so it survives configuration changes.
        val vm = ViewModelProvider(this).get(HomeViewModel::class.java)
        viewModel = vm

        // 观察列表加载结果
        vm.listResult.observe(this, FunctionObserver(1, ListResultHandler(this, 6)))

        // 根文件夹入栈
        folderStack.addLast(FolderEntry(folderId, folderTitle))

        // 初始标题同步
        txtTitle.text = folderTitle
        // Runs last because loadCurrentPage needs both the pushed root folder and a non-null site.
        // Without them it returns silently.
        loadCurrentPage()

    }

    // ── 数据加载 ─────────────────────────────────────────────────────

    /** 加载栈顶文件夹的当前页。 */
    fun loadCurrentPage() {
        // With an empty stack or no site, nothing is loaded and the adapter is left untouched.
        val folder = folderStack.lastOrNull() ?: return
        val s = site ?: return

        // When PageRules rejects the page, load-more is shut off and no request is made.
        if (!PageRules.isValidPage(folder.page, folder.maxPage)) {
            adapter.loadMoreEnd()
            adapter.setEnableLoadMore(false)
            return
        }

        currentFolder = folder
        // 仅第 1 页时展示全屏加载框
        if (folder.page == 1) {
            showLoading()
        }
        viewModel?.loadList(MovieSort.SortData(folder.id, folder.title), folder.page, s)
    }

    /** 记录可加载的最大页码；没有更多数据时提示并结束加载更多。 */
    fun applyPageResult(folder: FolderEntry, noMore: Boolean) {
        // Only maxPage changes; folder.page is left as it is. For example, page 3 gives maxPage 2,
        // and page 0 gives 0 because of the clamp.
        folder.maxPage = (folder.page - 1).coerceAtLeast(0)

        // When there is no more data, the adapter's load-more is also disabled.
        if (noMore) {
            Toast.makeText(mContext, getString(R.string.no_more_data), Toast.LENGTH_SHORT).show()
            adapter.loadMoreEnd()
            adapter.setEnableLoadMore(false)
        }
    }

    /** 在协程中把动作交给当前站点处理。 */
    fun handleVideoAction(action: String) {
        // Runs on the IO dispatcher inside lifecycleScope, so the work is cancelled when the
        // activity is destroyed.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val s = site ?: return@launch
                ApiConfig.get().getSiteHandler(s).action(action)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
            }
        }
    }
}
