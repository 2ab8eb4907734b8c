/*
 * Starts the ffmpeg probe on a new thread named ffmpeg-probe for each start command, so
 * onStartCommand returns at once; the static ensureProbed lets other code run the same shared
 * probe directly.
 */
package com.github.tvbox.osc.player.decoder

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

import androidx.base.FfmpegProbe

import kotlin.jvm.JvmStatic

/**
 * Runs the ffmpeg probe on a background thread.
 */
class FfmpegProbeService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val ctx = applicationContext
        Thread({
            try {
                ensureProbed(ctx)
            } catch (_: Throwable) {
                // never crash the service
            } finally {
                // Stopping with this startId in finally ends the service whether the probe
                // finishes or throws.
                stopSelf(startId)
            }
        }, "ffmpeg-probe").start()
        return START_NOT_STICKY
    }

    companion object {
        private val prober = FfmpegProbe()

        /**
         * Runs the probe through the companion implementation.
         */
        @JvmStatic fun ensureProbed(context: Context) {
            prober.ensureProbed(context)
        }
    }
}
