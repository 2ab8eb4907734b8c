package com.github.tvbox.osc.ui.manager;

import androidx.base.aa1;
import androidx.base.b41;
import androidx.base.ca1;
import androidx.base.ki;
import androidx.base.kt0;
import androidx.base.le2;
import androidx.base.ot0;
import androidx.base.ov;
import androidx.base.q70;
import androidx.base.sq0;
import androidx.base.tt0;

import com.github.tvbox.osc.base.BaseActivity;
import com.github.tvbox.osc.ui.activity.HomeActivity;

public final class HomeDataManager {
    public static final ot0 Companion = new ot0();
    public le2 loadJob;
    public le2 pendingJob;
    public volatile boolean isLoading;
    public ki view;
    public final b41 scope;
    public boolean firstLoad;

    public HomeDataManager(ki kiVar, b41 b41Var) {
        this.view = kiVar;
        this.scope = b41Var;
        this.firstLoad = true;
        q70.INSTANCE.getClass();
        ov.a(ca1.dispatcher.plus(sq0.a()));
    }

    /**
     * While isLoading is set, a call only invokes view.D() and returns. Otherwise the previous
     * loadJob and pendingJob are cancelled before the new load starts.
     */
    public final void initData() {
        boolean isLoading = this.isLoading;
        ki view = this.view;
        if (isLoading) {
            if (view != null) {
                view.D();
            }
            return;
        }
        if (view != null) {
            BaseActivity activity = (HomeActivity) view.c_3;
            kt0 companion = HomeActivity.Companion;
            activity.showLoading();
        }
        // Cancel any running load before starting a new one
        kotlinx.coroutines.d job = loadJob;
        if (job != null) {
            job.a(null);
        }
        kotlinx.coroutines.d pending = this.pendingJob;
        if (pending != null) {
            pending.a(null);
        }
        tt0.INSTANCE.getClass();
        // tt0.b is incremented under the tt0.a lock on every load, including the first.
        synchronized (tt0.a) {
            tt0.b += 1L;
        }
        // Every load after the first is flagged as a refresh. This method never clears firstLoad.
        boolean isRefresh = !this.firstLoad;
        loadJob = aa1.t(scope, null, null, new HomeDataManager$initData$1(this, isRefresh, null), 3);
    }
}
