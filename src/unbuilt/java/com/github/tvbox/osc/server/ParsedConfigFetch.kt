/*
 * Suspending call that returns ConfigLoader's result for the given URL.
 */
package com.github.tvbox.osc.server

import androidx.base.ConfigResult
import com.github.tvbox.osc.data.ConfigLoader

suspend fun fetchParsedConfig(fetchUrl: String): ConfigResult {
    return ConfigLoader.load(fetchUrl)
}
