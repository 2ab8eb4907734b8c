package com.github.tvbox.osc.player.controller

import android.os.Handler
import android.os.Message
import android.view.View

/**
 * Handler.Callback implementation for BaseController.
 *
 * Dispatches controller-internal messages:
 * - 100/101: slide info show (with text) / hide
 * - 201/202: volume dialog show/hide
 * - 203/204: brightness dialog show/hide
 * - else: delegates to [BaseController.mHandlerCallback]
 */
class ControllerMessageHandler(
    val controller: BaseController,
) : Handler.Callback {

    /**
     * Returning false lets the Handler's own handleMessage run after this callback, even for codes
     * handled here.
     */
    override fun handleMessage(msg: Message): Boolean {
        when (msg.what) {
            100 -> {
                controller.mSlideInfo.visibility = View.VISIBLE
                // Code 100 needs a non-null obj; a null obj throws here after the view is already
                // shown.
                controller.mSlideInfo.text = msg.obj.toString()
            }
            101 -> controller.mSlideInfo.visibility = View.GONE
            201 -> controller.mDialogVolume.visibility = View.VISIBLE
            202 -> controller.mDialogVolume.visibility = View.GONE
            203 -> controller.mDialogBrightness.visibility = View.VISIBLE
            204 -> controller.mDialogBrightness.visibility = View.GONE
            else -> controller.mHandlerCallback?.b(msg)
        }
        return false
    }
}
