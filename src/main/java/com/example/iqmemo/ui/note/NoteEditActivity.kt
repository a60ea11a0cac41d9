/*
 * Edits one note's text: the first non-blank save inserts a row, later saves update it, and
 * clearing an existing note's text deletes it when the screen pauses. A timer loop saves non-blank
 * text every five seconds while the screen is started, and onPause saves once more. Every write
 * goes through queueSave, which runs on the application scope, takes saveMutex and drops any
 * request that a newer generation number has overtaken. Confirming delete bumps the generation and
 * takes the same mutex, so saves queued earlier are dropped and an insert already in progress
 * stores its id before the delete reads it.
 */
package com.example.iqmemo.ui.note

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.iqmemo.IQMemoApplication
import com.example.iqmemo.R
import com.example.iqmemo.data.database.NoteEntity
import com.example.iqmemo.data.repository.NoteRepository
import com.example.iqmemo.databinding.ActivityNoteEditBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 笔记编辑Activity
 * 用于创建新笔记或编辑已有笔记
 */
class NoteEditActivity : AppCompatActivity() {

    private lateinit var binding: ActivityNoteEditBinding

    /**
     * Used only from the load coroutine on lifecycleScope, which runs on the main thread, so the
     * format instance is never shared across threads.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())

    // 自动保存的协程Job
    private var autoSaveJob: Job? = null

    // 笔记ID，新建时为-1
    private var noteId: Long = -1L

    // 原始笔记（编辑时）
    private var originalNote: NoteEntity? = null
    /**
     * Each queueSave and each delete confirmation increments this. A queued save writes only if
     * its captured value still matches once it holds the lock. Example: auto-save takes 2, then
     * onPause takes 3; when save 2 gets the lock it sees 3 and returns without writing.
     */
    @Volatile
    private var saveGeneration: Long = 0L
    /**
     * Set while a confirmed delete runs so onPause queues no save that could recreate the note; it
     * is cleared again only if the delete fails.
     */
    @Volatile
    private var explicitDeleteInProgress = false

    /**
     * Shared by queueSave and the delete path so database writes and changes to noteId and
     * originalNote never interleave.
     */
    val saveMutex = Mutex()

    companion object {
        private const val EXTRA_NOTE_ID = "note_id"

        /**
         * 启动编辑页面
         * @param context 上下文
         * @param noteId 笔记ID，-1表示新建
         */
        fun start(context: Context, noteId: Long = -1) {
            val intent = Intent(context, NoteEditActivity::class.java)
            intent.putExtra(EXTRA_NOTE_ID, noteId)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityNoteEditBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // 获取传入的笔记ID
        noteId = intent.getLongExtra(EXTRA_NOTE_ID, -1L)

        // 设置工具栏
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        binding.toolbar.setNavigationOnClickListener {
            finish()
        }
        // Back and toolbar navigation only finish; the onPause save then stores the current text.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                finish()
            }
        })

        // 如果是编辑已有笔记，加载内容
        if (noteId != -1L) {
            // The load runs asynchronously; until it sets originalNote, onPause skips saving so a
            // half-loaded note is not cleared.
            loadExistingNote()
            binding.btnDelete.visibility = View.VISIBLE
        }

        // 删除按钮点击事件
        binding.btnDelete.setOnClickListener {
            confirmDelete()
        }
    }

    /**
     * Starting here and cancelling in onStop keeps the timer alive only while the screen is
     * visible.
     */
    override fun onStart() {
        super.onStart()
        startAutoSave()
    }

    override fun onStop() {
        autoSaveJob?.cancel()
        autoSaveJob = null
        super.onStop()
    }

    /**
     * 加载已有笔记内容
     */
    private fun loadExistingNote() {
        lifecycleScope.launch {
            val repository = NoteRepository(application)
            // If no row matches, originalNote stays null, so onPause skips saving and queueSave
            // finds no note to update; nothing is written for this id.
            val note = repository.getNoteById(noteId) ?: return@launch

            originalNote = note

            // 填充内容
            binding.etContent.setText(note.content)

            // 显示时间信息
            binding.layoutTimeInfo.visibility = View.VISIBLE
            binding.tvCreateTime.text = "创建时间：${dateFormat.format(Date(note.createdAt))}"
            binding.tvUpdateTime.text = "最后修改：${dateFormat.format(Date(note.updatedAt))}"
        }
    }

    /**
     * 开始自动保存协程
     * 每5秒执行一次自动保存
     */
    fun startAutoSave() {
        // Repeat calls, such as after a failed delete, do not start a second loop.
        if (autoSaveJob?.isActive == true) {
            return
        }
        autoSaveJob = lifecycleScope.launch {
            while (isActive) {
                // The delay comes first, so the first auto-save happens five seconds after start.
                delay(5000) // 延迟5秒
                performAutoSave()
            }
        }
    }

    /**
     * onPause时立即保存
     */
    override fun onPause() {
        super.onPause()
        if (explicitDeleteInProgress) return
        // An existing note whose load has not yet filled the text field must not be saved as blank.
        if (noteId != -1L && originalNote == null) return
        // Trimming turns whitespace-only text into blank, which deletes an existing note below.
        val content = binding.etContent.text?.toString()?.trim() ?: ""
        queueSave(content = content, deleteWhenBlank = true)
    }

    /**
     * Activity销毁时清理
     */
    override fun onDestroy() {
        super.onDestroy()
        autoSaveJob?.cancel()
    }

    /**
     * 执行自动保存操作
     */
    private fun performAutoSave() {
        val content = binding.etContent.text?.toString()?.trim() ?: ""

        // 内容为空时不保存
        if (content.isBlank()) return
        queueSave(content = content, deleteWhenBlank = false)
    }

    /**
     * 在应用级协程中串行保存；只有最新一次请求会真正写入
     */
    private fun queueSave(content: String, deleteWhenBlank: Boolean) {
        val expectedGeneration = ++saveGeneration
        (application as IQMemoApplication).appScope.launch {
            // The application scope lets the save finish after this activity is finished or
            // destroyed.
            saveMutex.withLock {
                if (expectedGeneration != saveGeneration) return@launch

                val repository = NoteRepository(application)
                if (content.isBlank()) {
                    // A blank new note has no row, so nothing happens; resetting noteId makes
                    // later text insert a fresh row.
                    if (deleteWhenBlank && noteId != -1L) {
                        (originalNote ?: repository.getNoteById(noteId))?.let { repository.delete(it) }
                        originalNote = null
                        noteId = -1L
                    }
                    return@launch
                }

                if (noteId == -1L) {
                    // Keeping the returned id makes every later save an update of this row.
                    noteId = repository.insert(
                        NoteEntity(content = content, source = "manual", status = "normal")
                    )
                    originalNote = repository.getNoteById(noteId)
                    showAutoSaved()
                    return@launch
                }

                val note = originalNote ?: repository.getNoteById(noteId)
                if (note == null) return@launch
                // Unchanged text writes nothing and shows no hint, e.g. a pause right after an
                // auto-save of the same text.
                if (content == note.content) return@launch
                // copy keeps every other field of the stored note and forces status back to
                // "normal".
                val updatedNote = note.copy(
                    content = content,
                    updatedAt = System.currentTimeMillis(),
                    status = "normal"
                )
                repository.update(updatedNote)
                originalNote = updatedNote
                showAutoSaved()
            }
        }
    }

    /**
     * 显示已自动保存提示
     */
    private fun showAutoSaved() {
        runOnUiThread {
            // The save may finish after the activity is gone, when the views must not be touched.
            if (isFinishing || isDestroyed) return@runOnUiThread
            binding.tvAutoSaveHint.visibility = View.VISIBLE
            binding.tvAutoSaveHint.postDelayed({
                binding.tvAutoSaveHint.visibility = View.INVISIBLE
            }, 1500)
        }
    }

    /**
     * 确认删除对话框
     */
    private fun confirmDelete() {
        AlertDialog.Builder(this)
            .setTitle(R.string.delete_confirm_title)
            .setMessage(R.string.delete_confirm_message)
            .setPositiveButton(R.string.delete) { _, _ ->
                if (explicitDeleteInProgress) return@setPositiveButton
                // The flag stops onPause from saving, the cancel stops the timer, and bumping the
                // generation makes any save still waiting for the lock return unwritten.
                explicitDeleteInProgress = true
                autoSaveJob?.cancel()
                saveGeneration++
                (application as IQMemoApplication).appScope.launch {
                    // Any exception from locking or deleting counts as a failed delete.
                    val deleted = runCatching {
                        saveMutex.withLock {
                            // Read inside the lock, so a save that was inserting has stored its id.
                            val targetNoteId = noteId
                            // A note that was never inserted has nothing to delete and counts as
                            // success.
                            if (targetNoteId == -1L) {
                                true
                            } else {
                                NoteRepository(application).deleteById(targetNoteId)
                            }
                        }
                    }.getOrDefault(false)

                    // The flag stays set, so the pause triggered by finish saves nothing.
                    if (deleted) {
                        originalNote = null
                        noteId = -1L
                        runOnUiThread {
                            finish()
                        }
                    } else {
                        // On failure editing resumes: pause saves are allowed again and the timer
                        // restarts on the main thread.
                        explicitDeleteInProgress = false
                        runOnUiThread {
                            startAutoSave()
                            Toast.makeText(this@NoteEditActivity, R.string.delete_failed, Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

}
