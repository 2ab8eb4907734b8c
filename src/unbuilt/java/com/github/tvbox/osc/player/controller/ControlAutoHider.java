/*
 * Sets an icon's visibility from whether z62 reports a TV, then schedules hideRunnable on the held
 * VodController's handler after 3000 ms. Scheduling is skipped when that handler cannot be read or
 * is null.
 */
package com.github.tvbox.osc.player.controller;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import androidx.base.c13;
import androidx.base.g03;
import androidx.base.vl2;
import androidx.base.z62;

public final class ControlAutoHider {
    public static final c13 Companion = new c13();
    public final View anchor;
    public boolean visible;
    public final ImageView icon;
    public final g03 controllerHolder;

    public final vl2 hideRunnable;

    public ControlAutoHider(ImageView iconView, View anchor, g03 controllerHolder) {
        // getClass() dereferences both views, so a null argument fails here with a
        // NullPointerException.
        iconView.getClass();
        anchor.getClass();
        this.icon = iconView;
        this.anchor = anchor;
        this.controllerHolder = controllerHolder;
        this.hideRunnable = new vl2(this, 2);
    }

    public final void applyTvVisibility() {
        VodController vc = controllerHolder.a;
        Context context = vc.getContext();
        context.getClass();
        boolean isTv = z62.isTv(context);
        icon.setVisibility(isTv ? View.INVISIBLE : View.VISIBLE);

        Handler handler;
        try {
            handler = vc.mHandler;
        } catch (Throwable t) {
            handler = null;
        }
        if (handler == null) return;

        // Removing before posting keeps at most one pending hide task, so each call restarts the
        // full 3000 ms delay.
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, 3000L);
    }
}
