/*
 * Copies Kotlin lists, maps and byte arrays into fresh QuickJS arrays and objects created on the
 * given context. Null or empty input yields an empty container rather than null.
 */
package com.github.tvbox.osc.util.js

import com.whl.quickjs.wrapper.JSArray
import com.whl.quickjs.wrapper.JSObject
import com.whl.quickjs.wrapper.QuickJSContext

object JSUtil {

    fun toArray(ctx: QuickJSContext, list: List<String?>?): JSArray {
        val array = ctx.createNewJSArray()
        if (list.isNullOrEmpty()) return array
        val size = list.size
        // Each element goes to the same index, and null entries are set as null rather than
        // skipped.
        for (i in 0 until size) array.set(list[i], i)
        return array
    }

    fun toObject(ctx: QuickJSContext, map: Map<String, String?>?): JSObject {
        val obj = ctx.createNewJSObject()
        if (map.isNullOrEmpty()) return obj
        for ((key, value) in map) obj.setProperty(key, value)
        return obj
    }

    fun toArray(ctx: QuickJSContext, bytes: ByteArray?): JSArray {
        val array = ctx.createNewJSArray()
        if (bytes.isNullOrEmpty()) return array
        val size = bytes.size
        // Each byte is widened as a signed value, so 0xFF arrives in JS as -1, not 255.
        for (i in 0 until size) array.set(bytes[i].toInt(), i)
        return array
    }
}
