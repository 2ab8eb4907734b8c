/*
 * Opens DetailActivity when a broadcast with the movie-detail action and any extras arrives,
 * copying its "id" and "sourceKey" string extras across; other broadcasts are ignored.
 */
package com.github.tvbox.osc.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.github.tvbox.osc.ui.activity.DetailActivity

class DetailReceiver : BroadcastReceiver() {
    companion object {
        @JvmField
        var action = "android.content.movie.detail.Action"
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (action == intent.action && intent.extras != null) {
            val intentDetail = Intent(context, DetailActivity::class.java)
            intentDetail.putExtra("id", intent.extras?.getString("id"))
            intentDetail.putExtra("sourceKey", intent.extras?.getString("sourceKey"))
            // NEW_TASK lets a receiver context start an activity, and CLEAR_TOP closes whatever
            // sits above an existing DetailActivity in the task.
            intentDetail.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            context.startActivity(intentDetail)
        }
    }
}
