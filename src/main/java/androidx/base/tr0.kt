package androidx.base

import com.google.gson.Gson

/** The shared Gson. */
object tr0 {
    private val gson = Gson()

    @JvmStatic
    fun b(): Gson = gson
}
