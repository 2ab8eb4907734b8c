package com.github.tvbox.osc

import android.os.Looper
import androidx.base.Prefs
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import standin.SiteServer

/** Runs the main looper until [done] holds, for work that crosses IO threads. */
fun waitFor(timeoutMs: Long = 5000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

/** Starts the stand-in sites and points api_url and hot_words_url at them. */
fun startSites(): SiteServer = SiteServer.start().also {
    Prefs.put("api_url", it.configUrl)
    Prefs.put("hot_words_url", it.baseUrl + "/rank")
}

/** Runs each test against the stand-in sites. */
abstract class SitesTest {
    lateinit var sites: SiteServer

    @Before
    fun startTheSites() {
        sites = startSites()
    }

    @After
    fun stopTheSites() = sites.stop()
}
