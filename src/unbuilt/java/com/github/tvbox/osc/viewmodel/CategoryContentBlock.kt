/*
 * Fetches page "1" of a category from the source's spider, with filtering on and an empty filter
 * map; the suspending wrapper runs this on the IO dispatcher and interrupts the blocking thread on
 * cancellation.
 */
package com.github.tvbox.osc.viewmodel

import androidx.base.SourceBean
import com.github.tvbox.osc.api.ApiConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

private fun fetchCategoryContent(sourceBean: SourceBean, sortId: String): String {
    val spider = ApiConfig.get().getSpider(sourceBean)
    return spider.categoryContent(sortId, "1", true, HashMap<String, String>())
}

private suspend fun loadCategoryContent(sourceBean: SourceBean, sortId: String): String {
    return runInterruptible(Dispatchers.IO) {
        fetchCategoryContent(sourceBean, sortId)
    }
}
