/*
 * Turns one play item into a playable address by sniffing, a single parser, mixed parsers or a
 * multi-parser run, chosen by the item's type. startParsing first calls cancelParsing, which bumps
 * generation, and then snapshots it; every background task carries that snapshot back into
 * rsJsonJx, which drops results whose snapshot no longer matches. The headers, userAgent, suffix
 * and clickAction fields are shared session state that startParsing and buildHeaders read, and
 * that sniffing can fill in.
 */
package com.github.tvbox.osc.player.parse

import androidx.base.aa1
import androidx.base.be
import androidx.base.ca1
import androidx.base.cu1
import androidx.base.dj2
import androidx.base.gd2
import androidx.base.i30
import androidx.base.ir1
import androidx.base.ls0
import androidx.base.od
import androidx.base.r03
import androidx.lifecycle.lifecycleScope

import com.github.tvbox.osc.api.ApiConfig

import java.util.HashMap
import java.util.LinkedHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import kotlin.jvm.JvmStatic

import kotlinx.coroutines.Job

import org.json.JSONObject

/**
 * Drives play-address parsing for one host.
 *
 * [generation] is bumped on every cancelParsing (and so on every startParsing)
 * so stale parse results are discarded.
 */
class VodParseHelper(val host: cu1) {

    companion object {
        private val resolver = r03()

        /** Delegates to the companion implementation. */
        @JvmStatic fun resolveWebClick(obj: JSONObject, gd: gd2): String =
            resolver.resolveWebClick(obj, gd)
    }

    /** Identity of the active parse job; stale completion callbacks are discarded. */
    val generation = AtomicInteger(0)

    /** Set once a result carrying a url has been taken for the active parse. */
    val jsonJxStarted = AtomicBoolean(false)

    // Current parse request state.
    var parseKey: String? = null
    var suffix: String? = null
    var userAgent: String? = null
    var headers: MutableMap<String, String>? = null
    var clickAction: String? = null

    /** Executor for the multi-source parser tasks. */
    var executor: ExecutorService? = null

    /** Current parse coroutine; cancelled on generation bump. */
    var parseJob: Job? = null

    /**
     * Example: generation 3 becomes 4 in cancelParsing and myGeneration is 4; if startParsing runs
     * again, generation becomes 5, so late results tagged 4 are ignored.
     */
    fun startParsing(ir: ir1) {
        val fragment = host.a
        cancelParsing()          // bumps `generation` internally
        jsonJxStarted.set(false)
        val myGeneration = generation.get()
        when (ir.type) {
            0 -> {
                host.d("正在嗅探播放地址")
                startParseLoopForSniff()
                // Optional per-source request headers from ext.header; a user-agent
                // entry is kept as the session User-Agent instead.
                try {
                    // A user-agent key in any letter case becomes the session userAgent, trimmed;
                    // every other key is merged into a copy of the current headers, with the new
                    // values winning. Bad ext JSON is swallowed and sniffing still goes ahead.
                    if (ir.ext.isNotEmpty()) {
                        val hObj = JSONObject(ir.ext).optJSONObject("header")
                        if (hObj != null) {
                            val hs = LinkedHashMap<String, String>()
                            val it = hObj.keys()
                            while (it.hasNext()) {
                                val k = it.next()
                                if (k.equals("user-agent", ignoreCase = true)) {
                                    userAgent = hObj.getString(k).trim()
                                } else {
                                    hs[k] = hObj.optString(k, "")
                                }
                            }
                            if (hs.isNotEmpty()) {
                                // The existing map is copied rather than changed, so anyone
                                // already holding the old headers map keeps an unchanged view.
                                val m = headers?.let { LinkedHashMap(it) } ?: LinkedHashMap()
                                m.putAll(hs)
                                headers = m
                            }
                        }
                    }
                } catch (_: Throwable) { }
                // Take the source's click action unless one is already set.
                if (clickAction.isNullOrEmpty()) {
                    // A blank click value is stored as null, so the isNullOrEmpty check above
                    // still lets a later source supply one.
                    clickAction = ir.click?.trim()?.ifEmpty { null }
                }
                host.a(ir.url + (suffix ?: ""))
            }
            1 -> {
                host.d("正在解析播放地址")
                val parseHeaders = LinkedHashMap<String, String>()
                // The headers are built in order: session headers first, then the session
                // User-Agent if it isn't blank, then ext header keys, which overwrite any entry
                // with the same key.
                if (headers != null) parseHeaders.putAll(headers!!)
                val uaForParse = userAgent?.let { if (it.isNotEmpty()) it else null }
                uaForParse?.let { parseHeaders["User-Agent"] = it }
                try {
                    if (ir.ext.length > 0) {
                        val hObj = JSONObject(ir.ext).optJSONObject("header")
                        if (hObj != null) {
                            val it = hObj.keys()
                            while (it.hasNext()) {
                                val k = it.next()
                                parseHeaders[k] = hObj.optString(k, "")
                            }
                        }
                    }
                } catch (_: Throwable) { }
                // With no suffix, no parse job is launched.
                val sfx = suffix ?: return
                parseJob = aa1.t(fragment.lifecycleScope, i30.INSTANCE, null, rsMain1(ir, this, sfx, parseHeaders, myGeneration, null), 2)
            }
            2 -> {
                host.d("正在解析播放地址")
                executor = Executors.newSingleThreadExecutor(be(9))
                val mix = LinkedHashMap<String, Any?>()
                // Only parser entries of type 1 join the mix, keyed by name; if two entries share
                // a name, the later mixUrl replaces the earlier one.
                ApiConfig.get().getParseList().forEach { sf ->
                    if (sf.type == 1) {
                        mix.put(sf.name, sf.mixUrl())
                    }
                }
                val sfx = suffix ?: return
                executor!!.execute(MixParseRunnable(ir, mix, sfx, this, myGeneration))
            }
            // Types 3 and 4 differ only in whether rsJsonJx takes just the first result that
            // carries a url.
            3 -> parseMulti(ir, cancellableBySnifferCompletion = false, myGeneration)
            4 -> parseMulti(ir, cancellableBySnifferCompletion = true, myGeneration)
            else -> host.c("未知解析类型")
        }
    }

    /** Re-arms the delayed message 100 (20 s) on the host handler. */
    private fun startParseLoopForSniff() {
        val fragment = host.a
        fragment.handler?.let { h ->
            h.removeMessages(100)
            h.sendEmptyMessageDelayed(100, 20000L)
        }
    }

    // -- parse orchestration -------------------------------------------

    /** Request headers plus User-Agent, or null when empty. */
    fun buildHeaders(): LinkedHashMap<String, String>? {
        // Example: headers {Referer=r} and userAgent "UA" give {Referer=r, User-Agent=UA}. If
        // headers already has a "user-agent" key, UA is not added. With no headers and a blank
        // userAgent, the result is null.
        val out = LinkedHashMap<String, String>()
        if (headers != null) out.putAll(headers!!)
        // Add the session User-Agent only when the headers carry none.
        val uaForParse = userAgent?.let { if (it.isNotEmpty()) it else null }
        if (uaForParse != null && out.keys.none { it.equals("user-agent", ignoreCase = true) }) {
            out["User-Agent"] = uaForParse
        }
        return out.ifEmpty { null }
    }

    /**
     * Each parser entry becomes a row of url, type and ext strings keyed by name. jxFromName ends
     * up as the name of the last entry whose url equals ir.url, or stays empty if none match.
     */
    fun parseMulti(ir: ir1, cancellableBySnifferCompletion: Boolean, generationSnapshot: Int) {
        host.d("正在解析播放地址")
        executor = Executors.newSingleThreadExecutor(be(9))
        val sourcesJson = LinkedHashMap<String, HashMap<String, String>>()
        var jxFromName = ""
        ApiConfig.get().getParseList().forEach { sf ->
            val row = HashMap<String, String>()
            row["url"] = sf.url
            if (sf.url == ir.url) jxFromName = sf.name
            row["type"] = sf.type.toString()
            row["ext"] = sf.ext
            sourcesJson[sf.name] = row
        }
        val sfx = suffix ?: return
        // A null parseKey is passed on as an empty string.
        val key = parseKey ?: ""
        executor!!.execute(
            MixParseRunnable2(
                cancellableBySnifferCompletion,
                sourcesJson,
                key,
                sfx,
                this,
                generationSnapshot,
                executor!!,
                ir,
                jxFromName,
            )
        )
    }

    /**
     * Handles a parse result for the given generation; stale results are dropped.
     */
    fun rsJsonJx(obj: JSONObject?, cancellableBySnifferCompletion: Boolean, generationSnapshot: Int) {
        val fragment = host.a
        // Results from a generation that cancelParsing has since superseded are dropped before any
        // state changes.
        if (generation.get() != generationSnapshot) return
        // Only the first result carrying a non-empty url is taken.
        if (cancellableBySnifferCompletion) {
            if (obj == null || !obj.has("url")) return
            val directUrl = obj.optString("url")
            // The compareAndSet lets only one caller per parse pass, since startParsing resets
            // jsonJxStarted; results with a missing or empty url never claim it.
            if (directUrl.isEmpty() || !jsonJxStarted.compareAndSet(false, true)) return
            aa1.t(fragment.lifecycleScope, ca1.dispatcher, null, rsJsonJx1(this, null), 2)
        }

        if (obj != null) {
            // Prefer headers supplied by the result; otherwise the session's own.
            val parsedHeaders = ls0.a(obj)
            // The result's own headers are used if it parses any; otherwise the session headers
            // from buildHeaders are used.
            val playHeaders: Map<String, String>? =
                if (parsedHeaders != null && parsedHeaders.isNotEmpty()) parsedHeaders
                else buildHeaders()

            if (obj.has("jxFrom")) {
                aa1.t(fragment.lifecycleScope, ca1.dispatcher, null, rsJsonJx2(this, obj, null), 2)
            }
            aa1.t(fragment.lifecycleScope, ca1.dispatcher, null, rsJsonJx3(this, generationSnapshot, obj, playHeaders, null), 2)
        }
    }

    fun cancelParsing() {
        // Bumping generation first invalidates in-flight results before the cleanup steps below
        // run.
        generation.incrementAndGet()
        val fragment = host.a
        // Drop pending handler messages 100 and 200.
        fragment.handler?.let {
            // Each cleanup step has its own try, so a failure in one doesn't skip the steps after
            // it.
            try {
                it.removeMessages(100)
                it.removeMessages(200)
            } catch (_: Exception) {
            }
        }
        fragment.sniffer?.let { it.k(od(2, it, false)) }
        try {
            parseJob?.a(null)
            parseJob = null
        } catch (_: Exception) {
        }
        try {
            dj2.stopJsonJx()
        } catch (_: Throwable) {
        }
        executor?.let {
            // The field is cleared before shutdownNow, so a later parse that makes a new executor
            // never shares or shuts down this one.
            executor = null
            try { it.shutdownNow() } catch (_: Throwable) {}
        }
    }
}
