/*
 * A Robolectric test that starts HomeActivity and waits for the home site's name. It then runs
 * each step from the steps system property: search, history, watch, detail, folder or
 * broadcast-detail, each followed by show. show waits for loading to end, writes every visible
 * text to stdout and screens.txt, and saves a numbered PNG. Screens reached by a click are
 * launched from the intent that the click recorded, and the sites from startSites are stopped in
 * finally.
 */
package com.github.tvbox.osc

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.github.tvbox.osc.base.App
import com.github.tvbox.osc.bean.VodInfo
import com.github.tvbox.osc.receiver.DetailReceiver
import com.github.tvbox.osc.ui.activity.DetailActivity
import com.github.tvbox.osc.ui.activity.FolderBrowseActivity
import com.github.tvbox.osc.ui.activity.HistoryActivity
import com.github.tvbox.osc.ui.activity.HomeActivity
import com.github.tvbox.osc.ui.activity.SearchActivity
import com.github.tvbox.osc.util.saveWatchRecord
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command: runs the app against the stand-in sites the way a person would and
 * performs the steps of -Dsteps (separated by ";"), printing each screen's texts and writing a
 * PNG of it to target/app-start/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
class AppStart {
    /**
     * Created when the test instance is built, so the directory exists before any step writes to
     * it.
     */
    private val out = File("target/app-start").apply { mkdirs() }
    /**
     * Emptied once per test instance, so the file holds only this run's screens.
     */
    private val log = File(out, "screens.txt").apply { writeText("") }
    /**
     * Numbers the pictures in order, e.g. 01-home.png and then 02-search.png.
     */
    private var shot = 0

    private fun say(text: String) {
        println(text)
        log.appendText(text + "\n")
    }

    private fun texts(view: View, into: MutableList<String>) {
        // Views that are invisible or gone are skipped together with all their children, so hidden
        // parts add no lines.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) into.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i), into)
    }

    /** Waits until the screen stops loading, then prints its texts and saves a picture of it. */
    private fun show(name: String, activity: Activity) {
        // A timeout is swallowed, so a screen that stays in loading is still printed as it is.
        runCatching {
            waitFor(15000) {
                val state = activity.findViewById<TextView>(R.id.load_status)
                // Done when there is no status view, when it is not visible, or when it shows any
                // text other than the loading text.
                state == null || state.visibility != View.VISIBLE || state.text != "加载中…"
            }
        }
        Thread.sleep(300)
        waitFor { true }
        val root = activity.window.decorView
        val lines = ArrayList<String>()
        texts(root, lines)
        say("== $name (${activity.javaClass.simpleName})" + if (activity.isFinishing) " closed" else "")
        lines.forEach { say("  $it") }
        // A view that has not been laid out has zero size and gets no picture, though its texts
        // are still logged.
        if (root.width > 0 && root.height > 0) {
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // Characters other than letters, digits, underscore and hyphen become underscores; for
            // example, the name search-a/b is saved as search-a_b.
            File(out, "%02d-%s.png".format(++shot, name.replace(Regex("[^A-Za-z0-9_-]"), "_"))).outputStream().use {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
            }
        }
    }

    /**
     * setup drives the built activity through creation, start and resume until it is visible.
     */
    private fun <T : Activity> launch(cls: Class<T>, intent: Intent): T = Robolectric.buildActivity(cls, intent).setup().get()

    /**
     * Prefers an activity started from the application context, then one started from the given
     * activity.
     */
    private fun next(from: Activity): Intent = shadowOf(App.instance).nextStartedActivity ?: shadowOf(from).nextStartedActivity

    @Test
    fun run() {
        val sites = startSites()
        try {
            val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
            // Home counts as loaded once the site name text is non-empty, which onLoadComplete
            // sets.
            waitFor(15000) { home.findViewById<TextView>(R.id.tvHomeSite).text.isNotEmpty() }
            show("home", home)
            // Example: -Dsteps="search foo; history" gives the two steps search foo and history;
            // empty parts are dropped.
            val steps = (System.getProperty("steps") ?: "").split(";").map { it.trim() }.filter { it.isNotEmpty() }
            for (step in steps) {
                val args = step.split(Regex("\\s+"))
                // The step's words joined by hyphens name both its log entry and its picture.
                val name = args.joinToString("-")
                when (args[0]) {
                    "search" -> {
                        home.findViewById<View>(R.id.tvSearch).performClick()
                        // The click only records an intent; the screen itself is built here from
                        // that intent.
                        val search = launch(SearchActivity::class.java, next(home))
                        // Waits up to 15 s for the hot-words job to finish before taking the first
                        // search picture.
                        waitFor(15000) { search.hotJob?.isActive != true }
                        show("search", search)
                        search.etSearch.setText(args.drop(1).joinToString(" "))
                        search.tvSearch.performClick()
                        waitFor(15000) { search.pendingCount.get() <= 0 }
                        show(name, search)
                    }
                    "history" -> {
                        home.findViewById<View>(R.id.tvHistory).performClick()
                        show(name, launch(HistoryActivity::class.java, next(home)))
                    }
                    "watch" -> runBlocking {
                        // The arguments are a source key, a video id and then a name that may
                        // contain spaces; the episode note is fixed.
                        saveWatchRecord(args[1], VodInfo().apply { id = args[2]; this.name = args.drop(3).joinToString(" "); playNote = "第1集" })
                        say("== $name: saved to the watch history")
                    }
                    "detail" -> show(name, launch(DetailActivity::class.java,
                        Intent(home, DetailActivity::class.java).putExtra("sourceKey", args[1]).putExtra("id", args[2])))
                    "folder" -> {
                        // The remaining words are joined with spaces for the third argument; the
                        // screen shown is built from the intent that start recorded.
                        FolderBrowseActivity.start(home, args[1], args[2], args.drop(3).joinToString(" "))
                        show(name, launch(FolderBrowseActivity::class.java, next(home)))
                    }
                    "broadcast-detail" -> {
                        // Waits until some activity start is recorded after the broadcast, then
                        // launches that intent.
                        App.instance.sendBroadcast(Intent(DetailReceiver.action).putExtra("sourceKey", args[1]).putExtra("id", args[2]))
                        waitFor { shadowOf(App.instance).peekNextStartedActivity() != null }
                        show(name, launch(DetailActivity::class.java, next(home)))
                    }
                    else -> say("== unknown step: $step")
                }
            }
        } finally {
            // The sites are stopped even when a step throws.
            sites.stop()
        }
    }
}
