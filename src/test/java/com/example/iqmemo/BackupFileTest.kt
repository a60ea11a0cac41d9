/*
 * Drives the backup and restore menu items of the launched main activity, answers each document
 * picker with a temporary JSON file through Robolectric shadows, and then checks the file or the
 * database.
 */
package com.example.iqmemo

import android.app.Activity
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.net.Uri
import java.io.File
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class BackupFileTest : AppTest() {

    /**
     * JUnit creates a new instance for each test method, so each test gets its own temporary file.
     */
    private val file = File.createTempFile("picked", ".json").apply { deleteOnExit() }

    /** Answers the picker that [activity] opened with [file], as the system would. */
    private fun pick(activity: MainActivity, action: String): Intent {
        // Takes the latest request started for a result, which must be the picker; this throws if
        // none was started.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(action, request.action)
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        settle()
        return request
    }

    @Test
    fun backupWithoutNotesSaysSoAndOpensNoPicker() {
        // Only a deleted-status note exists, and the screen must treat that as having no notes to
        // back up.
        store("已删除", updatedAt = 1_000, status = "deleted")
        val list = launchApp()
        shadowOf(list).clickMenuItem(R.id.action_create_backup)
        assertEquals(app.getString(R.string.backup_no_notes), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(list).nextStartedActivityForResult)
    }

    @Test
    fun backupWritesAllNotesToThePickedFile() {
        store("甲", updatedAt = 1_000)
        store("乙", updatedAt = 2_000)
        val list = launchApp()
        shadowOf(list).clickMenuItem(R.id.action_create_backup)
        val request = pick(list, Intent.ACTION_CREATE_DOCUMENT)
        // The suggested file name must carry the date and time as eight and six digits.
        assertTrue(Regex("IQMemo_backup_manual_\\d{8}_\\d{6}\\.json").matches(request.getStringExtra(Intent.EXTRA_TITLE)!!))
        waitFor("written") { file.length() > 0 }
        // Gives the write more looper rounds after the first bytes appear, before the whole file
        // is parsed.
        settle()
        val array = JSONArray(file.readText())
        assertEquals(setOf("甲", "乙"), (0 until array.length()).map { array.getJSONObject(it).getString("content") }.toSet())
    }

    @Test
    fun restoreAsksFirstThenAddsTheNormalNotesBesideExistingOnes() {
        store("现有", updatedAt = 1_000)
        file.writeText(
            """[{"content":"备份一","updatedAt":3000},{"content":"备份二","status":"normal"},""" +
                """{"content":"回收站","status":"deleted"}]"""
        )
        val list = launchApp()
        shadowOf(list).clickMenuItem(R.id.action_restore_backup)
        // No picker opens yet, because restore asks for confirmation in a dialog first.
        assertNull(shadowOf(list).nextStartedActivityForResult)
        answerDialog(BUTTON_POSITIVE)
        pick(list, Intent.ACTION_OPEN_DOCUMENT)
        // The deleted-status entry must not appear, while the entries lacking updatedAt or status
        // are still added beside the existing note.
        waitFor("restored") { shownNotes(list).toSet() == setOf("现有", "备份一", "备份二") }
    }

    @Test
    fun restoreOfANonJsonFileAddsNothing() {
        file.writeText("这不是备份")
        val list = launchApp()
        shadowOf(list).clickMenuItem(R.id.action_restore_backup)
        pick(list, Intent.ACTION_OPEN_DOCUMENT)
        assertTrue(notes().isEmpty())
        assertTrue(shownNotes(list).isEmpty())
    }
}
