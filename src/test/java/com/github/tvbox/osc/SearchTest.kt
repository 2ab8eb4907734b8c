/*
 * Drives SearchActivity against the local sites after setUp reloads the config. search() starts a
 * query or only waits for one started elsewhere. It holds until pendingCount is zero and no flush
 * is scheduled, so every site has answered and its rows have reached the adapter, which it returns
 * as "site key: name". The tests cover the on-screen keyboard, merging of several sites, late
 * answers of a superseded search, narrowing by the site dialog or by stored checkboxes, a
 * ServerEvent, the fast-search hand-off, search history and cached versus fetched hot words.
 * tearDown shuts the controller only if a test created one.
 */
package com.github.tvbox.osc

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.base.HotSearchCache
import androidx.base.Prefs
import androidx.base.SelectDialog
import androidx.base.ServerEvent
import com.github.tvbox.osc.api.ApiConfig
import com.github.tvbox.osc.ui.activity.FastSearchActivity
import com.github.tvbox.osc.ui.activity.SearchActivity
import com.github.tvbox.osc.ui.tv.widget.SearchKeyboard
import com.google.gson.Gson
import com.owen.tvrecyclerview.widget.TvRecyclerView
import kotlinx.coroutines.runBlocking
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SearchTest : SitesTest() {
    /**
     * lateinit, so tearDown checks isInitialized before shutting it down.
     */
    private lateinit var controller: ActivityController<SearchActivity>

    @Before
    fun setUp() {
        runBlocking { ApiConfig.get().loadConfig(true) }
    }

    @After
    fun tearDown() {
        if (::controller.isInitialized) controller.pause().stop().destroy()
    }

    private fun open(): SearchActivity {
        controller = Robolectric.buildActivity(SearchActivity::class.java).setup()
        return controller.get()
    }

    /** Searches and waits until every site answered; the rows as "site key: name". */
    private fun search(activity: SearchActivity, word: String? = null): List<String> {
        // A null word means the search was started by a button, event or history tap, and only the
        // wait is needed.
        word?.let { activity.search(it) }
        // Both conditions matter: answered sites may still sit in a scheduled flush that has not
        // reached the adapter.
        waitFor { activity.pendingCount.get() <= 0 && !activity.flushScheduled }
        return activity.searchAdapter.getData().map { it.sourceKey + ": " + it.name }
    }

    private fun history(activity: SearchActivity) =
        (0 until activity.tvHistory.childCount).map { (activity.tvHistory.getChildAt(it) as TextView).text.toString() }

    @Test
    fun searchMergesTheSitesAndShowsEmptyForNoMatch() {
        val activity = open()
        activity.keyboard.run {
            // type "St" on the on-screen keyboard and delete the last key, then retype it
            val keys = (0 until childCount).flatMap { r -> (getChildAt(r) as android.view.ViewGroup).let { row -> (0 until row.childCount).map { row.getChildAt(it) as TextView } } }
            fun press(key: String) = keys.first { it.text == key }.performClick()
            // S, T, delete, T leaves "ST": the delete removes the first T.
            listOf("S", "T", SearchKeyboard.DELETE, "T").forEach { press(it) }
        }
        assertEquals("ST", activity.etSearch.text.toString())
        activity.tvSearch.performClick()
        // Sorting then reversing puts xml_site rows before json_site rows.
        assertEquals(listOf("xml_site: Star Trail", "json_site: Star Trail"), search(activity).sorted().reversed())
        assertEquals(listOf("xml_site: 流浪地球", "xml_site: 流浪地球2", "json_site: 流浪地球", "json_site: 流浪地球2").sorted(),
            search(activity, "流浪地球").sorted())
        assertTrue(search(activity, "没有这部片").isEmpty())
        // No match leaves the adapter empty and shows the load_status view.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.load_status).visibility)

        activity.etSearch.setText("")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // past the fast-click guard
        activity.tvSearch.performClick()
        // With empty input the click shows the search_input prompt instead of searching.
        assertEquals(activity.getString(R.string.search_input), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun answersOfAStoppedSearchDoNotReachTheNextOne() {
        val activity = open()
        search(activity, "长津湖")
        // Started but not waited for, so its answers arrive while the next search replaces it.
        activity.search("流浪地球")
        Thread.sleep(1000) // its answers are back, the screen has not taken them
        // Only the 三体 rows may show, and none of the stopped search's answers may be counted as
        // pending.
        assertEquals(listOf("xml_site: 三体", "json_site: 三体").sorted(), search(activity, "三体").sorted())
        assertEquals(0, activity.pendingCount.get())
    }

    @Test
    fun siteDialogLimitsTheNextSearchToTheChosenSite() {
        val activity = open()
        activity.filterBtn.performClick()
        val dialog = ShadowDialog.getLatestDialog() as SelectDialog
        val list = dialog.findViewById<TvRecyclerView>(R.id.list)
        // Four rows: the global entry, then the three sites with the default one marked.
        waitFor { list.childCount == 4 }
        val names = (0 until 4).map { (list.getChildAt(it) as TextView).text.toString() }
        assertEquals(listOf("全局搜索", "默认源: XML 站", "JSON 站", "爬虫站"), names)
        // Row 2 is the JSON site; the button takes its name and the next search asks only that
        // site.
        list.getChildAt(2).performClick()
        assertEquals("JSON 站", activity.filterBtn.text.toString())
        assertEquals(listOf("json_site: 长津湖"), search(activity, "长津湖"))
    }

    @Test
    fun checkedSourcesSurviveARestart() {
        var activity = open()
        activity.findViewById<View>(R.id.tvSearchCheckbox).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val items = dialog.listView
        shadowOf(items).populateItems()
        items.performItemClick(items.getChildAt(0), 0, 0) // uncheck the XML site
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Destroying the screen stores the checked set; the wait below holds until a sources_ key
        // appears in Prefs before reopening.
        controller.pause().stop().destroy()
        waitFor { Prefs.store.all.keys.any { it.startsWith("sources_") } }
        activity = open()
        // The reopened screen restores the set without xml_site, and searches follow it.
        assertEquals(setOf("json_site", "spider_site"), activity.siteFilterMap!!.keys)
        assertEquals(listOf("json_site: 长津湖"), search(activity, "长津湖"))
    }

    @Test
    fun serverEventSearchesItsWord() {
        val activity = open()
        // A ServerEvent of type 2 carries a word; search() without a word only waits for the
        // answers.
        EventBus.getDefault().post(ServerEvent(2, "火星救援"))
        assertEquals(listOf("json_site: 火星救援", "xml_site: 火星救援"), search(activity).sorted())
    }

    @Test
    fun fastModeOpensFastSearchWithTheTitle() {
        // Set before opening so the screen reads it; the search then starts FastSearchActivity
        // with the word as its title instead of searching itself.
        Prefs.put("fast_search_mode", true)
        val activity = open()
        activity.search("三体")
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(FastSearchActivity::class.java.name, started.component!!.className)
        assertEquals("三体", started.getStringExtra("title"))

        val fast = Robolectric.buildActivity(FastSearchActivity::class.java, started).setup().get()
        val grid = fast.findViewById<TvRecyclerView>(R.id.mGridView)
        // The fast screen runs the search itself and shows the two matches for 三体.
        waitFor { grid.adapter!!.itemCount == 2 }
    }

    @Test
    fun searchHistoryIsAddedTappedAndCleared() {
        val activity = open()
        search(activity, "长津湖")
        search(activity, "三体")
        // History lists the newest word first.
        waitFor { history(activity) == listOf("三体", "长津湖") }
        activity.etSearch.setText("长")
        // Typing 长 narrows the word list to matching history.
        waitFor { activity.wordAdapter.getData() == listOf("长津湖") }
        // Child 1 is 长津湖; tapping it searches that word and moves it to the front of the history.
        activity.tvHistory.getChildAt(1).performClick()
        assertEquals(listOf("xml_site: 长津湖", "json_site: 长津湖").sorted(), search(activity).sorted())
        waitFor { history(activity) == listOf("长津湖", "三体") }
        activity.findViewById<View>(R.id.clear_history).performClick()
        waitFor { history(activity).isEmpty() }
    }

    @Test
    fun freshHotWordsShowFromTheCacheAndStaleOnesAreFetched() {
        Prefs.put("search_hot_cache", Gson().toJson(HotSearchCache(System.currentTimeMillis(), listOf("\ufeff三体", "长津湖"))))
        var activity = open()
        assertEquals(listOf("三体", "长津湖"), activity.wordAdapter.getData())
        assertEquals(null, activity.hotJob)
        controller.pause().stop().destroy()

        // A cache time of 0 is stale, so opening starts hotJob against the hot_words_url set by
        // startSites.
        Prefs.put("search_hot_cache", Gson().toJson(HotSearchCache(0L, listOf("火星救援"))))
        val before = System.currentTimeMillis()
        activity = open()
        // Waits for the job and for the list to move off the old cached word.
        waitFor { activity.hotJob!!.isCompleted && activity.wordAdapter.getData() != listOf("火星救援") }
        val fetched = listOf("漫长的季节", "三体", "繁花")
        assertEquals(fetched, activity.wordAdapter.getData())
        // The fetched words are written back with a time no earlier than the reopen.
        val cache = Gson().fromJson(Prefs.get("search_hot_cache", ""), HotSearchCache::class.java)
        assertEquals(fetched, cache.words)
        assertTrue(cache.time!! >= before)
    }
}
