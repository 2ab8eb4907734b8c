package com.github.tvbox.osc.player.progress;

import androidx.base.aa1;
import androidx.base.e91;
import androidx.base.gr0;
import androidx.base.i30;
import androidx.base.q70;
import androidx.base.MD5;

import kotlin.Pair;

import xyz.doikki.videoplayer.player.ProgressManager;

public final class CacheProgressManager extends ProgressManager {
    public final PlayProgressCache cache;

    public CacheProgressManager(PlayProgressCache playProgressCache) {
        this.cache = playProgressCache;
    }

    @Override // xyz.doikki.videoplayer.player.ProgressManager
    public final long getSavedProgress(String str) {
        Pair pair;
        if (str == null) {
            return 0L;
        }
        PlayProgressCache playProgressCache = this.cache;
        e91 e91Var = playProgressCache.lruCache;
        // The secondaryStore value is scaled by 1000, so 90 becomes 90000. This value is both the
        // fallback and the floor of the result.
        long longValue =
                ((Number) playProgressCache.secondaryStore.invoke()).longValue() * 1000;
        String string2MD5 = MD5.string2MD5(str);
        // A tombstoned key is removed on this read and the fallback is returned. The next read for
        // that url looks it up normally.
        if (string2MD5 == null || playProgressCache.tombstones.remove(string2MD5)) {
            return longValue;
        }
        String string2MD52 = MD5.string2MD5(str.concat("@dur"));
        // On an lruCache miss, the database is read blocking. Any failure there counts as finding
        // nothing.
        Long l = (Long) e91Var.c(string2MD5);
        if (l == null) {
            try {
                pair =
                        (Pair)
                                aa1.u(
                                        i30.INSTANCE,
                                        new PlayProgressCache$fetchFromDbBlocking$1(
                                                true,
                                                string2MD5,
                                                true,
                                                string2MD52,
                                                playProgressCache,
                                                str,
                                                null));
            } catch (Throwable unused) {
                pair = new Pair(null, null);
            }
            l = (Long) pair.getFirst();
            // Values found in the database are put back into lruCache, so later reads skip the
            // database.
            if (l != null) {
                e91Var.d(string2MD5, Long.valueOf(l.longValue()));
            }
            Long l2 = (Long) pair.getSecond();
            if (l2 != null && string2MD52 != null) {
                e91Var.d(string2MD52, l2);
            }
        }
        // The stored position is used only when it is at least the fallback. Otherwise the
        // fallback wins.
        if (l != null && l.longValue() >= longValue) {
            return l.longValue();
        }
        return longValue;
    }

    @Override // xyz.doikki.videoplayer.player.ProgressManager
    public final void saveProgress(String str, long j2) {
        if (str == null) {
            return;
        }
        PlayProgressCache playProgressCache = this.cache;
        long longValue = ((Number) playProgressCache.legacyStore.invoke()).longValue();
        // Nothing is saved when legacyStore gives zero or less. That same value is stored under
        // the "@dur" key.
        if (longValue <= 0) {
            return;
        }
        String string2MD5 = MD5.string2MD5(str);
        // Nothing is saved while the cache is dirty or the key is tombstoned. Only
        // getSavedProgress clears a tombstone.
        if (string2MD5 == null
                || playProgressCache.dirty
                || playProgressCache.tombstones.contains(string2MD5)) {
            return;
        }
        // lruCache is updated first, so getSavedProgress finds the new position without going to
        // the database.
        playProgressCache.lruCache.d(string2MD5, Long.valueOf(j2));
        String string2MD52 = MD5.string2MD5(str.concat("@dur"));
        if (string2MD52 != null) {
            playProgressCache.lruCache.d(string2MD52, Long.valueOf(longValue));
        }
        gr0 scope = gr0.INSTANCE;
        q70 unit = q70.INSTANCE;
        aa1.t(
                scope,
                i30.INSTANCE,
                null,
                new PlayProgressCache$asProgressManager$1$saveProgress$2(
                        string2MD5, j2, string2MD52, longValue, playProgressCache, null),
                2);
    }
}
