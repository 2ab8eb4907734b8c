/*
 * A Kotlin Function0 that returns the controller's mHandler, or null when reading it throws.
 */
package com.github.tvbox.osc.player.controller;

import android.os.Handler;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.jvm.functions.Function0;

public final class HandlerGetter implements Function0 {
    public final VodController controller;

    public HandlerGetter(VodController vodController) {
        this.controller = vodController;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        BaseController baseController = this.controller;
        Object result;
        try {
            // Any Throwable from the read becomes a failed Result, so invoke returns null instead
            // of throwing.
            result = Result.constructor_impl(baseController.mHandler);
        } catch (Throwable th) {
            result = Result.constructor_impl(ResultKt.createFailure(th));
        }
        return (Handler) (Result.isFailure_impl(result) ? null : result);
    }
}
