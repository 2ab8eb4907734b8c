/*
 * Loads a source's sort JSON within a time limit, then either passes it to loadSortContent or
 * reports a null result for the token when the load times out or fails.
 */
package com.github.tvbox.osc.viewmodel

import androidx.base.SourceBean
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.CancellationException

private suspend fun HomeViewModel.fetchSortWithTimeout(token: Int, sourceKey: String, sourceBean: SourceBean, loadVideoList: Boolean) {
    // Give up on the sort JSON after 20 seconds
    val sortResult = withTimeoutOrNull(20000L) {
        try {
            HomeViewModel.companionRunForSource(sourceKey) { loadSortJson(sourceBean) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        }
    }
    if (sortResult == null) {
        companionSetSortResult(token, null)
    } else {
        loadSortContent(token, sortResult, sourceKey, sourceBean, loadVideoList)
    }
}
