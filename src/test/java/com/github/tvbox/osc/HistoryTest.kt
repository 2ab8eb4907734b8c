/*
 * Exercises HistoryActivity over two watch records saved in setUp. One is a json_site record for
 * 104 with a note, and the other is a later xml_site record for 101 with a playback position, so
 * 101 is the newest. Each test opens the activity through a controller that tearDown pauses, stops
 * and destroys, and waits until the adapter holds the rows before acting. Rows are compared as
 * "name note" strings, and the repository is read back where a change must persist.
 */
package com.github.tvbox.osc

import android.app.AlertDialog
import android.view.View
import android.widget.TextView
import com.github.tvbox.osc.bean.VodInfo
import com.github.tvbox.osc.data.HistoryRepository
import com.github.tvbox.osc.ui.activity.DetailActivity
import com.github.tvbox.osc.ui.activity.HistoryActivity
import com.github.tvbox.osc.util.saveWatchRecord
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    @Before
    fun setUp() = runBlocking {
        saveWatchRecord("json_site", VodInfo().apply { id = "104"; name = "长津湖"; note = "HD" })
        saveWatchRecord("xml_site", VodInfo().apply { id = "101"; name = "流浪地球"; playNote = "正片"; position = 30; duration = 60 })
    }

    /**
     * Nullable so tearDown does nothing in a test that never opened the activity.
     */
    private var controller: ActivityController<HistoryActivity>? = null

    private fun open(): HistoryActivity {
        controller = Robolectric.buildActivity(HistoryActivity::class.java).setup()
        return controller!!.get()
    }

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
    }

    /**
     * One string per row, name then note, so order and note text are checked together.
     */
    private fun rows(activity: HistoryActivity) = activity.historyAdapter.getData().map { it.name + " " + it.note }

    private fun row(activity: HistoryActivity, position: Int): View {
        // Rows are laid out after the data arrives, so the view is waited for before it is
        // returned.
        waitFor { activity.mGridView.layoutManager!!.findViewByPosition(position) != null }
        return activity.mGridView.layoutManager!!.findViewByPosition(position)!!
    }

    @Test
    fun recordsAreListedNewestFirstWithTheirNotes() {
        val activity = open()
        waitFor { rows(activity).size == 2 }
        // Newest first; the record with a playNote shows a note built from it, while 104 keeps its
        // own note.
        assertEquals(listOf("流浪地球 上次观看 正片", "长津湖 HD"), rows(activity))
        assertEquals(View.VISIBLE, activity.tvClear.visibility)
    }

    @Test
    fun deleteModeThenClickRemovesOneRecord() {
        val activity = open()
        waitFor { rows(activity).size == 2 }
        // Delete mode shows the tip and a delete icon on each row; a click in this mode removes
        // the record instead of opening it.
        activity.tvDelete.performClick()
        assertEquals(View.VISIBLE, activity.findViewById<TextView>(R.id.tvDelTip).visibility)
        assertEquals(View.VISIBLE, row(activity, 0).findViewById<View>(R.id.ivDel).visibility)
        row(activity, 0).performClick()
        waitFor { rows(activity).size == 1 }
        // The removal reaches the repository, not just the list.
        assertEquals(listOf("长津湖"), runBlocking { HistoryRepository.loadRecent(10) }.map { it.name })
        // Back first leaves delete mode and keeps the screen open.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(!activity.isDeleteMode && !activity.isFinishing)
    }

    @Test
    fun clearRemovesAllAfterConfirming() {
        val activity = open()
        waitFor { rows(activity).size == 2 }
        activity.tvClear.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { rows(activity).isEmpty() }
        assertTrue(runBlocking { HistoryRepository.loadRecent(10) }.isEmpty())
        assertEquals(View.GONE, activity.tvClear.visibility)
    }

    @Test
    fun aNewSaveWhileOpenReloadsTheList() {
        val activity = open()
        waitFor { rows(activity).size == 2 }
        // Saved with no call on the activity: the open list must reload by itself and show the new
        // record first.
        runBlocking { saveWatchRecord("json_site", VodInfo().apply { id = "111"; name = "三体"; note = "30集" }) }
        waitFor { rows(activity).size == 3 }
        assertEquals("三体 30集", rows(activity)[0])
    }

    @Test
    fun aClickOpensTheDetailScreen() {
        val activity = open()
        waitFor { rows(activity).size == 2 }
        // Row 1 is the older record, 104 from json_site.
        row(activity, 1).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, started.component!!.className)
        assertEquals("104", started.getStringExtra("id"))
        assertEquals("json_site", started.getStringExtra("sourceKey"))
    }
}
