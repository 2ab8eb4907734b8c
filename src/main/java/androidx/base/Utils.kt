package androidx.base

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.SystemClock
import android.view.View
import java.util.WeakHashMap

/** The live activities, for finding one by class. */
object ActivityStack {
    private val activities = ArrayList<Activity>()

    fun add(activity: Activity) = activities.add(activity)

    fun remove(activity: Activity) = activities.remove(activity)

    fun getActivity(cls: Class<*>): Activity? = activities.lastOrNull { cls.isInstance(it) }
}

object ScreenUtils {
    fun dp2px(context: Context, dp: Int): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()
}

object FastClickCheckUtil {
    private val lastClicks = WeakHashMap<View, Long>()

    /** False for a click on the same view within half a second of the last one taken. */
    fun check(view: View): Boolean {
        val now = SystemClock.uptimeMillis()
        val last = lastClicks[view]
        if (last != null && now - last < 500) return false
        lastClicks[view] = now
        return true
    }
}

object DeviceUtils {
    fun isTv(context: Context): Boolean =
        (context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType ==
                Configuration.UI_MODE_TYPE_TELEVISION
}
