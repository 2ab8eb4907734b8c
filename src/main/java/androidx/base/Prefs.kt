/*
 * Reads and writes the "settings" SharedPreferences, fetched from App.instance on every access, so
 * App.onCreate must have run first.
 */
package androidx.base

import android.content.Context
import android.content.SharedPreferences
import com.github.tvbox.osc.base.App
import com.google.gson.Gson

/** The app's settings: SharedPreferences, with other objects kept as Gson JSON. */
object Prefs {
    val store: SharedPreferences
        get() = App.instance.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * A stored value of another type than the default fails the cast and yields the default;
     * Gson-stored objects come back only as JSON strings.
     */
    inline fun <reified T> get(key: String, default: T): T = (store.all[key] as? T) ?: default

    fun put(key: String, value: Any?) {
        val editor = store.edit()
        when (value) {
            // Null removes the key; apply writes in the background.
            null -> editor.remove(key)
            is String -> editor.putString(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Boolean -> editor.putBoolean(key, value)
            else -> editor.putString(key, Gson().toJson(value))
        }
        editor.apply()
    }
}
