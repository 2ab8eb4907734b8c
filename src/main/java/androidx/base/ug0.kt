package androidx.base

import android.content.Context

/** Probes once whether the FFmpeg decoder's native library loads here, and keeps the answer. */
class ug0 {
    @Synchronized
    fun ensureProbed(context: Context) {
        val prefs = context.getSharedPreferences("tvbox", Context.MODE_PRIVATE)
        if (prefs.contains(KEY)) return
        val available = try {
            System.loadLibrary("ffmpegJNI")
            true
        } catch (e: Throwable) {
            false
        }
        prefs.edit().putBoolean(KEY, available).apply()
    }

    companion object {
        const val KEY = "ffmpeg_available"
    }
}
