/*
 * Waits off the main thread for the address to become ready, then plays it on the main thread only
 * if the fragment is still attached and gen still matches the current request.
 */
package com.github.tvbox.osc.ui.fragment

import androidx.base.UrlReadiness

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

import kotlin.coroutines.EmptyCoroutineContext

/**
 * 等待地址就绪（最多 5 秒），若仍是当前这次播放请求，则回主线程播放。
 */
internal suspend fun PlayFragment.awaitAndPlay(awaitUrl: String, gen: Int, headersSnap: Map<String, String>) {
    runInterruptible(EmptyCoroutineContext) {
        UrlReadiness.awaitReady(awaitUrl, 5000L)
    }
    withContext(Dispatchers.Main) {
        if (isAdded && gen == playGeneration.get()) {
            playUrl(awaitUrl, gen, headersSnap)
        }
    }
}
