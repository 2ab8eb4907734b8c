package com.github.tvbox.osc.player.controller

import android.view.View

/**
 * Periodic Runnable for use with [BaseController.mHandler].
 *
 * - Mode 0: network speed updater. Writes the TCP speed in MB/s to
 *   mSpeedTextTop/mSpeedTextHide and reschedules itself every 1 s while
 *   mSpeedTop is visible; until mSpeedTextTop is set it just retries every 1 s.
 * - Any other mode: while the VOD detail panel is open with a selection,
 *   posts itself again after 8 s; otherwise calls [VodController.autoHide].
 */
class PeriodicUpdater(
    val controller: BaseController,
    val mode: Int,
) : Runnable {

    override fun run() {
        val c = controller
        if (mode == 0) {
            if (c.mSpeedTextTop == null) {
                c.mHandler.postDelayed(this, 1000)
                return
            }
            // Returning without reposting ends the loop; it stays stopped until something posts
            // this runnable again.
            if (c.mSpeedTop.visibility != View.VISIBLE) return

            val cw = BaseController.controlWrapperOf(c)
            val tcpSpeed = cw?.tcpSpeed ?: 0L
            // Bytes per second to MB/s with two decimals, e.g. 1572864 gives "1.50".
            val speedText = String.format("%.2f", tcpSpeed.toFloat() / 1024 / 1024)
            c.mSpeedTextTop!!.text = speedText
            c.mSpeedTextHide.text = speedText
            c.mHandler.postDelayed(this, 1000) // Try again in 1 second
        } else {
            // Modes other than 0 assume the controller is a VodController; any other type fails
            // this cast.
            val vc = c as VodController
            val detailPanel = vc.detailPanel
            if (detailPanel?.isOpen() != true || detailPanel.getSelected() == null) {
                vc.autoHide()
            } else {
                vc.mHandler.postDelayed(this, 8000) // Try again in 8 seconds
            }
        }
    }
}
