package com.github.tvbox.osc.ui.manager;

/**
 * Runnable wrapper that calls InitDataBlock.resetAndRetry with the given manager.
 */
public final class DataInitTask implements Runnable {
    public final HomeDataManager manager;

    public DataInitTask(HomeDataManager homeDataManager) {
        this.manager = homeDataManager;
    }

    @Override // java.lang.Runnable
    public final void run() {
        InitDataBlock.Companion.resetAndRetry(this.manager);
    }
}
