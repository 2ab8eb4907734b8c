/*
 * Keeps watch progress in a SQLite table keyed by source key and video id, so saving the same
 * video again replaces its row instead of adding one. Every public call is a suspend function that
 * moves to the IO dispatcher and reaches the database through the db getter. That getter reopens
 * the helper whenever App.instance is a different object than the one it was opened for.
 * loadRecent reads rows back as HistoryRecord objects, newest first. delete removes one source and
 * id pair, and clear empties the table.
 */
package com.github.tvbox.osc.data

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.github.tvbox.osc.base.App
import com.github.tvbox.osc.bean.HistoryRecord
import com.github.tvbox.osc.bean.VodInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The watch history: one row per source and video id, newest first. */
object HistoryRepository {
    /**
     * The helper and the App instance it was opened with; the db getter always sets both together.
     */
    private var helper: SQLiteOpenHelper? = null
    private var owner: App? = null

    /** The database of the running app (a new app instance opens its own). */
    private val db: SQLiteDatabase
        /**
         * Synchronized so two IO threads cannot each open a helper for the same App; the check
         * compares references, so only the very same App object reuses the helper.
         */
        @Synchronized get() {
            if (owner !== App.instance) {
                owner = App.instance
                helper = openHelper()
            }
            return helper!!.writableDatabase
        }

    private fun openHelper() =
        object : SQLiteOpenHelper(App.instance, "history.db", null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                // The composite primary key is what lets CONFLICT_REPLACE in saveProgress
                // overwrite a video's row instead of duplicating it.
                db.execSQL(
                    "CREATE TABLE history (source_key TEXT NOT NULL, vod_id TEXT NOT NULL, name TEXT, pic TEXT, " +
                            "note TEXT, play_note TEXT, position INTEGER, duration INTEGER, updated INTEGER, " +
                            "PRIMARY KEY (source_key, vod_id))"
                )
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }

    suspend fun saveProgress(sourceKey: String, vodInfo: VodInfo) = withContext(Dispatchers.IO) {
        val values = ContentValues().apply {
            put("source_key", sourceKey)
            // A null id is stored as the empty string because vod_id is NOT NULL, so all id-less
            // videos of one source share a single row.
            put("vod_id", vodInfo.id ?: "")
            put("name", vodInfo.name)
            put("pic", vodInfo.pic)
            put("note", vodInfo.note)
            put("play_note", vodInfo.playNote)
            put("position", vodInfo.position)
            put("duration", vodInfo.duration)
            // This timestamp drives the order in loadRecent; because the row is replaced on every
            // save, a re-saved video moves to the top.
            put("updated", System.currentTimeMillis())
        }
        // On a clash of source_key and vod_id, SQLite deletes the old row and inserts this one, so
        // the row also gets a fresh rowid.
        db.insertWithOnConflict("history", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    suspend fun loadRecent(limit: Int): List<HistoryRecord> = withContext(Dispatchers.IO) {
        // Newest update first; rowid breaks ties between rows saved in the same millisecond, with
        // the later insert winning.
        db.query("history", null, null, null, null, null, "updated DESC, rowid DESC", limit.toString()).use { c ->
            val list = ArrayList<HistoryRecord>()
            while (c.moveToNext()) {
                list.add(HistoryRecord().apply {
                    sourceKey = c.getString(c.getColumnIndexOrThrow("source_key"))
                    id = c.getString(c.getColumnIndexOrThrow("vod_id"))
                    name = c.getString(c.getColumnIndexOrThrow("name"))
                    pic = c.getString(c.getColumnIndexOrThrow("pic"))
                    note = c.getString(c.getColumnIndexOrThrow("note"))
                    playNote = c.getString(c.getColumnIndexOrThrow("play_note"))
                    position = c.getLong(c.getColumnIndexOrThrow("position"))
                    duration = c.getLong(c.getColumnIndexOrThrow("duration"))
                })
            }
            list
        }
    }

    suspend fun delete(sourceKey: String?, id: String?) = withContext(Dispatchers.IO) {
        // Null keys become empty strings, matching how saveProgress stores a null id, so a record
        // read back with an empty id can still be deleted.
        db.delete("history", "source_key = ? AND vod_id = ?", arrayOf(sourceKey ?: "", id ?: ""))
    }

    suspend fun clear() = withContext(Dispatchers.IO) {
        db.delete("history", null, null)
    }
}
