package com.github.tvbox.osc.ui.manager;

import androidx.base.ConfigLoadCounter;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

import com.github.tvbox.osc.ui.activity.HomeActivity;

public final class HomeDataManager {
    public Job loadJob;
    public Job pendingJob;
    public volatile boolean isLoading;
    public HomeView view;
    public final CoroutineScope scope;
    public boolean isFirstLoad;

    public HomeDataManager(HomeView view, CoroutineScope scope) {
        this.view = view;
        this.scope = scope;
        this.isFirstLoad = true;
    }

    /**
     * While isLoading is set, a call only invokes view.onLoadComplete() and returns. Otherwise the previous
     * loadJob and pendingJob are cancelled before the new load starts.
     */
    public final void initData() {
        HomeView view = this.view;
        if (this.isLoading) {
            if (view != null) {
                view.onLoadComplete();
            }
            return;
        }
        if (view != null) {
            ((HomeActivity) view.getActivity()).showLoading();
        }
        // Cancel any running load before starting a new one
        Job job = loadJob;
        if (job != null) {
            job.cancel(null);
        }
        Job pending = this.pendingJob;
        if (pending != null) {
            pending.cancel(null);
        }
        // The count goes up under its lock on every load, including the first.
        synchronized (ConfigLoadCounter.lock) {
            ConfigLoadCounter.count += 1L;
        }
        // Every load after the first is flagged as a refresh. This method never clears isFirstLoad.
        boolean isRefresh = !this.isFirstLoad;
        loadJob = BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                (s, cont) -> new InitDataBlock(this, isRefresh).execute(s, cont));
    }
}
