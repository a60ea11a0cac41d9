/*
 * Wraps the inflated note editor layout and looks up each child view by id once, at construction,
 * so callers use typed fields. inflate passes no parent, so the root LinearLayout comes back
 * unattached and no parent layout params are applied to it.
 */
package com.example.iqmemo.databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.example.iqmemo.R

/**
 * activity_note_edit 的视图绑定（无 Gradle 时手写，等同于生成的绑定类）
 */
class ActivityNoteEditBinding private constructor(val root: LinearLayout) {
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)
    val btnDelete: Button = root.findViewById(R.id.btnDelete)
    val layoutTimeInfo: LinearLayout = root.findViewById(R.id.layoutTimeInfo)
    val tvCreateTime: TextView = root.findViewById(R.id.tvCreateTime)
    val tvUpdateTime: TextView = root.findViewById(R.id.tvUpdateTime)
    val etContent: EditText = root.findViewById(R.id.etContent)
    val tvAutoSaveHint: TextView = root.findViewById(R.id.tvAutoSaveHint)

    companion object {
        // The cast requires the layout's root to be a LinearLayout.
        fun inflate(inflater: LayoutInflater) = ActivityNoteEditBinding(
            inflater.inflate(R.layout.activity_note_edit, null, false) as LinearLayout
        )
    }
}
