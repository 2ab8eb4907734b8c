package com.github.tvbox.osc.util

import androidx.base.pb
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object SearchHelper {

    fun saveConfigAsync(api: String, config: HashMap<String, String>) {
        // Runs in a new IO coroutine the caller cannot await; any exception is swallowed.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                SearchHelper.recordSource(api)
                pb.put("sources_" + SearchHelper.sourceKey(api), config)
            } catch (e: Exception) {}
        }
    }
}
