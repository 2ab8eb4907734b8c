/*
 * Pairs a VodController with a Context and offers two operations on that controller. getHandler
 * returns its mHandler, or null when the read throws. refreshPlayerConfig updates the controller's
 * settings views first and then notifies its control listener, if one is set.
 */
package com.github.tvbox.osc.player.controller;

import android.content.Context;
import android.os.Handler;

import androidx.base.e03;

import kotlin.Result;
import kotlin.ResultKt;

public final class PlayerConfigUpdater {
    public final VodController controller;
    public final Context context;

    public PlayerConfigUpdater(VodController vodController, Context context) {
        this.controller = vodController;
        this.context = context;
    }

    public final Handler getHandler() {
        BaseController baseController = this.controller;
        Object result;
        Object handler = null;
        try {
            result = Result.constructor_impl(baseController.mHandler);
        } catch (Throwable th) {
            result = Result.constructor_impl(ResultKt.createFailure(th));
        }
        // On failure the handler stays null, so callers must null-check the result.
        if (!Result.isFailure_impl(result)) {
            handler = result;
        }
        return (Handler) handler;
    }

    public final void refreshPlayerConfig() {
        VodController vodController = this.controller;
        vodController.refreshPlayerConfigViews();
        e03 listener = vodController.controlListener;
        // With no listener attached, only the views are refreshed.
        if (listener != null) {
            listener.updatePlayerCfg();
        }
    }
}
