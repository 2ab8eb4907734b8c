package com.github.tvbox.osc.ui.manager;

/**
 * Stateless Runnable wrapper around HomeDataManager$initData$1.f. It holds no manager reference.
 */
public final class DataRefreshTask implements Runnable {
    @Override // java.lang.Runnable
    public final void run() {
        HomeDataManager$initData$1.f();
    }
}
