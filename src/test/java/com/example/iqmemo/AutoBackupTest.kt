/*
 * Checks the automatic backup through MediaStore files in a shared Documents/IQMemo/ folder. Each
 * database change should rewrite a backup named with the generation value from the iqmemo_backup
 * preferences and keep the former content in a .previous copy. Launching with an empty database
 * should load notes from a plain IQMemo_backup.json.
 */
package com.example.iqmemo

import android.content.ContentValues
import android.content.Context
import android.provider.MediaStore
import android.provider.MediaStore.Files.FileColumns
import com.example.iqmemo.data.repository.NoteRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class AutoBackupTest : AppTest() {

    private val files = MediaStore.Files.getContentUri("external")

    /**
     * Finds a file by display name alone, returns null when none exists, and otherwise reads its
     * whole content as text.
     */
    private fun readBackup(name: String): String? =
        app.contentResolver.query(files, arrayOf(FileColumns._ID), "${FileColumns.DISPLAY_NAME}=?", arrayOf(name), null)
            ?.use { if (it.moveToFirst()) it.getLong(0) else null }
            ?.let { id -> app.contentResolver.openInputStream(android.net.Uri.withAppendedPath(files, "$id"))!!.use { String(it.readBytes()) } }

    private fun writeBackup(name: String, json: String) {
        val values = ContentValues().apply {
            put(FileColumns.DISPLAY_NAME, name)
            put(FileColumns.RELATIVE_PATH, "Documents/IQMemo/")
        }
        val uri = app.contentResolver.insert(files, values)!!
        app.contentResolver.openOutputStream(uri, "wt")!!.use { it.write(json.toByteArray()) }
    }

    @Test
    fun everyChangeIsBackedUpKeepingTheFormerCopy() {
        launchApp()
        val id = store("第一版", updatedAt = 1_000)
        // Evaluated at every poll, so the file looked for is named with the current generation
        // value.
        val generation = { app.getSharedPreferences("iqmemo_backup", Context.MODE_PRIVATE).getString("generation", null) }
        waitFor("backup") { readBackup("IQMemo_backup_${generation()}.json")?.contains("第一版") == true }

        runBlocking { NoteRepository(app).update(notes().single().copy(content = "第二版")) }
        waitFor("rotated") { readBackup("IQMemo_backup_${generation()}.json")?.contains("第二版") == true }
        // The update keeps the row id, so the same note changed rather than a new one being added.
        assertEquals(id, notes().single().id)
        assertEquals(true, readBackup("IQMemo_backup_${generation()}.previous.json")?.contains("第一版"))
    }

    @Test
    fun emptyStartRestoresTheAutomaticBackup() {
        writeBackup("IQMemo_backup.json", """[{"content":"备份甲","updatedAt":2000},{"content":"备份乙","updatedAt":1000}]""")
        val list = launchApp()
        waitFor("restored") { shownNotes(list) == listOf("备份甲", "备份乙") }
    }
}
