/*
 * Drives FolderBrowseActivity against the local sites after setUp reloads the config, since the
 * activity looks up its source by key. Each test builds the activity from an intent naming a
 * source, a folder id and a title. It then uses waitFor to idle the main looper until the adapter
 * or grid reaches the expected state, because pages load off the main thread. The tests cover
 * paging until an empty page, entering a sub-folder and backing out, closing on an unknown source,
 * and opening a video's detail.
 */
package com.github.tvbox.osc

import android.content.Intent
import com.github.tvbox.osc.api.ApiConfig
import com.github.tvbox.osc.base.App
import com.github.tvbox.osc.ui.activity.DetailActivity
import com.github.tvbox.osc.ui.activity.FolderBrowseActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FolderBrowseTest : SitesTest() {
    @Before
    fun setUp() {
        // @Before cannot suspend, so runBlocking holds setup until the sites are loaded.
        runBlocking { ApiConfig.get().loadConfig(true) }
    }

    /**
     * Defaults open folder 1 of json_site under the title the tests later expect to see restored.
     */
    private fun open(sourceKey: String = "json_site", id: String = "1"): FolderBrowseActivity {
        val intent = Intent(App.instance, FolderBrowseActivity::class.java)
            .putExtra("sourceKey", sourceKey).putExtra("id", id).putExtra("title", "电影")
        return Robolectric.buildActivity(FolderBrowseActivity::class.java, intent).setup().get()
    }

    private fun names(activity: FolderBrowseActivity) = activity.adapter.getData().map { it.name }

    /**
     * Rows of pages 1 and 2 of folder 1; the last is a sub-folder row with tag "folder".
     */
    private val allOfFolder1 = listOf("流浪地球", "流浪地球2", "Star Trail", "长津湖", "你好，李焕英", "科幻专区")

    @Test
    fun pagesAppendUntilThePageAfterTheLast() {
        for (key in listOf("json_site", "xml_site")) {
            val activity = open(key)
            // page 1 is shorter than the preload distance, so page 2 follows at once
            waitFor { names(activity) == allOfFolder1 }
            // scrolling to the end asks for page 3, which comes back empty
            activity.mGridView.scrollToPosition(allOfFolder1.size - 1)
            // maxPage is fixed at 2 only once the request for page 3 comes back empty.
            waitFor { activity.currentFolder?.maxPage == 2 }
            assertEquals(allOfFolder1, names(activity))
            assertEquals(activity.getString(R.string.no_more_data), ShadowToast.getTextOfLatestToast())
            // load-more has ended: showing the last rows again asks for no further page
            val toasts = ShadowToast.shownToastCount()
            activity.adapter.notifyDataSetChanged()
            waitFor { activity.mGridView.layoutManager!!.findViewByPosition(allOfFolder1.size - 1) != null }
            // The page counter still reads 3, so no request for page 4 went out, and no new toast
            // appeared.
            assertEquals(3, activity.folderStack.last().page)
            assertEquals(toasts, ShadowToast.shownToastCount())
        }
    }

    @Test
    fun intoASubFolderAndBack() {
        val activity = open()
        waitFor { names(activity) == allOfFolder1 }
        // Found by tag so the test does not depend on where the folder row sits.
        val folderRow = activity.adapter.getData().indexOfFirst { it.tag == "folder" }
        activity.mGridView.scrollToPosition(folderRow)
        // scrollToPosition is asynchronous; the view exists only after a layout pass.
        waitFor { activity.mGridView.layoutManager!!.findViewByPosition(folderRow) != null }
        activity.mGridView.layoutManager!!.findViewByPosition(folderRow)!!.performClick()
        waitFor { names(activity) == listOf("三体", "火星救援") }
        assertEquals("科幻专区", activity.txtTitle.text.toString())
        // The first back pops the sub-folder and restores the parent's rows and title; the second,
        // with one folder left, finishes the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor { names(activity) == allOfFolder1 }
        assertEquals("电影", activity.txtTitle.text.toString())
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun anUnknownSourceClosesWithAToast() {
        // An unknown key finishes during setup, so no waiting is needed before the checks.
        val activity = open(sourceKey = "nope")
        assertTrue(activity.isFinishing)
        assertEquals("源信息缺失，无法打开文件夹", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aVideoOpensItsDetail() {
        val activity = open()
        waitFor { activity.mGridView.layoutManager?.findViewByPosition(0) != null }
        // Row 0 is the first video of folder 1, id 101, and the detail intent carries its id and
        // source.
        activity.mGridView.layoutManager!!.findViewByPosition(0)!!.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, started.component!!.className)
        assertEquals("101", started.getStringExtra("id"))
        assertEquals("json_site", started.getStringExtra("sourceKey"))
    }
}
