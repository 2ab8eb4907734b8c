/*
 * Runs one v2 mix parse through the ext loader's jsonExt and hands the answer to the ParseSession
 * on the host fragment's lifecycle scope, unless a newer request has changed the session's
 * generation meanwhile.
 */
package com.github.tvbox.osc.player.parse;

import androidx.base.aa1;
import androidx.base.ca1;
import androidx.base.ir1;
import androidx.base.ls0;
import androidx.lifecycle.LifecycleOwnerKt;

import com.github.tvbox.osc.api.ApiConfig;
import com.github.tvbox.osc.ui.fragment.BaseFragment;

import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kotlinx.coroutines.CoroutineScope;

import org.json.JSONObject;

public final class MixV2ParseTask implements Runnable {
    public final ir1 source;
    public final LinkedHashMap params;
    public final String tag;
    public final ParseSession vodParser;
    public final int requestId;

    public MixV2ParseTask(ir1 source, LinkedHashMap params, String tag, ParseSession vodParser, int requestId) {
        this.source = source;
        this.params = params;
        this.tag = tag;
        this.vodParser = vodParser;
        this.requestId = requestId;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ApiConfig apiConfig = ApiConfig.Companion.get();
        String url = this.source.getUrl();
        String flag = this.tag;
        // A null answer becomes an empty JSONObject, so the rest of run never sees null.
        JSONObject result = apiConfig.extLoader.jsonExt(url, this.params, flag);
        if (result == null) {
            result = new JSONObject();
        }
        final ParseSession parseSession = this.vodParser;
        AtomicInteger generation = parseSession.generation;
        final BaseFragment baseFragment = parseSession.vodParseHostHelper.a;
        int requestId = this.requestId;
        // Drop the result if a newer parse request has started meanwhile
        if (generation.get() != requestId) {
            return;
        }
        // The map is built before dispatch and passed, together with the original JSONObject, to
        // the final block.
        final LinkedHashMap resultMap = ls0.a(result);
        // When a "jxFrom" key exists, an extra block receives the raw result; it is queued in
        // addition to the final block, not instead of it.
        if (result.has("jxFrom")) {
            CoroutineScope lifecycleScope = LifecycleOwnerKt.getLifecycleScope(baseFragment);
            aa1.t(
                    lifecycleScope,
                    ca1.dispatcher,
                    null,
                    new VodParseHelper$doMixV2$1$1(parseSession, result, null),
                    2);
        }
        // Queued for every answer that passes the generation check, including an empty one.
        CoroutineScope lifecycleScope = LifecycleOwnerKt.getLifecycleScope(baseFragment);
        aa1.t(
                lifecycleScope,
                ca1.dispatcher,
                null,
                new VodParseHelper$doMixV2$1$2(parseSession, requestId, result, resultMap, null),
                2);
    }
}
