/*
 * Starts HomeActivity and DetailActivity against the local sites and checks what they show: a
 * blank address, a loaded site list, a failing address with its retry dialog, detail text for
 * either source kind and the empty state for an unknown id. It also sends detail broadcasts to
 * DetailReceiver and runs the ffmpeg probe service that the home screen starts. Loading finishes
 * on other threads, so every check waits through waitFor, which idles the main looper.
 */
package com.github.tvbox.osc

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.base.FfmpegProbe
import androidx.base.Prefs
import com.github.tvbox.osc.api.ApiConfig
import com.github.tvbox.osc.base.App
import com.github.tvbox.osc.player.decoder.FfmpegProbeService
import com.github.tvbox.osc.receiver.DetailReceiver
import com.github.tvbox.osc.ui.activity.DetailActivity
import com.github.tvbox.osc.ui.activity.HomeActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StartTest : SitesTest() {
    private fun state(activity: android.app.Activity) = activity.findViewById<TextView>(R.id.load_status)

    private fun homeSite(home: HomeActivity) = home.findViewById<TextView>(R.id.tvHomeSite).text.toString()

    @Test
    fun blankAddressCompletesAtOnce() {
        // With no address loading ends at once: the status view is hidden and no error dialog
        // appears.
        Prefs.put("api_url", "")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        waitFor { state(home).visibility == View.GONE }
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun homeLoadsTheStandInSites() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        waitFor { homeSite(home).isNotEmpty() }
        // The home site is the XML one, out of three sites in the config.
        assertEquals("XML 站", homeSite(home))
        assertEquals(3, ApiConfig.get().getSites().size)
    }

    @Test
    fun unreachableAddressShowsRetryThatLoadsOnceTheAddressWorks() {
        // A missing config file makes loading fail and offers a retry dialog whose message starts
        // with the config-fetch prefix.
        Prefs.put("api_url", sites.baseUrl + "/missing.json")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        waitFor { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(shadowOf(dialog).message.toString().startsWith("加载失败（拉取配置）："))
        assertEquals("重试", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
        // The address is corrected before retry, so the retry reads api_url again and loads the
        // sites.
        Prefs.put("api_url", sites.configUrl)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { homeSite(home).isNotEmpty() }
        assertEquals("XML 站", homeSite(home))
    }

    private fun detail(sourceKey: String, id: String): DetailActivity {
        // The detail screen finds its source by key, so the config is loaded first.
        runBlocking { ApiConfig.get().loadConfig(true) }
        val intent = Intent(App.instance, DetailActivity::class.java).putExtra("id", id).putExtra("sourceKey", sourceKey)
        return Robolectric.buildActivity(DetailActivity::class.java, intent).setup().get()
    }

    private fun text(activity: android.app.Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun detailShowsAVideoOfEitherKind() {
        for (key in listOf("json_site", "xml_site")) {
            val screen = detail(key, "104")
            waitFor { text(screen, R.id.tvName).isNotEmpty() }
            assertEquals("长津湖", text(screen, R.id.tvName))
            // Type, year, area and note are joined with " / ", and the play line is the first flag
            // followed by its episode names.
            assertEquals("电影 / 2021 / 大陆 / HD", text(screen, R.id.tvInfo))
            assertEquals("抗美援朝战争中的一场战役。", text(screen, R.id.tvDes))
            assertEquals("线路一：上 下", text(screen, R.id.tvPlay))
        }
    }

    @Test
    fun detailOfAnUnknownVideoShowsTheEmptyView() {
        val screen = detail("json_site", "999")
        // Id 999 is unknown, so the status view stays visible with the failure text.
        waitFor { state(screen).text == "详情加载失败" }
        assertEquals(View.VISIBLE, state(screen).visibility)
    }

    @Test
    fun detailReceiverOpensTheDetailScreen() {
        val app = App.instance
        // An intent with another action starts nothing.
        DetailReceiver().onReceive(app, Intent("other.Action").putExtra("id", "1"))
        assertNull(shadowOf(app).nextStartedActivity)
        // Sent through the app with DetailReceiver.action, it reaches the receiver asynchronously,
        // hence the wait before reading the started activity.
        app.sendBroadcast(Intent(DetailReceiver.action).putExtra("id", "101").putExtra("sourceKey", "json_site"))
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val started = shadowOf(app).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, started.component!!.className)
        assertEquals("101", started.getStringExtra("id"))
        assertEquals("json_site", started.getStringExtra("sourceKey"))
    }

    @Test
    fun homeStartsTheFfmpegProbeWhichStoresItsAnswerOnce() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // The home screen starts the probe service during setup.
        val started = shadowOf(home).nextStartedService
        assertEquals(FfmpegProbeService::class.java.name, started.component!!.className)
        // Each call builds a new service instance from the same intent and runs one start command.
        val probe = { Robolectric.buildService(FfmpegProbeService::class.java, started).create().startCommand(0, 1) }
        probe()
        waitFor { Prefs.store.contains(FfmpegProbe.KEY) }
        // The first run stores false under FfmpegProbe.KEY.
        assertFalse(Prefs.get(FfmpegProbe.KEY, true))
        // With the key forced to true, a second run must leave it alone, so the answer is stored
        // only once.
        Prefs.put(FfmpegProbe.KEY, true)
        probe()
        Thread.sleep(200)
        assertTrue(Prefs.get(FfmpegProbe.KEY, false))
    }
}
