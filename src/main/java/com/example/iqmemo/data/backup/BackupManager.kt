/*
 * Turns notes into indented JSON and stores them either in the shared Documents/IQMemo folder
 * through MediaStore or in a Uri the user picked, then reads them back. Every public suspend
 * function takes the single writeMutex and then moves to Dispatchers.IO, so saves and loads
 * through this object never overlap. A MediaStore save writes a hidden pending row and checks it
 * byte for byte. It then moves the existing current file to the previous name and renames the
 * pending row to current. Loading tries current, then previous, then the legacy fixed name, and
 * returns the first that parses.
 */
package com.example.iqmemo.data.backup

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import com.example.iqmemo.data.database.NoteEntity
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

object BackupManager {

    /**
     * The three display names built from one generation stamp: the committed file, the prior copy
     * kept for fallback, and the row still being written.
     */
    private data class BackupNames(
        val current: String,
        val previous: String,
        val pending: String
    )

    private const val LEGACY_BACKUP_FILE_NAME = "IQMemo_backup.json"
    private const val BACKUP_PREFERENCES = "iqmemo_backup"
    private const val BACKUP_GENERATION_KEY = "generation"
    private const val BACKUP_RELATIVE_PATH = "Documents/IQMemo"
    private val writeMutex = Mutex()
    /**
     * Kept only in memory and touched only under writeMutex, so the first save after a process
     * start always writes, even when nothing has changed.
     */
    private var lastSuccessfulHash: String? = null

    suspend fun saveBackup(context: Context, notes: List<NoteEntity>) = writeMutex.withLock {
        withContext(Dispatchers.IO) {
            val data = encode(notes)
            val hash = sha256(data)
            // Skips the write when the bytes match the last committed save; the hash is stored
            // only after saveViaMediaStore returns, so a failed save is tried again next time.
            if (hash == lastSuccessfulHash) return@withContext
            saveViaMediaStore(context, data)
            lastSuccessfulHash = hash
        }
    }

    /**
     * Keeps the list order; id is written, but parseBackup never reads it back.
     */
    private fun encode(notes: List<NoteEntity>): ByteArray {
        val array = JSONArray()
        notes.forEach { note ->
            array.put(JSONObject().apply {
                put("id", note.id)
                put("content", note.content)
                put("createdAt", note.createdAt)
                put("updatedAt", note.updatedAt)
                put("source", note.source)
                put("status", note.status)
                put("voiceDuration", note.voiceDuration)
            })
        }
        return array.toString(2).toByteArray(StandardCharsets.UTF_8)
    }

    private fun saveViaMediaStore(context: Context, data: ByteArray) {
        val contentResolver = context.contentResolver
        val names = backupNames(context)

        // 清理残留的未提交临时文件
        deleteByName(context, names.pending)

        val values = ContentValues().apply {
            put(MediaStore.Files.FileColumns.DISPLAY_NAME, names.pending)
            put(MediaStore.Files.FileColumns.MIME_TYPE, "application/json")
            // The trailing slash must match the value findByName queries, or the rows are never
            // found again.
            put(MediaStore.Files.FileColumns.RELATIVE_PATH, "$BACKUP_RELATIVE_PATH/")
            // IS_PENDING 1 hides the row from other apps until rename clears it.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val collection = MediaStore.Files.getContentUri("external")
        val pendingUri = contentResolver.insert(collection, values)
            ?: throw IOException("无法创建临时备份文件")

        var previousCreated = false
        try {
            // Mode "wt" truncates, so a reused row never keeps stale trailing bytes.
            contentResolver.openOutputStream(pendingUri, "wt")?.use { output ->
                output.write(data)
                output.flush()
                // fd.sync is only reachable when the resolver hands back a FileOutputStream; other
                // streams rely on flush alone.
                if (output is FileOutputStream) output.fd.sync()
            } ?: throw IOException("无法打开临时备份文件")

            // 提交前先回读校验内容
            verifyBytes(context, pendingUri, data)

            val current = findByName(context, names.current)
            if (current != null) {
                // The old previous row is removed first, so renaming current does not leave two
                // rows with the previous name.
                deleteByName(context, names.previous)
                rename(context, current, names.previous, pending = false)
                previousCreated = true
            }

            // 第一份备份没有旧文件可滚动，但仍必须提交这个初始版本。
            rename(context, pendingUri, names.current, pending = false)
            // pendingUri still addresses the same row, now named current, so this checks the
            // committed file.
            verifyBytes(context, pendingUri, data)
        } catch (writeFailure: Exception) {
            // Removes the row behind pendingUri. The previous file is renamed back only when this
            // run created it and no current file is left.
            contentResolver.delete(pendingUri, null, null)
            if (previousCreated && findByName(context, names.current) == null) {
                findByName(context, names.previous)?.let { previous ->
                    runCatching { rename(context, previous, names.current, pending = false) }
                }
            }
            // Rethrows the original failure, so the caller still sees the error after cleanup.
            throw writeFailure
        }

    }

    suspend fun loadBackup(context: Context): List<NoteEntity>? = writeMutex.withLock {
        withContext(Dispatchers.IO) {
            val names = backupNames(context)
            // A missing file or one that does not parse yields null and falls through to the next
            // name.
            parseBackup(readByName(context, names.current))
                ?: parseBackup(readByName(context, names.previous))
                ?: parseBackup(readByName(context, LEGACY_BACKUP_FILE_NAME))
        }
    }

    suspend fun loadBackupFromUri(context: Context, uri: Uri): List<NoteEntity>? =
        writeMutex.withLock {
            withContext(Dispatchers.IO) {
                // Any open or read failure becomes null, so a bad Uri gives a null result instead
                // of an exception.
                val rawText = runCatching {
                    context.contentResolver.openInputStream(uri)?.use { input ->
                        input.readBytes().toString(StandardCharsets.UTF_8)
                    }
                }.getOrNull()
                parseBackup(rawText)
            }
        }

    suspend fun saveBackupToUri(context: Context, notes: List<NoteEntity>, uri: Uri) =
        writeMutex.withLock {
            withContext(Dispatchers.IO) {
                val data = encode(notes)
                context.contentResolver.openOutputStream(uri, "wt")
                    ?.use { output ->
                        output.write(data)
                        output.flush()
                        if (output is FileOutputStream) output.fd.sync()
                    }
                    ?: throw IOException("无法打开用户选择的备份文件")
                // Leaves lastSuccessfulHash and the generation stamp untouched, so an export has
                // no effect on the MediaStore skip check.
                verifyBytes(context, uri, data)
            }
        }

    private fun parseBackup(jsonText: String?): List<NoteEntity>? {
        if (jsonText == null) return null
        return try {
            val array = JSONArray(jsonText)
            val result = mutableListOf<NoteEntity>()
            // One malformed element makes the whole parse return null. For example,
            // [{"content":"a"},{"content":"b","status":"x"}] gives one note with source "manual",
            // status "normal" and voiceDuration 0.
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                val note = NoteEntity(
                    content = obj.optString("content"),
                    createdAt = obj.optLong("createdAt", System.currentTimeMillis()),
                    updatedAt = obj.optLong("updatedAt", System.currentTimeMillis()),
                    source = obj.optString("source", "manual"),
                    status = obj.optString("status", "normal"),
                    voiceDuration = obj.optInt("voiceDuration", 0)
                )
                // Entries whose status is anything but "normal" are dropped. An entry with no
                // status defaults to "normal" and is kept.
                if (note.status == "normal") result.add(note)
            }
            result
        } catch (_: Exception) {
            null
        }
    }

    private fun verifyBytes(context: Context, uri: Uri, expected: ByteArray) {
        val actual = context.contentResolver.openInputStream(uri)
            ?.use { it.readBytes() }
            ?: throw IOException("无法读取写入后的备份文件")
        if (!actual.contentEquals(expected)) {
            throw IOException("备份写后校验失败")
        }
        JSONArray(actual.toString(StandardCharsets.UTF_8))
    }

    private fun readByName(context: Context, name: String): String? {
        val uri = findByName(context, name) ?: return null
        return context.contentResolver.openInputStream(uri)
            ?.use { input -> input.readBytes().toString(StandardCharsets.UTF_8) }
    }

    /**
     * If several rows share the path and name, the most recently modified one wins; the Uri is
     * rebuilt from its _ID.
     */
    private fun findByName(context: Context, name: String): Uri? {
        val contentResolver = context.contentResolver
        val collection = MediaStore.Files.getContentUri("external")
        val projection = arrayOf(MediaStore.Files.FileColumns._ID)
        val selection = "${MediaStore.Files.FileColumns.RELATIVE_PATH}=? " +
                "AND ${MediaStore.Files.FileColumns.DISPLAY_NAME}=?"
        val arguments = arrayOf("$BACKUP_RELATIVE_PATH/", name)
        contentResolver.query(
            collection,
            projection,
            selection,
            arguments,
            "${MediaStore.Files.FileColumns.DATE_MODIFIED} DESC"
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                val id = cursor.getLong(0)
                return Uri.withAppendedPath(collection, id.toString())
            }
        }
        return null
    }

    private fun deleteByName(context: Context, name: String) {
        // The row is deleted through its own uri, as rename addresses rows; a missing one is skipped.
        findByName(context, name)?.let { context.contentResolver.delete(it, null, null) }
    }

    /**
     * Setting IS_PENDING here publishes the row in the same update as the rename; anything but
     * exactly one updated row is treated as a failure.
     */
    private fun rename(context: Context, uri: Uri, name: String, pending: Boolean) {
        val values = ContentValues().apply {
            put(MediaStore.Files.FileColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.IS_PENDING, if (pending) 1 else 0)
        }
        val updated = context.contentResolver.update(uri, values, null, null)
        if (updated != 1) throw IOException("无法完成备份文件替换")
    }

    private fun sha256(data: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(data)
        // Gives 64 lowercase hex characters, two per digest byte.
        return digest.joinToString("") { "%02x".format(it) }
    }

    private fun backupNames(context: Context): BackupNames {
        val preferences = context.getSharedPreferences(BACKUP_PREFERENCES, Context.MODE_PRIVATE)
        // The stamp is made on the first call and saved with a synchronous commit(), so later runs
        // reuse the same file names. Locale.US keeps the digits ASCII.
        val generation = preferences.getString(BACKUP_GENERATION_KEY, null) ?: run {
            val generated = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date())
            preferences.edit().putString(BACKUP_GENERATION_KEY, generated).commit()
            generated
        }
        return BackupNames(
            current = "IQMemo_backup_$generation.json",
            previous = "IQMemo_backup_$generation.previous.json",
            pending = "IQMemo_backup_$generation.pending.json"
        )
    }
}
