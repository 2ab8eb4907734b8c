package com.github.tvbox.osc.viewmodel

import androidx.base.SourceBean
import kotlinx.coroutines.coroutineScope

private suspend fun prefetchFirstCategoryResult(sourceKey: String, sourceBean: SourceBean, sortId: String): String {
    // Returns only after all work started inside finishes, and rethrows any failure from inside.
    return coroutineScope {
        // The category content is loaded through the companion helper, keyed by the source.
        HomeViewModel.runForSource(sourceKey) {
            fetchCategoryContent(sourceBean, sortId)
        }
    }
}
