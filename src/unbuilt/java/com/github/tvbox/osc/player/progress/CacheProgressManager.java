/*
 * Adapts PlayProgressCache to the player's ProgressManager, keying saved positions by the MD5 of
 * the URL and durations by the MD5 of the URL plus "@dur". Reads try the in-memory cache first. On
 * a miss they fall back to a blocking database fetch, and its results are written back into the
 * cache. Writes update the cache and then hand persistence to a background block.
 */
package com.github.tvbox.osc.player.progress;

import androidx.base.aa1;
import androidx.base.e91;
import androidx.base.gr0;
import androidx.base.i30;
import androidx.base.MD5;

import kotlin.Pair;

import xyz.doikki.videoplayer.player.ProgressManager;

public final class CacheProgressManager extends ProgressManager {
    public final PlayProgressCache cache;

    public CacheProgressManager(PlayProgressCache playProgressCache) {
        this.cache = playProgressCache;
    }

    @Override // xyz.doikki.videoplayer.player.ProgressManager
    public final long getSavedProgress(String url) {
        Pair pair;
        if (url == null) {
            return 0L;
        }
        PlayProgressCache playProgressCache = this.cache;
        e91 lruCache = playProgressCache.lruCache;
        // The fallback is the secondaryStore value times 1000, and it is returned whenever nothing
        // at least as large is saved.
        long fallback =
                ((Number) playProgressCache.secondaryStore.invoke()).longValue() * 1000;
        String key = MD5.string2MD5(url);
        // The remove call both tests for and clears a tombstone, so a tombstoned URL returns the
        // fallback once and reads normally on the next call; a null hash also returns the
        // fallback.
        if (key == null || playProgressCache.tombstones.remove(key)) {
            return fallback;
        }
        String durationKey = MD5.string2MD5(url.concat("@dur"));
        Long saved = (Long) lruCache.c(key);
        if (saved == null) {
            try {
                pair =
                        (Pair)
                                aa1.u(
                                        i30.INSTANCE,
                                        new PlayProgressCache$fetchFromDbBlocking$1(
                                                true,
                                                key,
                                                true,
                                                durationKey,
                                                playProgressCache,
                                                url,
                                                null));
            } catch (Throwable unused) {
                // Any failure of the database fetch is treated as nothing saved, so neither key is
                // written back.
                pair = new Pair(null, null);
            }
            saved = (Long) pair.getFirst();
            if (saved != null) {
                lruCache.d(key, Long.valueOf(saved.longValue()));
            }
            Long savedDuration = (Long) pair.getSecond();
            if (savedDuration != null && durationKey != null) {
                lruCache.d(durationKey, savedDuration);
            }
        }
        // Example: with a fallback of 30000, a saved 12000 returns 30000, while a saved 45000
        // returns 45000.
        if (saved != null && saved.longValue() >= fallback) {
            return saved.longValue();
        }
        return fallback;
    }

    @Override // xyz.doikki.videoplayer.player.ProgressManager
    public final void saveProgress(String url, long position) {
        if (url == null) {
            return;
        }
        PlayProgressCache playProgressCache = this.cache;
        long duration = ((Number) playProgressCache.legacyStore.invoke()).longValue();
        // Progress is saved only when legacyStore reports a positive duration, and that duration
        // is stored beside the position.
        if (duration <= 0) {
            return;
        }
        String key = MD5.string2MD5(url);
        // A dirty cache or a tombstoned URL skips both the in-memory update and the background
        // write.
        if (key == null
                || playProgressCache.dirty
                || playProgressCache.tombstones.contains(key)) {
            return;
        }
        playProgressCache.lruCache.d(key, Long.valueOf(position));
        String durationKey = MD5.string2MD5(url.concat("@dur"));
        if (durationKey != null) {
            playProgressCache.lruCache.d(durationKey, Long.valueOf(duration));
        }
        // The background write receives both keys, so a null durationKey reaches it as null.
        gr0 scope = gr0.INSTANCE;
        aa1.t(
                scope,
                i30.INSTANCE,
                null,
                new PlayProgressCache$asProgressManager$1$saveProgress$2(
                        key, position, durationKey, duration, playProgressCache, null),
                2);
    }
}
