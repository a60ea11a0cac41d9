/*
 * Launches the app with and without stored notes, checking that the list shows the newer updatedAt
 * first and that the empty view appears only when there are no notes.
 */
package com.example.iqmemo

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test

class NoteListTest : AppTest() {

    @Test
    fun launcherShowsNotesNewestChangeFirst() {
        store("旧笔记", updatedAt = 1_000)
        store("新笔记", updatedAt = 2_000)
        val activity = launchApp()
        assertEquals(listOf("新笔记", "旧笔记"), shownNotes(activity))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layoutEmpty).visibility)
    }

    @Test
    fun launcherShowsEmptyViewWithoutNotes() {
        val activity = launchApp()
        waitFor("empty view") { activity.findViewById<View>(R.id.layoutEmpty).visibility == View.VISIBLE }
    }
}
