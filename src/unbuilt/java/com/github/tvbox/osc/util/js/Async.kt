/*
 * Calls a named JS function and delivers its outcome through a ResultFuture. A plain return value
 * completes the future at once, while a returned object with a then method gets the success and
 * error callbacks attached through then and catch. Each run builds a new Async, so every call owns
 * its own future and callbacks.
 */
package com.github.tvbox.osc.util.js

import androidx.base.ResultFuture
import com.whl.quickjs.wrapper.JSCallFunction
import com.whl.quickjs.wrapper.JSFunction
import com.whl.quickjs.wrapper.JSObject

class Async private constructor() {

    private val future: ResultFuture = ResultFuture()
    /**
     * Completes the future with the first value the JS side resolves with, or with null when no
     * argument is passed.
     */
    private val success: JSCallFunction = JSCallFunction { args ->
        future.set(if (args?.isNotEmpty() == true) args[0] else null)
        null
    }
    /**
     * A rejection becomes an Exception whose message is the first argument's toString, or empty
     * when that argument is absent or null.
     */
    private val error: JSCallFunction = JSCallFunction { args ->
        val message: String = if (args?.isNotEmpty() == true && args[0] != null) args[0].toString() else ""
        future.setException(Exception(message))
        null
    }

    private fun then(promise: JSObject) {
        val then = promise.getJSFunction("then")
        if (then == null) {
            // 没有 then 方法则不是 Promise，直接作为结果
            future.set(promise)
            return
        }
        // then receives only the success callback. Rejection is handled by passing error to catch,
        // and consume releases each function handle after calling it.
        consume(then, success)
        consume(promise.getJSFunction("catch"), error)
    }

    private fun call(function: JSFunction, args: Array<Any?>) {
        try {
            val result = function.call(*args)
            if (result is JSObject) then(result) else future.set(result)
        } catch (th: Throwable) {
            future.setException(th)
        } finally {
            // The function handle is released whether the call returned or threw, and a thrown
            // error completes the future exceptionally.
            function.release()
        }
    }

    private fun call(ctx: JSObject, name: String, args: Array<Any?>): ResultFuture {
        val function = ctx.getJSFunction(name)
        // A missing function completes the future with null rather than with an error.
        if (function == null) future.set(null) else call(function, args)
        return future
    }

    companion object {

        private fun consume(function: JSFunction?, callback: JSCallFunction) {
            if (function == null) return
            try {
                function.call(callback)
            } finally {
                function.release()
            }
        }

        @JvmStatic
        fun run(ctx: JSObject, name: String, args: Array<Any?>): ResultFuture {
            return Async().call(ctx, name, args)
        }
    }
}
