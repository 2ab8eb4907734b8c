package com.github.tvbox.osc.player.progress

import androidx.base.LifecycleHost
import androidx.base.Md5Util
import androidx.base.MemoryCache
import androidx.base.ProgressStore
import androidx.base.SourceAliasMap
import androidx.lifecycle.lifecycleScope
import com.github.tvbox.osc.data.ProgressDao
import java.util.Collections
import java.util.LinkedHashSet
import java.util.WeakHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Play-progress cache: an in-memory LRU of resume positions keyed by the MD5 of the source
 * key, a tombstone set for removed keys, and in-memory source-key aliases. Persistent work
 * (warm-up reads, seeds, removals, resets) runs on the IO dispatcher in the owner's
 * lifecycle scope.
 */
class PlayProgressCache(
    private val owner: LifecycleHost,
    private val legacyStore: ProgressStore,
    private val secondaryStore: ProgressStore
) {
    /**
     * This is synchronized because the companion's static calls can reach it from other threads.
     */
    private val tombstones: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet<String>())
    @JvmField val lruCache: MemoryCache<String, Long> = MemoryCache(64)
    private val sourceAliases = SourceAliasMap()

    init {
        // The instance is held weakly here, so registering it doesn't keep it alive for the
        // companion entry points.
        synchronized(liveCaches) { liveCaches.add(this) }
    }

    /**
     * Writes [position] under [key] (and [aliasPosition] under [aliasKey] when both are given),
     * then deletes the entries of [legacyKey] and [legacyAliasKey]. Failures are ignored.
     */
    suspend fun migrateLegacy(
        key: String,
        aliasKey: String?,
        legacyKey: String,
        legacyAliasKey: String?,
        position: Long,
        aliasPosition: Long?
    ) {
        try {
            ProgressDao.saveProgress(key, position)
            if (aliasPosition != null && aliasKey != null) {
                ProgressDao.saveProgress(aliasKey, aliasPosition)
            }
            // Deletes come after the saves, so if a save throws, the catch skips them and the
            // legacy entries survive.
            ProgressDao.deleteProgress(legacyKey)
            legacyAliasKey?.let { ProgressDao.deleteProgress(it) }
        } catch (e: Throwable) {
        }
    }

    /** Records [alias] as the alias of [key]; empty or equal keys are ignored. */
    fun rememberAlias(key: String?, alias: String?) {
        if (key.isNullOrEmpty() || alias.isNullOrEmpty() || key == alias) return
        synchronized(sourceAliases) {
            sourceAliases[key] = alias
        }
    }

    /**
     * Tombstones [key], drops its cached position and duration, and removes the stored entries
     * for it and its alias in the background.
     */
    fun removeProgress(key: String?) {
        if (key.isNullOrEmpty()) return
        val primaryHashKey: String = Md5Util.string2MD5(key) ?: return
        // Durations are cached under the hash of the key plus "@dur", separate from the position
        // entry.
        val primaryDurationKey: String? = Md5Util.string2MD5("$key@dur")
        // This is read under the same lock that notifyHistoryClearedAll uses to clear the aliases.
        val aliasKey: String? = synchronized(sourceAliases) { sourceAliases[key] }
        val aliasHashKey: String? = aliasKey?.let { Md5Util.string2MD5(it) }
        val aliasDurationKey: String? = aliasKey?.let { Md5Util.string2MD5("$it@dur") }
        // The tombstone is set before the background removal starts, so a warmUp in the meantime
        // won't load the stale stored value back.
        tombstones.add(primaryHashKey)
        lruCache.remove(primaryHashKey)
        if (primaryDurationKey != null) {
            lruCache.remove(primaryDurationKey)
        }
        owner.lifecycleScope.launch(Dispatchers.IO) {
            removeProgressEntries(
                primaryHashKey = primaryHashKey,
                primaryDurationKey = primaryDurationKey,
                aliasHashKey = aliasHashKey,
                aliasDurationKey = aliasDurationKey,
                cache = this@PlayProgressCache
            )
        }
    }

    /** Removes the progress of [oldKey], then resets the stored progress of [newKey]. */
    fun reset(oldKey: String?, newKey: String?) {
        // The old key is removed even when newKey is empty or fails to hash.
        removeProgress(oldKey)
        if (newKey.isNullOrEmpty()) return
        val hashKey: String = Md5Util.string2MD5(newKey) ?: return
        owner.lifecycleScope.launch(Dispatchers.IO) {
            resetProgressEntry(
                hashKey = hashKey,
                cache = this@PlayProgressCache
            )
        }
    }

    /** Loads the stored progress for [key] into the cache unless it is tombstoned or already cached. */
    fun warmUp(key: String?) {
        if (key.isNullOrEmpty()) return
        dirty = false
        val primaryHashKey: String = Md5Util.string2MD5(key) ?: return
        val durationKey: String? = Md5Util.string2MD5("$key@dur")
        // A tombstoned key stays unloaded until seedProgress lifts it, and a cached key needs no
        // store read.
        if (primaryHashKey in tombstones || lruCache.get(primaryHashKey) != null) return
        owner.lifecycleScope.launch(Dispatchers.IO) {
            warmUpEntry(
                cache = this@PlayProgressCache,
                key = key,
                primaryHashKey = primaryHashKey,
                durationKey = durationKey
            )
        }
    }

    /** Caches [position] for [key], lifts its tombstone and writes it through in the background. */
    fun seedProgress(position: Long, key: String?) {
        // Zero or negative positions are ignored, so nothing is cached or written.
        if (key.isNullOrEmpty() || position <= 0L) return
        dirty = false
        val hashKey: String = Md5Util.string2MD5(key) ?: return
        // Lifting the tombstone lets a later warmUp load this key again after the LRU evicts it.
        tombstones.remove(hashKey)
        lruCache.put(hashKey, position)
        owner.lifecycleScope.launch(Dispatchers.IO) {
            seedProgressEntry(
                hashKey = hashKey,
                position = position,
                cache = this@PlayProgressCache
            )
        }
    }

    @Volatile
    var dirty: Boolean = false

    companion object {
        // Live instances, held weakly, so the static entry points can reach every cache.
        private val liveCaches: MutableSet<PlayProgressCache> =
            Collections.newSetFromMap(WeakHashMap())

        /** Drops the pinned source aliases of every live cache. */
        @JvmStatic
        fun notifyHistoryClearedAll() {
            // The snapshot is taken under the set lock, then each cache is locked separately, so
            // the two locks are never held together.
            val caches = synchronized(liveCaches) { liveCaches.toList() }
            for (cache in caches) {
                synchronized(cache.sourceAliases) { cache.sourceAliases.clear() }
            }
        }

        /** Tombstones the given MD5 keys in every live cache and drops their cached values. */
        @JvmStatic
        fun tombstoneProgressMd5Keys(keys: Collection<String>) {
            val caches = synchronized(liveCaches) { liveCaches.toList() }
            for (cache in caches) {
                // The keys are already MD5 hashes and are not hashed again. Duration entries are
                // only hit if their "@dur" hashes are passed too.
                for (key in keys) {
                    cache.tombstones.add(key)
                    cache.lruCache.remove(key)
                }
            }
        }
    }
}
