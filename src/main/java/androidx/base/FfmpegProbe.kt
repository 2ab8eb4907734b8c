package androidx.base

import android.content.Context

/** Probes once whether the FFmpeg decoder's native library loads here, and keeps the answer. */
class FfmpegProbe {
    @Synchronized
    fun ensureProbed(context: Context) {
        if (Prefs.store.contains(KEY)) return
        val available = try {
            System.loadLibrary("ffmpegJNI")
            true
        } catch (e: Throwable) {
            false
        }
        Prefs.put(KEY, available)
    }

    companion object {
        const val KEY = "ffmpeg_available"
    }
}
