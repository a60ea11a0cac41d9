/*
 * Opens the app's SQLite file at schema version 1, creating the single notes table on first open,
 * and exposes a change counter that the repository increments after writes so that note lists
 * query again.
 */
package com.example.iqmemo.data.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * 笔记数据库（Android 自带 SQLite），每个应用进程一个实例
 */
class NoteDatabase(context: Context) : SQLiteOpenHelper(context, "iqmemo.db", null, 1) {

    /**
     * 每次写入后加一，列表据此重新查询
     */
    val changes = MutableStateFlow(0L)

    override fun onCreate(db: SQLiteDatabase) {
        // These column names must match the strings the repository reads and writes.
        db.execSQL(
            "CREATE TABLE $TABLE_NOTES (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "content TEXT NOT NULL, " +
                "createdAt INTEGER NOT NULL, " +
                "updatedAt INTEGER NOT NULL, " +
                "source TEXT NOT NULL, " +
                "status TEXT NOT NULL, " +
                "voiceDuration INTEGER NOT NULL)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    companion object {
        const val TABLE_NOTES = "notes"
    }
}
