/*
 * Turns the picked picture URIs into a horizontal row of cells and fills them in by reacting to
 * the batch view model's states. An upload ends in TemplateCreated, which is saved as a draft.
 * TemplateSaved marks the cell visible, shows its page when it is selected or nothing has been
 * shown yet, and starts the next waiting upload. Selecting a cell saves the page being left, then
 * loads the cell's draft or starts its upload. cellStates and imageUris must share indices, and
 * the flags loadingPage, rendering and exporting record work in progress.
 */
package com.syrerex.features.template_edit.ui

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syrerex.application.state.State
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.template_edit.data.listitems.ImageItem
import com.syrerex.models.Template
import com.syrerex.shared.ui.cell.CoreAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.getViewModel

/**
 * Batch mode: the editor with a cell for each picked picture. Each picture is cut out and placed
 * in the template (BatchModeViewModel.upload), saved as a draft and shown in the editor when its
 * cell is selected; the drafts are shared all at once.
 */
class BatchModeActivity : EditTemplateActivity() {

    /**
     * Indexed like imageUris, since upload reads both lists at the same index.
     */
    val cellStates: MutableList<ImageItem> = mutableListOf()
    var imageUris: ArrayList<Uri> = arrayListOf()
    var adapter: CoreAdapter? = null
    val editActivity: EditTemplateActivity? get() = this
    var loadingPage = false
    var rendering = false
    var exporting = false
    /** The editor shows a template it was started with; the first page made replaces it. */
    var awaitingFirstPage = false
    /**
     * Stays -1 until selectIndex runs, so until then no TemplateSaved index matches it.
     */
    private var selectedIndex = -1
    val batchViewModel: BatchModeViewModel by lazy { getViewModel(null, null, BatchModeViewModel::class, null) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addContentView(layoutInflater.inflate(R.layout.edit_template_batch_mode, null), ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        imageUris = intent.getParcelableArrayListExtra("INTENT_BATCH_MODE_IMAGES") ?: arrayListOf()
        batchViewModel.saveBatchModeImages(imageUris)
        adapter = CoreAdapter(this, arrayListOf())
        findViewById<RecyclerView>(R.id.batch_mode_recycler_view).apply {
            layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            adapter = this@BatchModeActivity.adapter
            addOnItemTouchListener(BatchTouchInterceptListener(this@BatchModeActivity))
        }
        findViewById<View>(R.id.batch_mode_close).setOnClickListener(TemplateEditCloseClickListener(this))
        findViewById<View>(R.id.batch_mode_share).setOnClickListener {
            // The flag is raised before the share continuation runs.
            exporting = true
            BatchShareSheetContinuation(this, ShareSheetCallback(this)).run(batchViewModel)
        }
        // States are observed with this activity as lifecycle owner, so they are handled on the
        // main thread while it is active.
        batchViewModel.state.observe(this, { onBatchStateChanged(it) })
        InitUiContinuation(this).run(batchViewModel)
    }

    /** Shows the cell's page: its draft when it has one, else its picture is cut out first. */
    fun selectIndex(index: Int) {
        val cell = cellStates.getOrNull(index) ?: return
        // Identity comparison checks exactly one cell, even when two items are equal.
        cellStates.forEach { it.checked = it === cell }
        adapter?.notifyDataSetChanged()
        // The page being left keeps its edits.
        getTemplate()?.takeIf { it.isFromBatchMode && it.batchModeIndex != index }?.let { savePage(it, it.batchModeIndex, false) }
        selectedIndex = index
        loadingPage = true
        // A visible cell already has a saved draft, so it is loaded. A cell that is neither
        // visible nor loading starts its upload. A cell already loading just waits, and its
        // TemplateSaved state shows it because selectedIndex now matches.
        if (cell.visible) batchViewModel.launch { BatchModeLoadTemplate(this@BatchModeActivity, index, batchViewModel).run(this) }
        else if (!cell.loading) upload(index)
    }

    fun onCloseClicked() {
        AlertDialog.Builder(this)
            .setTitle(R.string.batch_mode_close_title)
            .setPositiveButton(R.string.batch_mode_keep_draft, TemplateEditFinishDialogListener(this))
            .setNegativeButton(R.string.batch_mode_delete_draft) { _, _ ->
                batchViewModel.clearBatchModeImages(this, imageUris)
                // finish runs on the main thread only after the draft deletion has completed.
                batchViewModel.launch { batchViewModel.deleteBatchDraftCoroutine(); launch(Dispatchers.Main) { finish() } }
            }
            .show()
    }

    private fun upload(index: Int) {
        // Setting loading before the request keeps the next-pending search in onBatchStateChanged
        // from starting the same upload twice.
        cellStates[index].loading = true
        adapter?.notifyItemChanged(index)
        batchViewModel.upload(this, index, imageUris[index])
    }

    private fun savePage(template: Template, index: Int, notify: Boolean) {
        rendering = true
        // rendering is cleared inside the coroutine, so it stays true until the save has run.
        batchViewModel.launch { BatchModeSaveTemplate(template, batchViewModel, notify, index).run(this); rendering = false }
    }

    private fun showPage(template: Template) {
        loadingPage = false
        awaitingFirstPage = false
        // The editor displays a page by swapping the view model's template and then reloading.
        viewModel.template = template
        reloadTemplate()
    }

    private fun onBatchStateChanged(state: State) {
        when (state) {
            is BatchModeViewModel.TemplateCreated -> savePage(state.template, state.index, true)
            is BatchModeViewModel.TemplateSaved -> {
                cellStates[state.index].apply {
                    loading = false
                    visible = true
                    subtitle = Template.getBatchModeDirectory(this@BatchModeActivity, state.index).absolutePath
                    title = state.template.getPreviewPath(this@BatchModeActivity)
                    caption = state.template.getExportPath(this@BatchModeActivity)
                }
                adapter?.notifyItemChanged(state.index)
                // With cell 2 selected, a save of cell 0 only updates cell 0's row, unless no page
                // has been shown yet, in which case cell 0 is shown.
                if (state.index == selectedIndex || awaitingFirstPage) showPage(state.template)
                // The pictures are cut out one after the other.
                cellStates.indexOfFirst { !it.visible && !it.loading }.takeIf { it != -1 }?.let { upload(it) }
            }
            is BatchModeViewModel.TemplateLoaded -> state.template?.let { showPage(it) }
            is BatchModeViewModel.TemplateLoadingError -> { loadingPage = false; cellStates[state.index].visible = false; upload(state.index) }
            is BatchModeViewModel.TemplateUploadError -> { loadingPage = false; cellStates[state.index].loading = false; adapter?.notifyItemChanged(state.index) }
            else -> Unit
        }
    }
}
