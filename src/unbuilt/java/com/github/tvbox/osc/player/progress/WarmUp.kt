/*
 * Loads a saved position and duration through fetchFromDbBlocking and stores whichever are
 * non-null in lruCache, keyed by md5 and durMd5.
 */
package com.github.tvbox.osc.player.progress

/**
 * 从数据库读取进度与时长，预热 LRU 缓存。
 */
suspend fun PlayProgressCache.warmUp(
    progressKey: String,
    md5: String,
    durMd5: String?
) {
    // Exceptions inside this block are caught, so warm-up does not throw them to the caller.
    runCatching {
        // fetchFromDbBlocking 自行切到 IO 线程，失败时返回 (null, null)
        val (posMs, durMs) = fetchFromDbBlocking(true, md5, true, durMd5, progressKey)
            .let { it.first to it.second }
        if (posMs != null) lruCache.put(md5, posMs)
        // The duration is cached only when durMd5 is non-null, since it serves as the key.
        if (durMs != null && durMd5 != null) lruCache.put(durMd5, durMs)
    }.onFailure { it.message }
}
