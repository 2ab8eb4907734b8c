/*
 * A stateless Function1 that casts its argument to VodInfo and returns what mapHistory gives for
 * it.
 */
package com.github.tvbox.osc.player.controller;

import com.github.tvbox.osc.bean.VodInfo;

import kotlin.jvm.functions.Function1;

public final class HistoryPrefetchMapper implements Function1 {
    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        VodInfo vodInfo = (VodInfo) obj;
        return VodDetailPanel$prefetchHistory$1.mapHistory(vodInfo);
    }
}
