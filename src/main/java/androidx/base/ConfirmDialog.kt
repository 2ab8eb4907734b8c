package androidx.base

import android.app.Activity
import android.app.AlertDialog
import android.widget.EditText
import com.github.tvbox.osc.ui.activity.HomeActivity

/** A message with a confirm and a cancel button. */
class ConfirmDialog(
    activity: Activity,
    message: String,
    confirmText: String,
    cancelText: String,
    callback: Callback,
    title: String
) : AlertDialog(activity) {
    interface Callback {
        fun confirm()

        fun cancel()
    }

    init {
        setTitle(title)
        setMessage(message)
        setCancelable(false)
        setButton(BUTTON_POSITIVE, confirmText) { _, _ -> callback.confirm() }
        setButton(BUTTON_NEGATIVE, cancelText) { _, _ -> callback.cancel() }
    }
}

/**
 * The load-failure dialog's buttons: confirm retries, or with no subscription address first asks
 * for one and saves it as api_url; cancel keeps the current state.
 */
class RetryCallback(
    private val noSiteConfig: Boolean,
    private val activity: HomeActivity,
    private val onRetry: Runnable,
    private val onKeepCurrent: Runnable
) : ConfirmDialog.Callback {
    override fun confirm() {
        if (!noSiteConfig) {
            onRetry.run()
            return
        }
        val input = EditText(activity).apply { setText(Prefs.get("api_url", "")) }
        AlertDialog.Builder(activity)
            .setTitle("订阅地址")
            .setView(input)
            .setPositiveButton("确定") { _, _ ->
                Prefs.put("api_url", input.text.toString().trim())
                activity.apiUrl = Prefs.get("api_url", "")
                onRetry.run()
            }
            .setNegativeButton("取消") { _, _ -> onKeepCurrent.run() }
            .show()
    }

    override fun cancel() = onKeepCurrent.run()
}
