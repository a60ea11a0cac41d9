/*
 * Exposes the note list as a StateFlow started eagerly in the view model's scope, and forwards
 * deletion, backup export and backup import to the repository and BackupManager.
 */
package com.example.iqmemo.ui.note

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.iqmemo.data.backup.BackupManager
import com.example.iqmemo.data.database.NoteEntity
import com.example.iqmemo.data.repository.NoteRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn

class NoteViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = NoteRepository(application)

    /**
     * 数据库为空时先从自动备份恢复，之后每次变化都写一份自动备份（均在 IO 线程）
     */
    val allNotes: StateFlow<List<NoteEntity>> = flow {
        // stateIn collects the upstream once, so restoring from the automatic backup is tried at
        // most once per view model, and only when the table is empty; a load failure inserts
        // nothing.
        if (repository.getAllNotes().isEmpty()) {
            runCatching { BackupManager.loadBackup(application) }.getOrNull()?.forEach { repository.insert(it) }
        }
        emitAll(repository.allNotes)
    }.onEach { notes ->
        runCatching { BackupManager.saveBackup(application, notes) }
    }.flowOn(Dispatchers.IO).stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * @return 实际删除的行数
     */
    suspend fun deleteByIds(ids: Collection<Long>): Int = repository.deleteByIds(ids)

    suspend fun createBackup(uri: Uri) {
        // Writes the list as allNotes currently holds it; any failure is caught here, so the
        // caller gets no error.
        runCatching { BackupManager.saveBackupToUri(getApplication(), allNotes.value, uri) }
    }

    /**
     * 备份中的笔记作为新笔记加入，已有笔记保持不变
     */
    suspend fun restoreBackup(uri: Uri) {
        // Unlike the startup restore, errors from loading or inserting reach the caller; each
        // entry becomes a new row because inserts never write the entity's id.
        BackupManager.loadBackupFromUri(getApplication(), uri)?.forEach { repository.insert(it) }
    }
}
