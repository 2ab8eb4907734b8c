/*
 * A Function1 that binds a source key and video id and hands each VodInfo it receives, with both,
 * to filterHistory.
 */
package com.github.tvbox.osc.player.controller;

import com.github.tvbox.osc.bean.VodInfo;

import kotlin.jvm.functions.Function1;

public final class HistoryPrefetchFunction implements Function1 {
    public final String sourceKey;
    public final String vodId;

    public HistoryPrefetchFunction(String sourceKey, String vodId) {
        this.sourceKey = sourceKey;
        this.vodId = vodId;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        VodInfo vodInfo = (VodInfo) obj;
        return VodDetailPanel$prefetchHistory$1.filterHistory(this.sourceKey, this.vodId, vodInfo);
    }
}
