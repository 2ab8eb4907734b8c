/*
 * Checks a new or edited Alist web drive for conflicts, then updates or inserts it and dismisses
 * on success. After each background step the dialog is checked again, and failure exits reset
 * saving.
 */
package com.github.tvbox.osc.ui.dialog

import android.widget.Toast

import androidx.base.aa1
import androidx.base.i30
import androidx.base.jf2
import androidx.base.m02
import androidx.base.nf2
import androidx.base.vd0

import com.github.tvbox.osc.data.ProgressDao
import com.github.tvbox.osc.util.AlistConfigUtil
import com.google.gson.JsonObject

internal suspend fun AlistDriveDialog.trySave(
    name: String,
    url: String,
    excludeId: Int?,
    editing: jf2?,
    config: JsonObject,
) {
    // A non-null result is treated as a message shown in a toast, with the buttons re-enabled for
    // a retry.
    val err = aa1.C(i30) {
        AlistConfigUtil.checkConflict(name, url, nf2.ALISTWEB, excludeId)
    }
    // 异步校验期间对话框可能已被关闭；不再操作已非 showing 的 Dialog
    if (!isShowing) { saving = false; return }
    if (err != null) {
        saving = false; setButtonsEnabled(true)
        Toast.makeText(context, err, Toast.LENGTH_SHORT).show()
        return
    }
    val ok = aa1.C(i30) {
        // Any exception while updating or adding becomes false, so it ends at the retry toast
        // instead of propagating.
        runCatching {
            if (editing != null) {
                editing.name = name
                editing.configJson = config.toString()
                ProgressDao.updateDrive(editing)
            } else {
                ProgressDao.addDrive(name, nf2.ALISTWEB, config)
            }
        }.getOrDefault(false)
    }
    if (!isShowing) { saving = false; return }
    if (ok) {
        vd0.b().f(m02(10, 6, null))
        dismiss()
    } else {
        saving = false; setButtonsEnabled(true)
        Toast.makeText(context, "保存失败，请重试", Toast.LENGTH_SHORT).show()
    }
}
