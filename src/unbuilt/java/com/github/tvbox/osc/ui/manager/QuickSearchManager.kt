/*
 * Runs a keyword search across quick-search sources and collects matching videos, publishing
 * suggestions and incremental results on EventHub. search resets the shared state and builds
 * suggestions, then calls launchSearch. launchSearch cancels any earlier scope, filters and sorts
 * the sources, and asks the view model to search each one. appendResults takes one source's
 * response and keeps only the videos that match the current keyword. The steps share searchJob,
 * keyword and filters, so a new search replaces the state of the previous one.
 */
package com.github.tvbox.osc.ui.manager

import androidx.base.AppEvent
import androidx.base.CoroutineActiveCheck
import androidx.base.CoroutineBuilders
import androidx.base.DispatcherLoader
import androidx.base.EventHub
import androidx.base.IoDispatcher
import androidx.base.JobFactory
import androidx.base.ManagedScope
import androidx.base.QuickSearchListener
import com.github.tvbox.osc.api.ApiConfig
import com.github.tvbox.osc.bean.AbsXml
import com.github.tvbox.osc.bean.Movie
import com.github.tvbox.osc.ui.activity.DetailActivity
import com.github.tvbox.osc.util.SearchHelper
import com.github.tvbox.osc.viewmodel.SearchViewModel

class QuickSearchManager(activity: DetailActivity, val viewModel: SearchViewModel) {

	var listener: QuickSearchListener? = null
	val suggestions = ArrayList<String>()
	val results = ArrayList<Movie.Video>()
	var searchJob: ManagedScope? = null
	var searched = false
	var pending = false
	var keyword = ""
	var filters: HashMap<String, String>? = null

	/**
	 * A null searchJob is skipped, but viewModel.stopAll runs in every case.
	 */
	fun cancelSearch() {
		searchJob?.let { CoroutineActiveCheck.cancel(it) }
		searchJob = null
		this.viewModel.stopAll()
	}

	fun appendResults(event: AbsXml?, sourceKey: String?, id: String?) {
		val list = event?.movie?.videoList
		if (list.isNullOrEmpty()) return
		// 匹配结果需要与搜索词相关
		val result = SearchHelper.matchResults(keyword, list, false)
			.filterNot { it.sourceKey == sourceKey && it.id == id }
		if (result.isEmpty()) return
		results.addAll(result) // 加入数据
		// Results are stored even without a listener; only the event and the refresh need one.
		listener?.let {
			// 推送出去增量结果
			EventHub.getDefault().post(AppEvent(2, 4, result))
			val activity = it.activity
			if (activity.quickSearchState.showing) {
				activity.refreshQuickSearch()
			}
		}
	}

	fun launchSearch() {
		cancelSearch()
		// Each launch gets a fresh job, so cancelling the old scope cannot stop the new search.
		searchJob = CoroutineActiveCheck.createScope(DispatcherLoader.dispatcher + JobFactory.create()).also {
			CoroutineBuilders.launch(it) {
				filters = SearchHelper.getSourceFilters()
				val filter = filters
				val home = ApiConfig.get().getHomeSource()
				val sorted = ApiConfig.get().getSources()
					.filter { it.isQuickSearch() && SearchHelper.isSourceAllowed(it, filter) }
					.let { candidates ->
						CoroutineBuilders.withContext(IoDispatcher) {
							SearchHelper.sortByHome(candidates, home)
						}
					}
				// Sources with a null key are skipped by continue; the others are searched in
				// sorted order.
				for (it in sorted)
					viewModel.searchSource(it.key ?: continue, keyword, true)
			}
		}
	}

	fun search(keyword: String, force: Boolean) {
		// A repeat of the same keyword is ignored unless force is set, it is the first search, or
		// pending is set; for example, two calls to search("a", false) run only one search.
		if (!force && searched && keyword == this.keyword && !pending) return
		searched = true
		pending = false
		this.filters = SearchHelper.getSourceFilters()
		this.keyword = keyword
		suggestions.clear()
		results.clear()
		suggestions.add(this.keyword)
		cancelSearch()
		val list = SearchHelper.buildSuggestions(keyword)
		suggestions.clear()
		suggestions.addAll(list)
		listener?.also {
			EventHub.getDefault().post(AppEvent(4, 4, suggestions.toList()))
		}
		launchSearch()
	}

	companion object
}
