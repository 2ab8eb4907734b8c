package com.github.tvbox.osc.viewmodel

import androidx.base.SourceBean
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.github.tvbox.osc.bean.AbsXml
import com.github.tvbox.osc.bean.MovieSort
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HomeViewModel : ViewModel() {
    /** The last page of a category asked for; null when the site failed. */
    val listResult = MutableLiveData<AbsXml?>()
    private var listJob: Job? = null

    /** A newer request cancels the older one, so a late answer never lands on another folder. */
    fun loadList(sortData: MovieSort.SortData, page: Int, site: SourceBean) {
        listJob?.cancel()
        listJob = viewModelScope.launch(Dispatchers.IO) {
            val id = sortData.id ?: ""
            val result = try {
                requestSite(site, mapOf("ac" to "videolist", "t" to id, "pg" to page.toString())) {
                    it.categoryContent(id, page.toString())
                }
            } catch (e: Exception) {
                null
            }
            withContext(Dispatchers.Main) { listResult.value = result }
        }
    }
}
