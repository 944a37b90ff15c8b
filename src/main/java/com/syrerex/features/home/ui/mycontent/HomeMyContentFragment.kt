/*
 * Shows the user's saved templates in a two-column staggered grid and reacts to the states that
 * MyContentViewModel posts on uiState. Each template-list state rebuilds the templates cell list,
 * newest localUpdatedAt first, and hands it to the CoreAdapter. Selection is kept as adapter
 * positions in selectedPositions; updateSelection turns them into selectedItems, per-cell editable
 * flags and the toolbar count. setMode is the one switch between DEFAULT and SELECTION, and
 * leaving selection clears all selection state. The helper listeners and actions built here
 * receive the fragment itself, which is why mode, templates, selectedPositions, setMode and
 * updateSelection are internal rather than private.
 */
package com.syrerex.features.home.ui.mycontent

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.billing.SubscriptionManager
import app.imageutil.animateTranslate
import app.imageutil.dpToPx
import app.imageutil.fadeIn
import app.imageutil.fadeOut
import app.storage.StorageLocation
import app.template.sync.TemplateSyncManager
import com.syrerex.application.state.IdleState
import com.syrerex.application.state.State
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.home.data.cell.MyContentTemplateItem
import com.syrerex.features.home.ui.HomeActivity
import com.syrerex.models.Template
import com.syrerex.models.User
import com.syrerex.shared.ui.AlertActivity
import com.syrerex.shared.ui.PhotoRoomButton
import com.syrerex.shared.ui.cell.CellItem
import com.syrerex.shared.ui.cell.CoreAdapter
import com.syrerex.util.ui.dragselect.DragSelectTouchListener
import kotlinx.coroutines.delay
import timber.log.Timber
import org.koin.androidx.viewmodel.ext.android.viewModel

class HomeMyContentFragment : Fragment() {
    /**
     * SELECTION fades in the selection toolbar and disables pull-to-refresh; DEFAULT reverses
     * both.
     */
    enum class Mode {
        DEFAULT, SELECTION
    }

    companion object {
        const val INITIAL_VALUE = 0
    }

    /**
     * Orders newest first by passing b before a: with localUpdatedAt 9 for b and 5 for a,
     * compareValues(9, 5) is positive, so a sorts after b.
     */
    private class TemplateUpdatedAtComparator : Comparator<Template> {
        override fun compare(a: Template, b: Template): Int {
            return compareValues(b.localUpdatedAt, a.localUpdatedAt)
        }
    }

    internal val viewModel: MyContentViewModel by viewModel()

    /**
     * Passed to every template cell as its storageRef.
     */
    private val storage = StorageLocation.USER.reference

    internal var mode = Mode.DEFAULT
        private set // setMode(newMode) changes it
    /**
     * Shared by the RecyclerView and the scroll and visible-range maths; the
     * find*VisibleItemPositions calls fill one entry per span, so their arrays are sized to
     * spanCount.
     */
    private val layoutManager: StaggeredGridLayoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
    /**
     * Each cell's index here equals its adapter position, which selectedPositions and the notify
     * calls rely on.
     */
    internal val templates = ArrayList<CellItem>()
    /**
     * Derived data only: updateSelection rebuilds it from selectedPositions every time.
     */
    private val selectedItems = ArrayList<MyContentTemplateItem>()
    /**
     * Adapter positions of the selected cells; this is the source of truth for selection.
     */
    internal val selectedPositions = ArrayList<Int>()

    /**
     * Used once by the next updateUserTemplates, which flags the matching cell as locked and then
     * resets this value.
     */
    internal var highlightedTemplateId: String = ""

    /**
     * Set by onActivityResult for request 1002 so that the next list rebuild scrolls back to the
     * top.
     */
    private var needsRefresh = false
    /**
     * Remembers whether the unlock button is currently slid in, so the slide animation runs only
     * when that changes.
     */
    private var unlockVisible = false

    private var adapter: CoreAdapter? = null

    /**
     * A null state matches no branch and is ignored. The syncing, refreshed and synced states all
     * rebuild the grid the same way, while MyContentViewModel.Idle is handled as a failed
     * share-link request.
     */
    private fun handleState(state: State?) {
        when (state) {
            is IdleState -> {
                showLoading()
            }
            is MyContentViewModel.UserTemplatesSyncing -> {
                updateUserTemplates(state.templates)
            }
            is MyContentViewModel.UserTemplateReadyForBatchMode -> {
                (activity as? HomeActivity)?.requestImagePicker(true)
            }
            is MyContentViewModel.UserTemplatesRefreshed -> {
                updateUserTemplates(state.templates)
            }
            is MyContentViewModel.UserTemplatesSynced -> {
                updateUserTemplates(state.templates)
            }
            is MyContentViewModel.UserTemplateShareLinkCreated -> {
                val link = state.link
                activity?.let {
                    Toast.makeText(it, R.string.share_link_creation_succeed, Toast.LENGTH_SHORT).show()
                }
                // Sends the link as plain text through the system chooser, so the user picks the
                // target app.
                val sendIntent = Intent().apply {
                    action = Intent.ACTION_SEND
                    putExtra(Intent.EXTRA_TEXT, link)
                    type = "text/plain"
                }
                val shareIntent = Intent.createChooser(sendIntent, null)
                startActivity(shareIntent)
            }
            is MyContentViewModel.Idle -> {
                Timber.e("Could not create share link")
                activity?.let {
                    AlertActivity.show(
                        it,
                        "⚠️",
                        getString(R.string.share_link_creation_failed))
                }
            }
        }
    }

    private fun onSelectionCancelClicked(view: View) {
        setMode(Mode.DEFAULT)
    }

    /**
     * The selected templates must be read before setMode(DEFAULT), because that call clears
     * selectedItems; cells without a template are dropped by mapNotNull.
     */
    private fun onSelectionDeleteClicked(view: View) {
        viewModel.deleteTemplates(selectedItems.mapNotNull { it.template })
        setMode(Mode.DEFAULT)
    }

    /**
     * largestPosition is a flag, not a position: it is true once any span's last visible item is
     * at position 10 or beyond, where locked templates begin. For example, last positions [9, 11]
     * give true, and [8, 9] give false.
     */
    private fun onTemplatesScrolled(v: View?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        val intArray = IntArray(layoutManager.spanCount)
        layoutManager.findLastVisibleItemPositions(intArray)
        val largestPosition = intArray.any { it >= 10 }

        val isPro = SubscriptionManager.isProActive

        // Non-pro users see the button slide in from 256dp below after a 300 ms delay, and slide
        // back out when the top ten are in view again. Pro users always have it hidden.
        if (!isPro) {
            if (largestPosition != unlockVisible) {
                if (largestPosition) {
                    unlockVisible = true
                    requireView().findViewById<View>(R.id.my_content_unlock_templates).visibility = View.VISIBLE
                    requireView().findViewById<PhotoRoomButton>(R.id.my_content_unlock_templates).translationY = dpToPx(256f)
                    requireView().findViewById<View>(R.id.my_content_unlock_templates).animateTranslate(translationY = 0f, duration = 300L, startDelay = 300L)
                } else {
                    unlockVisible = false
                    requireView().findViewById<View>(R.id.my_content_unlock_templates).animateTranslate(translationY = dpToPx(256f), duration = 300L)
                }
            }
        } else {
            requireView().findViewById<View>(R.id.my_content_unlock_templates).visibility = View.GONE
        }
    }

    /**
     * Pull-to-refresh also leaves selection mode, so the rebuilt list never keeps stale selected
     * positions.
     */
    private fun onRefresh() {
        viewModel.syncTemplates()
        setMode(Mode.DEFAULT)
    }

    /**
     * Does nothing when the mode is unchanged. Entering DEFAULT calls updateSelection, which calls
     * setMode(DEFAULT) again because selectedPositions is now empty; that inner call returns at
     * once, since mode was already assigned.
     */
    internal fun setMode(newMode: Mode) {
        if (mode != newMode) {
            mode = newMode
            if (mode == Mode.DEFAULT) {
                selectedItems.clear()
                selectedPositions.clear()
                updateSelection()
            }

            when (mode) {
                Mode.DEFAULT -> {
                    requireView().findViewById<View>(R.id.my_content_toolbar_selection_layout).fadeOut()
                }
                Mode.SELECTION -> {
                    requireView().findViewById<View>(R.id.my_content_toolbar_selection_layout).fadeIn()
                }
            }
            requireView().findViewById<SwipeRefreshLayout>(R.id.my_content_swipe_refresh_layout).isEnabled = mode == Mode.DEFAULT

            // Visible cells are rebound with payload true so they redraw their selection look. For
            // example, first visible [3, 4] and last [8, 9] rebind positions 3 through 9, a count
            // of 7.
            val intArray = IntArray(layoutManager.spanCount)
            layoutManager.findFirstVisibleItemPositions(intArray)

            val positionStart = intArray.minOrNull() ?: 0

            layoutManager.findLastVisibleItemPositions(intArray)

            val largestPosition = intArray.maxOrNull() ?: templates.size

            adapter?.let {
                when {
                    // A negative first position with a valid last one rebinds from position 0
                    // instead.
                    positionStart < 0 && largestPosition >= 0 -> {
                        it.notifyItemRangeChanged(0, largestPosition + 1, true)
                    }
                    positionStart >= 0 && largestPosition >= 0 -> {
                        it.notifyItemRangeChanged(positionStart, largestPosition - positionStart + 1, true) // a count, not the end position
                    }
                }
            }
        }
    }

    private fun showLoading() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.my_content_swipe_refresh_layout).isRefreshing = true
    }

    /**
     * Positions past the end of templates, or holding non-template cells, are skipped. Cells are
     * matched by template id, and only cells whose editable flag actually changes are notified.
     */
    internal fun updateSelection() {
        selectedItems.clear()
        selectedPositions.forEach {
            (templates.getOrNull(it) as? MyContentTemplateItem)?.let { cell ->
                selectedItems.add(cell)
            }
        }
        templates.forEachIndexed { index, cellItem ->
            (cellItem as? MyContentTemplateItem)?.let { cell ->
                val hasCell = selectedItems.any {
                    it.template?.id == cell.template?.id
                }
                if (cell.editable != hasCell) {
                    cell.editable = hasCell
                    adapter?.notifyItemChanged(index, true)
                }
            }
        }
        when {
            // An empty selection always falls back to DEFAULT mode, so clearing the last selected
            // item also closes the selection toolbar.
            selectedPositions.isEmpty() -> {
                setMode(Mode.DEFAULT)
                requireView().findViewById<AppCompatTextView>(R.id.my_content_toolbar_selection_number).text = "0"
            }
            else -> {
                requireView().findViewById<AppCompatTextView>(R.id.my_content_toolbar_selection_number).text = selectedPositions.size.toString()
            }
        }
    }

    /**
     * Rebuilds the whole cell list from scratch on every state, so per-cell flags are recomputed
     * each time rather than carried over.
     */
    private fun updateUserTemplates(templates: List<Template>) {
        this.templates.clear()
        val isSubscribed = SubscriptionManager.isProActive
        // For non-pro users the first ten templates stay open, so the button shows the remainder:
        // 14 templates give 4. With ten or fewer, the button is left as it was.
        if (!isSubscribed && templates.count() > 10) {
            val lockTemplateCount = templates.count() - 10
            requireView().findViewById<PhotoRoomButton>(R.id.my_content_unlock_templates).setTitle(getString(R.string.home_my_content_unlocked_templates, lockTemplateCount.toString()))
        } else if (isSubscribed) {
            requireView().findViewById<View>(R.id.my_content_unlock_templates).visibility = View.GONE
        }
        templates.sortedWith(TemplateUpdatedAtComparator()).forEachIndexed { index, item ->
            val isLocked = !SubscriptionManager.isProActive && index >= 10
            this.templates += MyContentTemplateItem(item).apply {
                visibleProvider = IsSelectionModeFunction(this@HomeMyContentFragment)
                onBindImage = SelectTemplateAction(
                    this@HomeMyContentFragment,
                    item,
                )
                onClick = TemplateClickAction(this@HomeMyContentFragment, item)
                onLongClick = LongPressAction(this@HomeMyContentFragment, item)
                storageRef = storage
                deletable = isLocked
                // selectable follows whether TemplateSyncManager has started at the time of the
                // rebuild.
                selectable = TemplateSyncManager.isStarted()
                locked = item.id == highlightedTemplateId
            }
        }
        adapter?.updateCells(this.templates)
        updateEmptyState()
        // While a sync is running, the spinner is left on; a later state arrives through this same
        // method and stops it.
        if (!TemplateSyncManager.isStarted()) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.my_content_swipe_refresh_layout).isRefreshing = false
        }
        if (needsRefresh) {
            needsRefresh = false
            // launchWhenStarted waits until the fragment is at least started, and the 500 ms delay
            // runs after the adapter has taken the new cells. Position 0 holds the newest
            // template.
            lifecycleScope.launchWhenStarted {
                delay(500)
                requireView().findViewById<RecyclerView>(R.id.my_content_templates).smoothScrollToPosition(0)
            }
        }
        highlightedTemplateId = ""
    }

    /**
     * Signed-in users see the no-content title and subtitle only when the list is empty, and never
     * see the sign-in button.
     */
    private fun updateEmptyState() {
        if (User.isLogged) {
            if (templates.isEmpty()) {
                requireView().findViewById<AppCompatTextView>(R.id.my_content_subtitle).setText(R.string.home_my_content_no_content_subtitle)
                requireView().findViewById<View>(R.id.my_content_no_content_title).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.my_content_subtitle).visibility = View.VISIBLE
            } else {
                requireView().findViewById<View>(R.id.my_content_no_content_title).visibility = View.GONE
                requireView().findViewById<View>(R.id.my_content_subtitle).visibility = View.GONE
            }
            requireView().findViewById<View>(R.id.my_content_sign_in).visibility = View.GONE
        } else {
            // Signed-out users always see the subtitle and the sign-in button. The subtitle is
            // pinned below the no-content title only when that title is shown; otherwise its top
            // constraint is removed.
            ConstraintSet().apply {
                clone(requireView().findViewById<ConstraintLayout>(R.id.my_content_layout))
                if (templates.isEmpty()) {
                    connect(R.id.my_content_subtitle, ConstraintSet.TOP, R.id.my_content_no_content_title, ConstraintSet.BOTTOM)
                } else {
                    clear(R.id.my_content_subtitle, ConstraintSet.TOP)
                }
            }.applyTo(requireView().findViewById<ConstraintLayout>(R.id.my_content_layout))
            requireView().findViewById<View>(R.id.my_content_no_content_title).visibility = if (templates.isEmpty()) View.VISIBLE else View.GONE
            requireView().findViewById<View>(R.id.my_content_subtitle).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.my_content_sign_in).visibility = View.VISIBLE
        }
    }

    /**
     * Returns true when it consumed the back press by leaving selection mode, and false to let the
     * caller handle it.
     */
    fun onBackPressed(): Boolean {
        when {
            mode == Mode.SELECTION -> {
                setMode(Mode.DEFAULT)
                return true
            }
            else -> {
                return false
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results other than RESULT_OK are ignored. Request 1000 re-checks the empty and sign-in
        // state; request 1002 only marks the list for a scroll to top on its next rebuild.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                1000 -> {
                    updateEmptyState()
                }
                1002 -> {
                    needsRefresh = true
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.home_my_content_fragment, container, false)
    }

    /**
     * Asks the view model to refresh whenever the fragment comes back. It also shows the
     * resume-draft button with the count of pending batch-mode images.
     */
    override fun onResume() {
        super.onResume()
        viewModel.refresh()
        context?.let { context ->
            val assetUris = viewModel.getBatchModeImageUris()
            if (assetUris.size > 0) {
                val title = getString(R.string.home_my_content_resume_batch_mode_draft, assetUris.size.toString())
                requireView().findViewById<PhotoRoomButton>(R.id.my_content_resume_batch_mode_draft).setTitle(title)
                requireView().findViewById<View>(R.id.my_content_resume_batch_mode_draft).visibility = View.VISIBLE
                requireView().findViewById<PhotoRoomButton>(R.id.my_content_resume_batch_mode_draft).setOnClickListener(
                    BatchEditClickListener(this, context, assetUris)
                )
            } else {
                // With no pending images, the button is hidden and
                // User.templateSourceIdForBatchMode is cleared.
                requireView().findViewById<View>(R.id.my_content_resume_batch_mode_draft).visibility = View.GONE
                User.templateSourceIdForBatchMode = null
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        context?.let { context ->
            requireView().findViewById<AppCompatImageView>(R.id.my_content_toolbar_preferences).setOnClickListener(
                PreferencesClickListener(
                    this
                )
            )
            requireView().findViewById<PhotoRoomButton>(R.id.my_content_sign_in).setOnClickListener(
                LoginClickListener(
                    this,
                    context
                )
            )
            requireView().findViewById<PhotoRoomButton>(R.id.my_content_unlock_templates).setOnClickListener(
                UpSellClickListener(
                    this,
                    context
                )
            )
            requireView().findViewById<SwipeRefreshLayout>(R.id.my_content_swipe_refresh_layout).setColorSchemeColors(
                context.getColor(R.color.colorPrimary)
            )
            requireView().findViewById<SwipeRefreshLayout>(R.id.my_content_swipe_refresh_layout).setOnRefreshListener {
                onRefresh()
            }
            requireView().findViewById<AppCompatImageView>(R.id.my_content_toolbar_selection_cancel).setOnClickListener {
                onSelectionCancelClicked(it)
            }
            requireView().findViewById<AppCompatImageView>(R.id.my_content_toolbar_selection_delete).setOnClickListener {
                onSelectionDeleteClicked(it)
            }
            // Starts empty; updateUserTemplates fills it through updateCells.
            adapter = CoreAdapter(context, ArrayList())
            // Drag-select touches are reported to SelectionUpdateListener, which is built with
            // this fragment.
            val selectionListener: DragSelectTouchListener = DragSelectTouchListener(context, SelectionUpdateListener(this))
            requireView().findViewById<RecyclerView>(R.id.my_content_templates).apply {
                setHasFixedSize(true)
                setLayoutManager(this@HomeMyContentFragment.layoutManager)
                setAdapter(this@HomeMyContentFragment.adapter)
                addOnItemTouchListener(selectionListener)
                // Every scroll re-checks whether the unlock button should slide in or out.
                setOnScrollChangeListener(object : View.OnScrollChangeListener {
                    override fun onScrollChange(v: View?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
                        onTemplatesScrolled(v, scrollX, scrollY, oldScrollX, oldScrollY)
                    }
                })
            }
            // Hidden here; onResume decides whether to show it.
            requireView().findViewById<View>(R.id.my_content_resume_batch_mode_draft).visibility = View.GONE
        }

        viewModel.observeSyncState(viewLifecycleOwner)
        // Observed with viewLifecycleOwner, so state handling stops when the view is destroyed,
        // and the requireView calls in the handlers have a view to use.
        viewModel.uiState.observe(viewLifecycleOwner) { handleState(it) }

        // Shows the refresh spinner until the first template-list state stops it.
        showLoading()
    }

}
