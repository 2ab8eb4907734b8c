/*
 * Searches for the intent's title on every site that is a search source and is also checked in
 * SearchHelper, with one request per site through SearchViewModel. A single collector filters each
 * answer by the title and the precise-mode preference and drops videos already listed. It appends
 * the rest and counts answers down from the number of sites to decide when to show the empty
 * state. Tapping a result opens its detail.
 */
package com.github.tvbox.osc.ui.activity

import android.widget.TextView
import androidx.base.Prefs
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.github.tvbox.osc.R
import com.github.tvbox.osc.api.ApiConfig
import com.github.tvbox.osc.base.BaseActivity
import com.github.tvbox.osc.bean.Movie
import com.github.tvbox.osc.ui.adapter.SearchAdapter
import com.github.tvbox.osc.util.SearchHelper
import com.github.tvbox.osc.viewmodel.SearchViewModel
import com.owen.tvrecyclerview.widget.TvRecyclerView
import com.owen.tvrecyclerview.widget.V7LinearLayoutManager
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

/** Fast mode: searches every checked site for the title and lists the results as they come. */
class FastSearchActivity : BaseActivity() {
    private val adapter = SearchAdapter(false)

    override fun getLayoutResID(): Int = R.layout.activity_fast_search

    override fun init() {
        val title = intent.getStringExtra("title") ?: ""
        findViewById<TextView>(R.id.tvTitle).text = title
        val grid = findViewById<TvRecyclerView>(R.id.mGridView)
        grid.layoutManager = V7LinearLayoutManager(RecyclerView.VERTICAL)
        grid.adapter = adapter
        adapter.setOnItemClickListener { _, _, position ->
            adapter.getItem(position)?.let { openDetail(it.id, it.sourceKey) }
        }
        setLoadSir(grid)
        val checked = SearchHelper.getCheckedSources()
        val sites = ApiConfig.get().getSearchSourceBeanList().filter { SearchHelper.isSourceChecked(it, checked) }
        if (sites.isEmpty()) {
            showEmpty()
            return
        }
        val viewModel = ViewModelProvider(this).get(SearchViewModel::class.java)
        // Counts the sites still to answer; only the collector changes it, on lifecycleScope's
        // main thread, so it needs no lock.
        var pending = sites.size
        showLoading()
        // Subscribed at once, so no answer comes before the collector.
        lifecycleScope.launch(start = CoroutineStart.UNDISPATCHED) {
            // Each emitted answer counts as one site, including a failed site's null answer, which
            // contributes no videos.
            viewModel.searchResult.collect { result ->
                val videos = SearchHelper.matchResults(title, result?.movie?.videoList.orEmpty(), Prefs.get("search_precise_mode", false))
                val fresh = SearchHelper.excludeExisting(videos, adapter.getData(), emptyList<Movie.Video>())
                // The first non-empty batch replaces the loading state with the list.
                if (fresh.isNotEmpty()) {
                    showSuccess()
                    adapter.addData(fresh)
                }
                // Empty is shown only after every site has answered and nothing is listed; for
                // example, three sites start pending at 3, and the third answer brings it to 0.
                if (--pending <= 0 && adapter.itemCount == 0) showEmpty()
            }
        }
        // Started only after the collector has subscribed, because the shared flow does not replay
        // earlier answers; each finished search emits one answer, which the countdown relies on.
        sites.forEach { viewModel.search(it, title) }
    }
}
