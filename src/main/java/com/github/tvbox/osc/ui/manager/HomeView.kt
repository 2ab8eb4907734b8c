package com.github.tvbox.osc.ui.manager

import android.app.Activity

/** The screen that HomeDataManager loads for. */
interface HomeView {
    val activity: Activity

    fun onLoadComplete()
}
