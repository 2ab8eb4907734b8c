/*
 * A static logging facade that Java code can call directly, because @JvmStatic and @JvmField are
 * applied throughout. It offers overloads per level (v, d, i, w, e) for a tag, a message, a
 * Throwable, or a format string with arguments. Every entry point first checks IS_DEBUG and works
 * only when it is true, so that one flag governs every method together. The format overloads route
 * through formatMessage. The e and w format overloads first split a trailing Throwable off the
 * arguments.
 */
package com.github.tvbox.osc.util

import android.util.Log

object LogUtil {

    /**
     * This is a plain val, exposed to Java as a static field, and every method below reads it.
     */
    @JvmField
    val IS_DEBUG = false

    // -- 标准 Log 等级常量 --
    @JvmField val VERBOSE = Log.VERBOSE
    /**
     * Together with VERBOSE, these copy android.util.Log priorities so that Java callers can pass
     * a level to isLoggable without importing Log.
     */
    @JvmField val DEBUG = Log.DEBUG
    @JvmField val INFO = Log.INFO
    @JvmField val WARN = Log.WARN
    @JvmField val ERROR = Log.ERROR
    
    //是否是debug版本
    @JvmStatic
    fun isDebug() : Boolean {
        // Returns the same flag that gates every logging method, for callers that need to branch
        // on it.
        return IS_DEBUG
    }

    // -- 安全的变长参数格式化 --
    private fun formatMessage(format: String, vararg args: Any?) {
        try {
            if (args.isEmpty()) {
                // 没有参数时不进行格式化，以防 % 符号引起崩溃
                return
            }
            // Uses the default locale. A mismatch such as "%d" with "x" throws an
            // IllegalFormatException, which the catch below handles.
            String.format(format, *args)
        } catch (e: Exception) {
            // 格式化失败时，拼接原文本以防信息丢失
            val sb = StringBuilder(format)
            // The fallback appends each argument after a space, so "a %d" with "x" gives "a %d x".
            // A null argument appends as "null", because Kotlin's toString on a nullable value
            // returns that text.
            for (arg in args) {
                sb.append(" ").append(arg.toString())
            }
        }
    }

    @JvmStatic
    fun e(tag: String, msg: String, tr: Throwable) {
        if (IS_DEBUG) {

        }
    }

    @JvmStatic
    fun w(tag: String, msg: String, tr: Throwable) {
        if (IS_DEBUG) {

        }
    }

    @JvmStatic
    fun e(tag: String, tr: Throwable) {
        if (IS_DEBUG) {

        }
    }

    @JvmStatic
    fun w(tag: String, tr: Throwable) {
        if (IS_DEBUG) {

        }
    }

    @JvmStatic
    fun e(tr: Throwable) {
        if (IS_DEBUG) {

        }
    }

    @JvmStatic
    fun w(tr: Throwable) {
        if (IS_DEBUG) {

        }
    }

    @JvmStatic
    fun e(msg: String) {
        if (IS_DEBUG) {

        }
    }

    @JvmStatic
    fun w(msg: String) {
        if (IS_DEBUG) {

        }
    }

    @JvmStatic
    fun d(tag: String, msg: String) {
        if (IS_DEBUG) {

        }
    }

    @JvmStatic
    fun i(tag: String, msg: String) {
        if (IS_DEBUG) {

        }
    }

    @JvmStatic
    fun v(tag: String, msg: String) {
        if (IS_DEBUG) {

        }
    }

    @JvmStatic
    fun d(msg: String) {
        if (IS_DEBUG) {

        }
    }

    @JvmStatic
    fun i(msg: String) {
        if (IS_DEBUG) {

        }
    }

    @JvmStatic
    fun v(msg: String) {
        if (IS_DEBUG) {

        }
    }

    @JvmStatic
    fun json(tag: String, json: String) {
        if (IS_DEBUG) {

        }
    }

    @JvmStatic
    fun line(tag: String) {
        if (IS_DEBUG) {

        }
    }

    @JvmStatic
    fun line() {
        if (IS_DEBUG) {

        }
    }

    @JvmStatic
    fun obj(tag: String, obj: Any?) {
        if (IS_DEBUG && obj != null) {
            // The null check short-circuits, so toString is never called on null.
            obj.toString()
        }
    }

    // -- 支持多参数格式化 --
    @JvmStatic
    fun d(tag: String, format: String, vararg args: Any?) {
        if (IS_DEBUG) {
            // The * re-spreads the array. Without it the whole array would reach formatMessage as
            // a single argument.
            formatMessage(format, *args)
        }
    }

    @JvmStatic
    fun i(tag: String, format: String, vararg args: Any?) {
        if (IS_DEBUG) {
            formatMessage(format, *args)
        }
    }

    @JvmStatic
    fun v(tag: String, format: String, vararg args: Any?) {
        if (IS_DEBUG) {
            formatMessage(format, *args)
        }
    }

    // -- 末尾参数为 Throwable 时单独取出，其余参数参与格式化 --
    @JvmStatic
    fun e(tag: String, format: String, vararg args: Any?) {
        if (IS_DEBUG) {
            // Example: e("T", "id=%d", 5, ex) takes ex out, leaves [5], and formats "id=5". If the
            // Throwable is the only argument, the remaining array is empty and formatting is
            // skipped.
            if (args.isNotEmpty() && args[args.size - 1] is Throwable) {
                val throwable = args[args.size - 1] as Throwable
                val messageArgs = args.copyOfRange(0, args.size - 1)
                formatMessage(format, *messageArgs)
            } else {
                formatMessage(format, *args)
            }
        }
    }

    // -- 末尾参数为 Throwable 时单独取出，其余参数参与格式化 --
    @JvmStatic
    fun w(tag: String, format: String, vararg args: Any?) {
        if (IS_DEBUG) {
            // Same trailing-Throwable rule as e above.
            if (args.isNotEmpty() && args[args.size - 1] is Throwable) {
                val throwable = args[args.size - 1] as Throwable
                val messageArgs = args.copyOfRange(0, args.size - 1)
                formatMessage(format, *messageArgs)
            } else {
                formatMessage(format, *args)
            }
        }
    }

    @JvmStatic
    fun isLoggable(tag: String, level: Int): Boolean {
        // Short-circuits, so Log.isLoggable is consulted only when IS_DEBUG is true.
        return IS_DEBUG && Log.isLoggable(tag, level)
    }
}
