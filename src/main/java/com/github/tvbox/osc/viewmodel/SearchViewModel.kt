package com.github.tvbox.osc.viewmodel

import androidx.base.SourceBean
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.github.tvbox.osc.bean.AbsXml
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import kotlin.coroutines.coroutineContext

class SearchViewModel : ViewModel() {
    private val _searchResult = MutableSharedFlow<AbsXml?>(extraBufferCapacity = 64)

    /** One answer per site searched: its result, or null when the site failed. */
    val searchResult: SharedFlow<AbsXml?> = _searchResult

    private val searches = SupervisorJob()

    fun search(site: SourceBean, word: String): Job = viewModelScope.launch(Dispatchers.IO + Job(searches)) {
        val result = try {
            requestSite(site, mapOf("wd" to word)) { it.searchContent(word) }
        } catch (e: Exception) {
            null
        }
        coroutineContext.ensureActive()
        _searchResult.emit(result)
    }

    /** Drops the answers of every search already started. */
    fun stopSearch() = searches.cancelChildren()
}
