/*
 * Shows the notes from the activity-shared view model's allNotes stream in a list, switches to an
 * empty-state layout when there are none, and drives a selection bar for bulk deletion. Backup and
 * restore go through two system document launchers created with the fragment, and each hands the
 * chosen URI to the view model. Binding exists only between onCreateView and onDestroyView, and
 * adapter must be set in setupRecyclerView before the selection-bar listeners or the collector use
 * it.
 */
package com.example.iqmemo.ui.note

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.example.iqmemo.R
import com.example.iqmemo.databinding.FragmentNoteListBinding
import com.example.iqmemo.ui.adapter.NoteListAdapter
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class NoteListFragment : Fragment() {

    /**
     * Holds the binding only while the view exists; reading binding outside
     * onCreateView..onDestroyView throws because of the non-null assertion.
     */
    private var _binding: FragmentNoteListBinding? = null
    private val binding get() = _binding!!

    /**
     * Scoped to the host activity, so the same view model instance is shared with it.
     */
    private val viewModel: NoteViewModel by activityViewModels()
    lateinit var adapter: NoteListAdapter

    /**
     * Registered as a field initializer because result launchers have to be registered before the
     * fragment is created; a cancelled picker yields a null URI and nothing happens.
     */
    private val openBackupFile = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        uri ?: return@registerForActivityResult
        // Runs on the view lifecycle scope, so the restore coroutine is cancelled when the view is
        // destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.restoreBackup(uri)
        }
    }

    private val createBackupFile = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri ->
        uri ?: return@registerForActivityResult
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.createBackup(uri)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentNoteListBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupRecyclerView()
        setupSelectionBar()
        observeNotes()
    }

    fun openBackupCreator() {
        // Only notes whose status is "normal" count, so a list holding only other statuses still
        // shows the no-notes toast and never opens the creator.
        val hasNotes = viewModel.allNotes.value.any { it.status == "normal" }
        if (!hasNotes) {
            Toast.makeText(requireContext(), R.string.backup_no_notes, Toast.LENGTH_LONG).show()
            return
        }
        // Locale.US keeps the timestamp digits ASCII whatever the device locale; the pattern gives
        // date and time separated by an underscore.
        val fileName = "IQMemo_backup_manual_${
            SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        }.json"
        createBackupFile.launch(fileName)
    }

    fun openBackupPicker() {
        // Any note, whatever its status, triggers the confirmation; with an empty list the picker
        // opens directly.
        val hasNotes = viewModel.allNotes.value.isNotEmpty()
        if (!hasNotes) {
            launchBackupPicker()
            return
        }

        AlertDialog.Builder(requireContext())
            .setTitle(R.string.restore_backup)
            .setMessage(R.string.restore_merge_confirm)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.continue_restore) { _, _ -> launchBackupPicker() }
            .show()
    }

    private fun launchBackupPicker() {
        // Accepts both JSON and plain-text MIME types for the chosen backup file.
        openBackupFile.launch(arrayOf("application/json", "text/plain"))
    }

    private fun setupRecyclerView() {
        adapter = NoteListAdapter(
            onNoteClick = { note ->
                NoteEditActivity.start(requireContext(), note.id)
            },
            onNoteLongClick = { _ ->
                true
            },
            onSelectionChanged = { count ->
                updateSelectionBar(count)
            }
        )
        binding.recyclerView.layoutManager = LinearLayoutManager(requireContext())
        binding.recyclerView.adapter = adapter
    }

    private fun setupSelectionBar() {
        binding.btnCancelSelection.setOnClickListener {
            adapter.exitSelectionMode()
            binding.layoutSelectionBar.visibility = View.GONE
        }

        binding.btnSelectAll.setOnClickListener {
            adapter.selectAll()
        }

        binding.btnDeleteSelected.setOnClickListener {
            // Captures the selection at click time; the dialog and the delete use this same set.
            val ids = adapter.selectedIds
            if (ids.isEmpty()) return@setOnClickListener

            AlertDialog.Builder(requireContext())
                .setTitle("删除笔记")
                .setMessage("确定删除选中的 ${ids.size} 条笔记？此操作不可撤销。")
                .setPositiveButton(R.string.delete) { _, _ ->
                    viewLifecycleOwner.lifecycleScope.launch {
                        // runCatching turns a thrown error into a failure, and the -1 default can
                        // never match the expected count, so errors show the toast.
                        val result = runCatching { viewModel.deleteByIds(ids) }
                        val deletedCount = result.getOrDefault(-1)
                        // Duplicates are removed before comparing, e.g. ids [3, 3, 5] expect 2
                        // deletions.
                        val expectedCount = ids.distinct().size
                        // Only an exact match leaves selection mode; a partial delete such as 1 of
                        // 2 keeps the selection and shows the failure toast.
                        if (deletedCount == expectedCount) {
                            adapter.exitSelectionMode()
                            binding.layoutSelectionBar.visibility = View.GONE
                        } else {
                            Toast.makeText(requireContext(), R.string.delete_failed, Toast.LENGTH_LONG).show()
                        }
                    }
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }
    }

    private fun updateSelectionBar(selectedCount: Int) {
        // Visibility follows the adapter's mode, not the count, so selection mode with 0 selected
        // still shows the bar reading 0.
        if (adapter.isSelectionMode) {
            binding.layoutSelectionBar.visibility = View.VISIBLE
            binding.tvSelectionCount.text = "已选 $selectedCount 项"
        } else {
            binding.layoutSelectionBar.visibility = View.GONE
        }
    }

    private fun observeNotes() {
        viewLifecycleOwner.lifecycleScope.launch {
            // Collects for the life of the view; every emission replaces the adapter list and an
            // empty list swaps the recycler for the empty layout.
            viewModel.allNotes.collect { notes ->
                adapter.submitList(notes)
                val isEmpty = notes.isEmpty()
                binding.layoutEmpty.visibility = if (isEmpty) View.VISIBLE else View.GONE
                binding.recyclerView.visibility = if (isEmpty) View.GONE else View.VISIBLE
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the reference lets the destroyed view be released while the fragment itself
        // lives on.
        _binding = null
    }
}
