/*
 * Checks multi-selection on the list screen with three notes stored so the rows appear as 一, 二, 三.
 * A long press enters the mode, taps add to it, and select all and cancel work. Deleting the
 * selection removes exactly those notes; on a shortfall the screen keeps the mode and shows
 * delete_failed.
 */
package com.example.iqmemo

import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.iqmemo.data.repository.NoteRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class NoteSelectionTest : AppTest() {

    private lateinit var list: MainActivity

    private fun item(position: Int) = list.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(position)

    private fun click(id: Int) {
        list.findViewById<View>(id).performClick()
        settle()
    }

    private fun bar() = list.findViewById<View>(R.id.layoutSelectionBar).visibility

    /**
     * The count text as rendered, for example 已选 2 项 after two notes are selected.
     */
    private fun count() = list.findViewById<TextView>(R.id.tvSelectionCount).text.toString()

    private fun launchWithThreeNotes() {
        store("一", updatedAt = 3_000)
        store("二", updatedAt = 2_000)
        store("三", updatedAt = 1_000)
        list = launchApp()
    }

    @Test
    fun longPressTapAndDeleteRemoveExactlyTheSelectedNotes() {
        launchWithThreeNotes()
        item(0).performLongClick()
        settle()
        assertEquals(View.VISIBLE, bar())
        assertEquals("已选 1 项", count())
        item(1).performClick()
        settle()
        assertEquals("已选 2 项", count())

        click(R.id.btnDeleteSelected)
        answerDialog(BUTTON_POSITIVE)
        // Rows 0 and 1 (一 and 二) were selected, which leaves only 三.
        waitFor("deleted") { shownNotes(list) == listOf("三") }
        assertEquals(listOf("三"), notes().map { it.content })
        assertEquals(View.GONE, bar())
    }

    @Test
    fun selectAllThenCancelLeavesTheModeAndKeepsNotes() {
        launchWithThreeNotes()
        // A long press on the last row, after which select all adds the other two.
        item(2).performLongClick()
        settle()
        click(R.id.btnSelectAll)
        assertEquals("已选 3 项", count())
        click(R.id.btnCancelSelection)
        assertEquals(View.GONE, bar())
        assertEquals(3, notes().size)
    }

    @Test
    fun shortfallShowsErrorAndKeepsTheMode() {
        launchWithThreeNotes()
        item(0).performLongClick()
        settle()
        // Deletes the selected note first, so deleting the selection removes fewer rows than were
        // selected.
        runBlocking { NoteRepository(app).deleteById(notes().first().id) }
        click(R.id.btnDeleteSelected)
        answerDialog(BUTTON_POSITIVE)
        waitFor("toast") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.delete_failed) }
        // The selection bar must stay visible after the failure.
        assertEquals(View.VISIBLE, bar())
    }
}
