package com.github.tvbox.osc.viewmodel

import androidx.base.SourceBean
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.github.tvbox.osc.bean.AbsXml
import com.github.tvbox.osc.bean.MovieSort
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class HomeViewModel : ViewModel() {
    /** The last page of a category asked for; null when the site failed. */
    val listResult = MutableLiveData<AbsXml?>()

    fun loadList(sortData: MovieSort.SortData, page: Int, site: SourceBean) {
        viewModelScope.launch(Dispatchers.IO) {
            val id = sortData.id ?: ""
            val result = try {
                requestSite(site, mapOf("ac" to "videolist", "t" to id, "pg" to page.toString())) {
                    it.categoryContent(id, page.toString())
                }
            } catch (e: Exception) {
                null
            }
            listResult.postValue(result)
        }
    }
}
