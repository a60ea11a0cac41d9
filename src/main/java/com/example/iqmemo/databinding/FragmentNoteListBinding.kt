/*
 * Wraps the inflated note list layout, finding each selection-bar control, the RecyclerView and
 * the empty-state text by id once, when constructed. inflate forwards parent and attachToParent
 * unchanged to LayoutInflater.
 */
package com.example.iqmemo.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.iqmemo.R

/**
 * fragment_note_list 的视图绑定（无 Gradle 时手写，等同于生成的绑定类）
 */
class FragmentNoteListBinding private constructor(val root: LinearLayout) {
    val layoutSelectionBar: LinearLayout = root.findViewById(R.id.layoutSelectionBar)
    val tvSelectionCount: TextView = root.findViewById(R.id.tvSelectionCount)
    val btnSelectAll: Button = root.findViewById(R.id.btnSelectAll)
    val btnCancelSelection: Button = root.findViewById(R.id.btnCancelSelection)
    val btnDeleteSelected: Button = root.findViewById(R.id.btnDeleteSelected)
    val recyclerView: RecyclerView = root.findViewById(R.id.recyclerView)
    val layoutEmpty: TextView = root.findViewById(R.id.layoutEmpty)

    companion object {
        // With attachToParent false the layout root is returned; with true, LayoutInflater returns
        // parent, which the cast then requires to be a LinearLayout.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) = FragmentNoteListBinding(
            inflater.inflate(R.layout.fragment_note_list, parent, attachToParent) as LinearLayout
        )
    }
}
