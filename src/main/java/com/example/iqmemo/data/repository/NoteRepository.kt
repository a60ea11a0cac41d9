/*
 * Reads and writes notes in the notes table on the IO dispatcher, mapping cursor rows to
 * NoteEntity and entities to ContentValues. Every write goes through one helper that increments
 * the database's change counter afterwards. allNotes maps each counter value to a fresh full
 * query, so an insert, update or delete through any repository instance makes the list emit again.
 * Reads return notes by latest updatedAt, with ties broken by the higher id.
 */
package com.example.iqmemo.data.repository

import android.app.Application
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.example.iqmemo.IQMemoApplication
import com.example.iqmemo.data.database.NoteDatabase.Companion.TABLE_NOTES
import com.example.iqmemo.data.database.NoteEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * 笔记仓库：所有实例共用应用的数据库，任一实例的写入都会刷新 allNotes
 */
class NoteRepository(application: Application) {

    /**
     * The cast requires the application to be IQMemoApplication, so all repositories share its
     * single database.
     */
    private val database = (application as IQMemoApplication).database

    /**
     * 全部笔记，最近修改的在前
     */
    val allNotes: Flow<List<NoteEntity>> = database.changes.map { getAllNotes() }

    suspend fun getAllNotes(): List<NoteEntity> = query(null, null)

    suspend fun getNoteById(id: Long): NoteEntity? = query("id = ?", arrayOf(id.toString())).firstOrNull()

    suspend fun insert(note: NoteEntity): Long = write { it.insertOrThrow(TABLE_NOTES, null, values(note)) }

    suspend fun update(note: NoteEntity) {
        write { it.update(TABLE_NOTES, values(note), "id = ?", arrayOf(note.id.toString())) }
    }

    /**
     * Uses only the id, through deleteByIds, which drops duplicate ids and counts deleted rows, so
     * one id yields a count of 1 or 0.
     */
    suspend fun delete(note: NoteEntity) {
        deleteById(note.id)
    }

    /**
     * @return 是否确实删除了一行
     */
    suspend fun deleteById(id: Long): Boolean = deleteByIds(listOf(id)) == 1

    /**
     * @return 实际删除的行数
     */
    suspend fun deleteByIds(ids: Collection<Long>): Int = write { db ->
        ids.distinct().sumOf { db.delete(TABLE_NOTES, "id = ?", arrayOf(it.toString())) }
    }

    /**
     * A null selection reads every row; ordering by id after updatedAt keeps notes with equal
     * timestamps in newest-insert-first order.
     */
    private suspend fun query(selection: String?, arguments: Array<String>?) = withContext(Dispatchers.IO) {
        database.readableDatabase.query(
            TABLE_NOTES, null, selection, arguments, null, null, "updatedAt DESC, id DESC"
        ).use { cursor ->
            val notes = mutableListOf<NoteEntity>()
            while (cursor.moveToNext()) {
                // Columns are looked up by name, so a missing column throws instead of reading the
                // wrong one.
                notes += NoteEntity(
                    id = cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                    content = cursor.getString(cursor.getColumnIndexOrThrow("content")),
                    createdAt = cursor.getLong(cursor.getColumnIndexOrThrow("createdAt")),
                    updatedAt = cursor.getLong(cursor.getColumnIndexOrThrow("updatedAt")),
                    source = cursor.getString(cursor.getColumnIndexOrThrow("source")),
                    status = cursor.getString(cursor.getColumnIndexOrThrow("status")),
                    voiceDuration = cursor.getInt(cursor.getColumnIndexOrThrow("voiceDuration"))
                )
            }
            notes
        }
    }

    /**
     * The counter is incremented after the block returns, even when it affected zero rows; if the
     * block throws, there is no increment and the exception reaches the caller.
     */
    private suspend fun <T> write(block: (SQLiteDatabase) -> T): T = withContext(Dispatchers.IO) {
        block(database.writableDatabase).also { database.changes.update { it + 1 } }
    }

    /**
     * id is left out, so inserts get a generated id and updates never change it.
     */
    private fun values(note: NoteEntity) = ContentValues().apply {
        put("content", note.content)
        put("createdAt", note.createdAt)
        put("updatedAt", note.updatedAt)
        put("source", note.source)
        put("status", note.status)
        put("voiceDuration", note.voiceDuration)
    }
}
