/*
 * Shows notes through a ListAdapter that diffs by id and by full equality, and keeps a separate
 * set of selected note ids. A long press enters selection mode and selects that note; in that mode
 * a tap toggles the note instead of calling onNoteClick. Each selection change rebinds all rows
 * and reports the new count, so the host can update its bar.
 */
package com.example.iqmemo.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.example.iqmemo.R
import com.example.iqmemo.data.database.NoteEntity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 笔记列表适配器；长按进入多选模式，多选模式下点击切换选中状态
 */
class NoteListAdapter(
    private val onNoteClick: (NoteEntity) -> Unit,
    private val onNoteLongClick: (NoteEntity) -> Boolean,
    private val onSelectionChanged: (Int) -> Unit
) : ListAdapter<NoteEntity, NoteListAdapter.NoteViewHolder>(DIFF) {

    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
    /**
     * This set is insertion-ordered. Ids stay in it even after their notes leave currentList,
     * until exitSelectionMode clears them.
     */
    private val selected = linkedSetOf<Long>()

    var isSelectionMode = false
        private set

    /**
     * 选中笔记ID的副本
     */
    val selectedIds: List<Long> get() = selected.toList()

    fun selectAll() {
        // The set ignores ids that are already selected, so with three notes and one selected, the
        // count becomes 3.
        currentList.forEach { selected.add(it.id) }
        selectionChanged()
    }

    fun exitSelectionMode() {
        isSelectionMode = false
        selected.clear()
        selectionChanged()
    }

    private fun selectionChanged() {
        // Rebinds every row so that checkbox visibility and checked state follow the new mode and
        // selection.
        notifyDataSetChanged()
        onSelectionChanged(selected.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = NoteViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_note, parent, false)
    )

    override fun onBindViewHolder(holder: NoteViewHolder, position: Int) {
        val note = getItem(position)
        holder.tvContent.text = note.content
        holder.tvTime.text = dateFormat.format(Date(note.updatedAt))
        holder.cbSelected.visibility = if (isSelectionMode) View.VISIBLE else View.GONE
        holder.cbSelected.isChecked = note.id in selected
        holder.itemView.setOnClickListener {
            // Outside selection mode, a tap only reports the note. Inside it, remove returning
            // false means the note was not selected, so it is added; this makes the tap a toggle.
            if (!isSelectionMode) return@setOnClickListener onNoteClick(note)
            if (!selected.remove(note.id)) selected.add(note.id)
            selectionChanged()
        }
        holder.itemView.setOnLongClickListener {
            if (!isSelectionMode) {
                isSelectionMode = true
                selected.add(note.id)
                selectionChanged()
            }
            // Called on every long press, including in selection mode, where nothing changes here;
            // its Boolean tells the view whether the press was consumed.
            onNoteLongClick(note)
        }
    }

    class NoteViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val cbSelected: CheckBox = view.findViewById(R.id.cbSelected)
        val tvContent: TextView = view.findViewById(R.id.tvContent)
        val tvTime: TextView = view.findViewById(R.id.tvTime)
    }

    private companion object {
        val DIFF = object : DiffUtil.ItemCallback<NoteEntity>() {
            override fun areItemsTheSame(oldItem: NoteEntity, newItem: NoteEntity) = oldItem.id == newItem.id
            override fun areContentsTheSame(oldItem: NoteEntity, newItem: NoteEntity) = oldItem == newItem
        }
    }
}
