/*
 * Exercises NoteEditActivity through Robolectric: opening new and existing notes, the autosave
 * tick, saving or deleting on pause, and the delete button's confirmation. Results are checked in
 * the database and on the list screen.
 */
package com.example.iqmemo

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.example.iqmemo.ui.note.NoteEditActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

class NoteEditTest : AppTest() {

    /** Opens the editor that the list screen or its menu just started. */
    private fun editorStartedBy(activity: MainActivity): ActivityController<NoteEditActivity> {
        // Takes the intent the list activity just started, builds the editor from it and runs the
        // editor up to resumed, then lets background work settle.
        val intent = shadowOf(activity).nextStartedActivity
        return Robolectric.buildActivity(NoteEditActivity::class.java, intent).setup().also { settle() }
    }

    private fun editorFor(id: Long): ActivityController<NoteEditActivity> {
        val list = launchApp()
        NoteEditActivity.start(list, id)
        return editorStartedBy(list)
    }

    private fun waitUntilLoaded(editor: ActivityController<NoteEditActivity>) =
        waitFor("loaded") { editor.get().findViewById<EditText>(R.id.etContent).text.isNotEmpty() }

    private fun NoteEditActivity.type(text: String) = findViewById<EditText>(R.id.etContent).setText(text)

    /**
     * Advances the main looper's clock by five seconds and runs the tasks due in that time; these
     * tests rely on this to trigger autosave.
     */
    private fun autoSaveTick() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))

    @Test
    fun newNoteIsAutoSavedOnceThenUpdatedAndShowsInTheList() {
        val list = launchApp()
        shadowOf(list).clickMenuItem(R.id.action_new_note)
        val editor = editorStartedBy(list)
        editor.get().type("买牛奶")
        autoSaveTick()
        // After the first tick there is exactly one row with the typed text, because the first
        // autosave inserts.
        waitFor("inserted") { notes().map { it.content } == listOf("买牛奶") }
        waitFor("hint") { editor.get().findViewById<View>(R.id.tvAutoSaveHint).visibility == View.VISIBLE }

        editor.get().type("买牛奶和面包")
        autoSaveTick()
        // There is still one row after the second tick, so later autosaves update the inserted
        // note instead of inserting again.
        waitFor("updated, not inserted again") { notes().map { it.content } == listOf("买牛奶和面包") }

        // Back must finish the editor; after it is destroyed, the list screen must show the latest
        // text.
        editor.get().onBackPressedDispatcher.onBackPressed()
        assertTrue(editor.get().isFinishing)
        editor.pause().stop().destroy()
        waitFor("shown in the list") { shownNotes(list) == listOf("买牛奶和面包") }
    }

    @Test
    fun blankNewNoteIsNotSaved() {
        // Id -1 opens the editor for a new note. Text of only spaces must not be inserted, on
        // autosave or on destroy.
        val editor = editorFor(-1)
        editor.get().type("   ")
        autoSaveTick()
        editor.pause().stop().destroy()
        settle()
        assertTrue(notes().isEmpty())
    }

    @Test
    fun tappedNoteOpensWithItsTimesAndOnlyChangedTextIsWritten() {
        val id = store("原来的内容", updatedAt = 1_000)
        val list = launchApp()
        // Tapping the first row must open the editor for that note.
        list.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView).getChildAt(0).performClick()
        val editor = editorStartedBy(list)
        val activity = editor.get()
        waitFor("loaded") { activity.findViewById<EditText>(R.id.etContent).text.toString() == "原来的内容" }
        assertTrue(activity.findViewById<TextView>(R.id.tvCreateTime).text.startsWith("创建时间："))
        assertTrue(activity.findViewById<TextView>(R.id.tvUpdateTime).text.startsWith("最后修改："))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btnDelete).visibility)

        // Pausing with unchanged text must write nothing, so updatedAt stays 1 000.
        editor.pause()
        settle()
        assertEquals(1_000L, notes().single().updatedAt)

        editor.resume()
        activity.type("改过的内容")
        // Pausing after an edit must write the same row with a newer updatedAt.
        editor.pause()
        waitFor("written") { notes().single().content == "改过的内容" }
        assertEquals(id, notes().single().id)
        assertTrue(notes().single().updatedAt > 1_000L)
    }

    @Test
    fun leavingBeforeTheNoteHasLoadedKeepsIt() {
        val id = store("还没加载", updatedAt = 1_000)
        val list = launchApp()
        NoteEditActivity.start(list, id)
        val db = app.database.writableDatabase
        db.beginTransaction() // holds the connection, so the editor's load waits
        val editor = editorStartedBy(list)
        // The pause comes while the load is still blocked. The note must survive afterwards, so an
        // empty field before loading must not count as cleared text.
        editor.pause()
        db.endTransaction()
        waitUntilLoaded(editor)
        settle()
        assertEquals(listOf(id), notes().map { it.id })
    }

    @Test
    fun deleteButtonAsksAndDeletesOnConfirm() {
        val id = store("要删除的", updatedAt = 1_000)
        val editor = editorFor(id)
        editor.get().findViewById<View>(R.id.btnDelete).performClick()
        // Cancelling must leave the note.
        answerDialog(BUTTON_NEGATIVE)
        assertEquals(1, notes().size)

        editor.get().findViewById<View>(R.id.btnDelete).performClick()
        answerDialog(BUTTON_POSITIVE)
        // Confirming must delete the row and finish the editor.
        waitFor("deleted and closed") { notes().isEmpty() && editor.get().isFinishing }
    }

    @Test
    fun failedDeleteShowsErrorAndKeepsTheScreen() {
        val id = store("别处已删除", updatedAt = 1_000)
        val editor = editorFor(id)
        waitUntilLoaded(editor)
        // Removes the row outside the editor, so the editor's delete affects zero rows.
        kotlinx.coroutines.runBlocking { com.example.iqmemo.data.repository.NoteRepository(app).deleteById(id) }
        editor.get().findViewById<View>(R.id.btnDelete).performClick()
        answerDialog(BUTTON_POSITIVE)
        waitFor("toast") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.delete_failed) }
        // On that failure the editor must stay open after showing delete_failed.
        assertFalse(editor.get().isFinishing)
    }

    @Test
    fun clearingTheTextDeletesOnLeavingButNotOnAutoSave() {
        val id = store("清空我", updatedAt = 1_000)
        val editor = editorFor(id)
        waitUntilLoaded(editor)
        editor.get().type("")
        // An autosave with empty text must keep the row; only the pause deletes it.
        autoSaveTick()
        settle()
        assertEquals(1, notes().size)
        editor.pause()
        waitFor("deleted") { notes().isEmpty() }
    }
}
