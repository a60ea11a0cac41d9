/*
 * Hosts the note list fragment in the window's content area and routes the options menu to it: new
 * note starts the editor, and the backup items call the fragment's backup and restore entry
 * points.
 */
package com.example.iqmemo

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.example.iqmemo.ui.note.NoteEditActivity
import com.example.iqmemo.ui.note.NoteListFragment

/**
 * 启动页：承载笔记列表，提供新建、备份与恢复入口
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Adds the fragment only on first creation, because after recreation the fragment manager
        // restores the existing one and adding again would stack a second list.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, NoteListFragment())
                .commit()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The cast assumes the content container holds the list fragment added in onCreate.
        val fragment = supportFragmentManager.findFragmentById(android.R.id.content) as NoteListFragment
        when (item.itemId) {
            R.id.action_new_note -> NoteEditActivity.start(this)
            R.id.action_create_backup -> fragment.openBackupCreator()
            R.id.action_restore_backup -> fragment.openBackupPicker()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }
}
