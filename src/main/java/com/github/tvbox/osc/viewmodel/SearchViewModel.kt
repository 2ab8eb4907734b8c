package com.github.tvbox.osc.viewmodel

import androidx.base.SourceBean
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.github.tvbox.osc.bean.AbsXml
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class SearchViewModel : ViewModel() {
    /** Each answer with the number of its search. */
    private val _searchResult = MutableSharedFlow<Pair<Int, AbsXml?>>(extraBufferCapacity = 64)

    /** The current search's number. */
    @Volatile
    private var generation = 0

    /** One answer per site searched: its result, or null when the site failed. */
    val searchResult: Flow<AbsXml?> = _searchResult.filter { it.first == generation }.map { it.second }

    private val searches = SupervisorJob(viewModelScope.coroutineContext[Job])

    fun search(site: SourceBean, word: String): Job {
        val current = generation
        return viewModelScope.launch(Dispatchers.IO + searches) {
            val result = try {
                requestSite(site, mapOf("wd" to word)) { it.searchContent(word) }
            } catch (e: Exception) {
                null
            }
            _searchResult.emit(current to result)
        }
    }

    /** Drops the answers of every search already started, those already emitted included. */
    fun stopSearch() {
        generation++
        searches.cancelChildren()
    }
}
