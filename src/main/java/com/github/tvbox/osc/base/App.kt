/*
 * Keeps the running Application in instance once onCreate has run; reading it earlier throws.
 */
package com.github.tvbox.osc.base

import android.app.Application

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        @JvmStatic
        lateinit var instance: App
            private set
    }
}
