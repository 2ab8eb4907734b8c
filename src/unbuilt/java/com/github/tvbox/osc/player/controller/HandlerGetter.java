package com.github.tvbox.osc.player.controller;

import android.os.Handler;

import androidx.base.d03;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.jvm.functions.Function0;

public final class HandlerGetter implements Function0 {
    public final VodController controller;

    public HandlerGetter(VodController vodController) {
        this.controller = vodController;
    }

    /**
     * Reads the controller's mHandler. If the read throws, the failure is caught and null is
     * returned, so callers never see the exception.
     */
    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        BaseController baseController = this.controller;
        d03 companionObject = VodController.Companion;
        Object result;
        try {
            Result.Companion companion = Result.Companion;
            result = Result.constructor_impl(baseController.mHandler);
        } catch (Throwable th) {
            Result.Companion companion = Result.Companion;
            result = Result.constructor_impl(ResultKt.createFailure(th));
        }
        return (Handler) (Result.isFailure_impl(result) ? null : result);
    }
}
