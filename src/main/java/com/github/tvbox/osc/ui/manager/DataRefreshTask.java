package com.github.tvbox.osc.ui.manager;

/**
 * Stateless Runnable wrapper around InitDataBlock.doNothing. It holds no manager reference.
 */
public final class DataRefreshTask implements Runnable {
    @Override // java.lang.Runnable
    public final void run() {
        InitDataBlock.Companion.doNothing();
    }
}
