/*
 * Resolves one mix-parse request for a ParseSession, using either the local dj2.parse or the ext
 * loader's jsonExtMix, and routes the JSON answer back to the session. Both branches follow the
 * same pattern. They do the blocking parse and drop the answer if the session's generation counter
 * no longer equals this task's requestId. Then they branch on the "url" and "parse" fields.
 * UI-bound blocks go to aa1.t with the host fragment's lifecycle scope and ca1.dispatcher, while a
 * direct result goes straight to onParseResult.
 */
package com.github.tvbox.osc.player.parse;

import androidx.base.aa1;
import androidx.base.ca1;
import androidx.base.cu1;
import androidx.base.dj2;
import androidx.base.fd;
import androidx.base.ir1;
import androidx.lifecycle.LifecycleOwnerKt;

import com.github.tvbox.osc.api.ApiConfig;
import com.github.tvbox.osc.ui.fragment.BaseFragment;

import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.text.StringsKt;

import kotlinx.coroutines.CoroutineScope;

import org.json.JSONObject;

public final class MixParseTask implements Runnable {
    /**
     * Selects the branch in run: true uses dj2.parse, while false uses the ext loader with source
     * and extraInfo.
     */
    public final boolean useLocalParse;
    public final LinkedHashMap params;
    public final String tag;
    public final String extra;
    public final ParseSession vodParser;
    /**
     * Compared with the session's generation after parsing; a mismatch means a newer request
     * superseded this one, and the result is discarded without any callback.
     */
    public final int requestId;
    /**
     * Used only in the local branch, to run the fd task after an answer with parse equal to 1.
     */
    public final ExecutorService executor;
    public final ir1 source;
    public final String extraInfo;

    public MixParseTask(
            boolean useLocalParse,
            LinkedHashMap params,
            String tag,
            String extra,
            ParseSession vodParser,
            int requestId,
            ExecutorService executor,
            ir1 source,
            String extraInfo) {
        this.useLocalParse = useLocalParse;
        this.params = params;
        this.tag = tag;
        this.extra = extra;
        this.vodParser = vodParser;
        this.requestId = requestId;
        this.executor = executor;
        this.source = source;
        this.extraInfo = extraInfo;
    }

    @Override // java.lang.Runnable
    public final void run() {
        final ParseSession vodParser = this.vodParser;
        cu1 host = vodParser.vodParseHostHelper;
        final AtomicInteger generation = vodParser.generation;
        int requestId = this.requestId;
        if (this.useLocalParse) {
            JSONObject parse = dj2.parse(this.params, this.tag.concat("123"), this.extra);
            final BaseFragment baseFragment = host.a;
            // Drop the result if a newer parse request has started meanwhile
            if (generation.get() != requestId) {
                return;
            }
            // A "url" key holding an empty string counts the same as a missing one and falls to
            // the failure block below.
            if (parse.has("url") && parse.optString("url").length() != 0) {
                // optInt defaults to 0, so a missing or non-numeric "parse" field takes the
                // direct-result path.
                if (parse.optInt("parse", 0) == 1) {
                    if (parse.has("ua")) {
                        // The user agent is trimmed before it is stored on the session, so " ua "
                        // becomes "ua"; without a "ua" key the previous value stays.
                        vodParser.userAgent = StringsKt.trim(parse.optString("ua")).toString();
                    }
                    CoroutineScope lifecycleScope = LifecycleOwnerKt.getLifecycleScope(baseFragment);
                    aa1.t(
                            lifecycleScope,
                            ca1.dispatcher,
                            null,
                            new VodParseHelper$parseMix$1$2(vodParser, requestId, parse, null),
                            2);
                    fd delayTask = new fd(vodParser, requestId, 10);
                    this.executor.execute(delayTask);
                } else {
                    // Delivered on the thread running this task, not through the lifecycle scope.
                    vodParser.onParseResult(parse, false, requestId);
                }
            } else {
                CoroutineScope lifecycleScope = LifecycleOwnerKt.getLifecycleScope(baseFragment);
                aa1.t(
                        lifecycleScope,
                        ca1.dispatcher,
                        null,
                        new VodParseHelper$parseMix$1$1(vodParser, requestId, null),
                        2);
            }
        } else {
            ApiConfig apiConfig = ApiConfig.Companion.get();
            String mixTag = this.tag.concat("111");
            String url = this.source.getUrl();
            String extraInfo = this.extraInfo;
            // A null answer is replaced by an empty JSONObject, which has no "url" and so ends in
            // the failure block at the bottom.
            JSONObject result = apiConfig.extLoader.jsonExtMix(
                    mixTag, url, extraInfo, this.params, this.extra);
            if (result == null) {
                result = new JSONObject();
            }
            final BaseFragment baseFragment = host.a;
            // The generation is read only after the blocking jsonExtMix call, so a request
            // superseded while that call ran is dropped here.
            if (generation.get() != requestId) {
                return;
            }
            if (result.has("url") && result.optString("url").length() != 0) {
                // Same rule as the local branch, but this branch queues no fd task.
                if (result.optInt("parse", 0) == 1) {
                    if (result.has("ua")) {
                        vodParser.userAgent = StringsKt.trim(result.optString("ua")).toString();
                    }
                    CoroutineScope lifecycleScope = LifecycleOwnerKt.getLifecycleScope(baseFragment);
                    aa1.t(
                            lifecycleScope,
                            ca1.dispatcher,
                            null,
                            new VodParseHelper$parseMix$1$5(vodParser, requestId, result, null),
                            2);
                } else {
                    vodParser.onParseResult(result, false, requestId);
                }
            } else {
                CoroutineScope lifecycleScope = LifecycleOwnerKt.getLifecycleScope(baseFragment);
                aa1.t(
                        lifecycleScope,
                        ca1.dispatcher,
                        null,
                        new VodParseHelper$parseMix$1$4(vodParser, requestId, null),
                        2);
            }
        }
    }
}
