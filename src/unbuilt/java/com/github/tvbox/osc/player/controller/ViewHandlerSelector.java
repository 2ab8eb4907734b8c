/*
 * Returns a VodController's Handler and reports whether its overlay panel is showing. The mode is
 * fixed at construction, and each case reads mHandler the same way, yielding null when the read
 * throws.
 */
package com.github.tvbox.osc.player.controller;

import android.os.Handler;

import androidx.base.q03;

import kotlin.Result;
import kotlin.ResultKt;

public final class ViewHandlerSelector {
    public final int mode;
    public final VodController controller;

    public ViewHandlerSelector(VodController controller, int mode) {
        this.mode = mode;
        this.controller = controller;
    }

    public final Handler getHandler() {
        BaseController baseController = this.controller;
        switch (this.mode) {
            case 0: {
                Object result;
                try {
                    result = Result.constructor_impl(baseController.mHandler);
                } catch (Throwable th) {
                    result = Result.constructor_impl(ResultKt.createFailure(th));
                }
                // A failed Result maps to null rather than being rethrown.
                return (Handler) (!Result.isFailure_impl(result) ? result : null);
            }
            default: {
                Object result;
                try {
                    result = Result.constructor_impl(baseController.mHandler);
                } catch (Throwable th) {
                    result = Result.constructor_impl(ResultKt.createFailure(th));
                }
                return (Handler) (!Result.isFailure_impl(result) ? result : null);
            }
        }
    }

    /**
     * True only when overlayPanel is set and either its b or c view is VISIBLE (0). A null panel
     * counts as not showing.
     */
    public boolean isControlShowing() {
        q03 panel = controller.overlayPanel;
        return panel != null && (panel.b.getVisibility() == 0 || panel.c.getVisibility() == 0);
    }
}
