/*
 * Checks the data layer against the local sites that SitesTest starts before each test, with
 * suspend calls run inside runBlocking so every assertion sees a finished result. Tests load the
 * config from the api_url that startSites stored, fetch detail and search bodies over HttpClient,
 * and feed them to SourceParserUtil. The parsed lists then go to SearchHelper's matching,
 * exclusion and site-ordering rules. saveWatchRecord is checked through HistoryRepository and
 * through the RefreshEvent it posts on EventBus.
 */
package com.github.tvbox.osc

import androidx.base.Prefs
import androidx.base.RefreshEvent
import com.github.tvbox.osc.api.ApiConfig
import com.github.tvbox.osc.base.App
import com.github.tvbox.osc.bean.VodInfo
import com.github.tvbox.osc.data.HistoryRepository
import com.github.tvbox.osc.net.HttpClient
import com.github.tvbox.osc.util.SearchHelper
import com.github.tvbox.osc.util.parser.SourceParserUtil
import com.github.tvbox.osc.util.saveWatchRecord
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.ServerSocket
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class DataTest : SitesTest() {
    @Test
    fun apiConfigKeepsTheSpiderAndThrowsForABlankAddress() = runBlocking {
        val config = ApiConfig.get()
        // Reads the api_url that startSites put in Prefs, so the spider path comes from the local
        // config.
        config.loadConfig(true)
        assertTrue(config.spider.endsWith("/spider.jar"))
        // Blanking the address makes the next load fail; runCatching keeps the exception so its
        // message can be compared instead of ending the test.
        Prefs.put("api_url", "")
        assertEquals("源地址为空", runCatching { config.loadConfig(false) }.exceptionOrNull()?.message)
    }

    @Test
    fun jsonAndXmlDetailParseToTheSameVideos() = runBlocking {
        // Both endpoints get the same three ids; the JSON site takes ac=detail while the XML site
        // takes ac=videolist.
        val json = HttpClient.requestString(sites.baseUrl + "/json", mapOf("ac" to "detail", "ids" to "101,104,103"))
        val xml = HttpClient.requestString(sites.baseUrl + "/xml", mapOf("ac" to "videolist", "ids" to "101,104,103"))
        val fromJson = SourceParserUtil.parseJsonXml(json, "json_site")!!.movie!!.videoList!!
        val fromXml = SourceParserUtil.parseXml(xml, "xml_site")!!.movie!!.videoList!!
        for (list in listOf(fromJson, fromXml)) {
            // Both parsers must give the same names in the same order, so a difference between the
            // formats shows up here.
            assertEquals(listOf("流浪地球", "Star Trail", "长津湖"), list.map { it.name })
            // Nested as episodes[video][line][episode] = (name, url), e.g. episodes[2][0] is the
            // first line of the third video.
            val episodes = list.map { v -> v.urlBean!!.infoList!!.map { info -> info.beanList!!.map { it.name to it.url } } }
            assertEquals(listOf("线路一", "线路二"), list[0].urlBean!!.infoList!!.map { it.flag })
            assertEquals(listOf("上" to "https://media.invalid/104/1.m3u8", "下" to "https://media.invalid/104/2.m3u8"), episodes[2][0])
            // no "$": the episode is named by its position
            assertEquals("第1集", episodes[1][0][0].first)
            // Both parsers must leave the second video's year at 0.
            assertEquals(0, list[1].year)
        }
        // sourceKey comes from the second argument of each parse call, not from the body.
        assertEquals("json_site", fromJson[0].sourceKey)
        assertEquals("xml_site", fromXml[0].sourceKey)
    }

    @Test
    fun parserRulesForSortsHtmlAndLocalFiles() = runBlocking {
        val sort = SourceParserUtil.parseSortJson(
            """{"class":[{"type_id":"1","type_name":"电影"},{"type_id":"2","type_name":"剧集"}],
               "filters":{"1":[{"key":"year","name":"年份","value":[{"n":"2024","v":"2024"}]}]}}"""
        )!!
        val sorts = sort.classes!!.sortList!!
        // Filters are keyed by type_id, so the "1" entry attaches to the first class and class "2"
        // gets an empty list rather than null.
        assertEquals("year", sorts[0].filters!!.single().key)
        // Each filter value becomes an ordered map from "n" to "v".
        assertEquals(linkedMapOf("2024" to "2024"), sorts[0].filters!!.single().values)
        assertTrue(sorts[1].filters!!.isEmpty())

        // An HTML body yields null rather than an exception.
        assertNull(SourceParserUtil.parseJsonObject("<!DOCTYPE html><html></html>", ""))
        assertEquals(1, SourceParserUtil.parseJsonObject("{\"a\":1}", "")!!.getInt("a"))

        // Falls back to the internal files dir when there is no external one, matching the
        // directory the file URLs are read from.
        val base = App.instance.getExternalFilesDir(null) ?: App.instance.filesDir
        File(base, "ext.json").writeText("{ \"a\" : 1 }")
        File(base.parentFile, "secret.json").writeText("{\"b\":2}")
        // A /file/ URL on port 9978 is answered with the file's JSON, whitespace removed: "{ \"a\"
        // : 1 }" comes back as {"a":1}.
        assertEquals("{\"a\":1}", SourceParserUtil.getFixUrl("http://127.0.0.1:9978/file/ext.json"))
        // A path that climbs out with ../ comes back unchanged, so the file written to the parent
        // directory is never read.
        assertEquals("http://127.0.0.1:9978/file/../secret.json", SourceParserUtil.getFixUrl("http://127.0.0.1:9978/file/../secret.json"))
        assertEquals("plain", SourceParserUtil.getFixUrl("plain"))

        // a fetch cancelled while it waits for its answer ends cancelled, not with the url
        val slow = ServerSocket(0)
        thread { slow.accept().use { Thread.sleep(300); it.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\n{}".toByteArray()) } }
        var returned = false
        // Runs on Dispatchers.Default so the runBlocking thread stays free to run delay and
        // cancelAndJoin; returned is set only if getFixUrl comes back.
        val fetch = launch(Dispatchers.Default) { SourceParserUtil.getFixUrl("http://localhost:${slow.localPort}/ext.json"); returned = true }
        // At 100 ms the server is still in its 300 ms sleep, so the fetch is cancelled while it
        // waits for the answer.
        delay(100)
        fetch.cancelAndJoin()
        slow.close()
        assertFalse(returned)
    }

    /**
     * Collects the type of each RefreshEvent; it is registered only inside the test and
     * unregistered in finally so later tests do not feed it.
     */
    class HistoryListener {
        val events = ArrayList<Int>()

        @Subscribe
        fun refresh(event: RefreshEvent) {
            events.add(event.type)
        }
    }

    @Test
    fun saveWatchRecordStoresOneRowPerVideoAndPostsTheHistoryEvent() = runBlocking {
        val listener = HistoryListener()
        EventBus.getDefault().register(listener)
        try {
            val info = VodInfo().apply { id = "101"; name = "流浪地球"; playNote = "正片"; position = 30; duration = 120 }
            saveWatchRecord("json_site", info)
            saveWatchRecord("json_site", VodInfo().apply { id = "104"; name = "长津湖" })
            // Saving the same video again with a new position must update its row, not add one.
            info.position = 60
            saveWatchRecord("json_site", info)
            // Two videos give two rows, the last-saved one first.
            val records = HistoryRepository.loadRecent(10)
            assertEquals(listOf("流浪地球", "长津湖"), records.map { it.name })
            // Progress is position over duration: 60 of 120 gives 50.
            assertEquals(50, records[0].computeProgressPct())
            // Each of the three saves posts one event of type 1.
            assertEquals(listOf(1, 1, 1), listener.events)
        } finally {
            EventBus.getDefault().unregister(listener)
        }
    }

    @Test
    fun searchHelperRules() = runBlocking {
        ApiConfig.get().loadConfig(true)
        val body = HttpClient.requestString(sites.baseUrl + "/json", mapOf("wd" to "流浪地球"))
        val videos = SourceParserUtil.parseJsonXml(body, "json_site")!!.movie!!.videoList!!
        // Without exact matching every title containing the word is kept; with it only the equal
        // title.
        assertEquals(listOf("流浪地球", "流浪地球2"), SearchHelper.matchResults("流浪地球", videos, false).map { it.name })
        assertEquals(listOf("流浪地球"), SearchHelper.matchResults("流浪地球", videos, true).map { it.name })
        // Videos in the second list are dropped, and so are those in the third, which here removes
        // all.
        assertEquals(listOf("流浪地球2"), SearchHelper.excludeExisting(videos, listOf(videos[0]), emptyList()).map { it.name })
        assertEquals(emptyList<String>(), SearchHelper.excludeExisting(videos, emptyList(), videos).map { it.name })

        val config = ApiConfig.get()
        // The chosen site moves to the front: json_site, then the rest in config order.
        assertEquals(listOf("json_site", "xml_site", "spider_site"),
            SearchHelper.sortSites(config.getSites(), config.getSource("json_site")!!).map { it.key })
    }
}
