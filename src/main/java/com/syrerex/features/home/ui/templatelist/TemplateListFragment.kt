/*
 * Shows a vertically scrolling, paged list of remote template categories and drives it from the
 * view model's state stream. An idle state turns on the refresh spinner, a full list or a further
 * page is appended to the shared items list and pushed to the adapter, and an error reveals an
 * error panel whose message and retry action depend on the cause. Because populateCategories only
 * appends, every reload path clears items before calling viewModel.refresh. Scroll offsets and
 * direction drive the top bar's MotionLayout transition, the background pattern's offset and
 * alpha, and the top bar's elevation. Tapping a template opens the custom-size screen, the upsell,
 * or the editor with a shared-element transition.
 */
package com.syrerex.features.home.ui.templatelist

import android.app.ActivityOptions
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Pair
import android.util.Size
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.StorageReference
import com.syrerex.application.state.ErrorState
import com.syrerex.application.state.IdleState
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.home.data.cell.CategoryCell
import com.syrerex.features.home.data.cell.FooterCell
import com.syrerex.features.home.data.model.RemoteTemplateCategory
import com.syrerex.features.home.ui.HomeActivity
import com.syrerex.features.home.ui.TemplateCustomSizeActivity
import com.syrerex.features.template_edit.data.concept.Concept
import com.syrerex.features.template_edit.ui.EditTemplateActivity
import com.syrerex.models.Direction
import com.syrerex.models.Template
import com.syrerex.models.User
import com.syrerex.shared.ui.PhotoRoomAnimatedButton
import com.syrerex.shared.ui.PhotoRoomButton
import com.syrerex.shared.ui.cell.CellItem
import com.syrerex.shared.ui.cell.CoreAdapter
import app.billing.SubscriptionManager
import app.imageutil.animateTranslate
import app.imageutil.dpToPx
import app.imageutil.fadeIn
import app.imageutil.fadeOut
import app.imageutil.isNetworkAvailable
import app.imageutil.toPx
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import retrofit2.HttpException
import java.util.ArrayList

class TemplateListFragment : Fragment() {

    companion object {
        const val INITIAL_INDEX = 0

        /**
         * Static entry that forwards to onStartButtonTouch, so code that holds only a fragment
         * reference can route touch events into it.
         */
        @JvmStatic
        fun handleTouch(fragment: TemplateListFragment, view: View, event: MotionEvent): Boolean = fragment.onStartButtonTouch(view, event)
    }

    private val viewModel by viewModel<TemplateListViewModel>()
    private val storage: StorageReference by inject()
    private var adapter: CoreAdapter? = null
    /**
     * The one list the adapter is given on every updateCells call, so clearing it and then
     * updating the adapter empties the screen.
     */
    internal val items = arrayListOf<CellItem>()
    /**
     * True from ACTION_DOWN or ACTION_MOVE until ACTION_UP or ACTION_CANCEL; other code can read
     * it only through isStartButtonPressed.
     */
    private var startButtonPressed: Boolean = false
    internal val isStartButtonPressed: Boolean get() = startButtonPressed
    /**
     * Last direction applied by applyScrollState, which compares against it so the MotionLayout
     * transition is switched only when the direction changes.
     */
    internal var scrollDirection = Direction.UP

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.home_template_list_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val context = context
        // Building the adapter and reading colours need a context; without one, no views are wired
        // and only the observers below are registered.
        if (context != null) {
            requireView().findViewById<AppCompatImageView>(R.id.template_list_top_bar_menu_pro)
                    .setOnClickListener {
                        (activity as? HomeActivity)?.openUpSell()
                    }

            requireView().findViewById<AppCompatImageView>(R.id.template_list_top_bar_menu_help)
                    .setOnClickListener {
                        (activity as? HomeActivity)?.openHelpCenter()
                    }

            adapter = CoreAdapter(context, ArrayList())
            adapter?.let {
                it.setOnLoadMore(LoadMoreLambda(this@TemplateListFragment))
            }
            // The list starts empty, so a recreated view shows no stale cells before the first
            // state arrives.
            items.clear()
            adapter?.updateCells(items)
            requireView().findViewById<SwipeRefreshLayout>(R.id.template_list_swipe_refresh_layout)
                    .setColorSchemeColors(context.getColor(R.color.colorPrimary))

            requireView().findViewById<SwipeRefreshLayout>(R.id.template_list_swipe_refresh_layout)
                    .setOnRefreshListener {
                        // While the editor is ready, pull-to-refresh does not reload and only
                        // hands off to stopRefresh once the lifecycle is started; otherwise items
                        // is cleared first because the next state appends to it.
                        if (viewModel.isEditorReady) {
                            lifecycleScope.launchWhenStarted { stopRefresh(this@TemplateListFragment) }
                        } else {
                            items.clear()
                            viewModel.refresh()
                        }
                    }
            requireView().findViewById<PhotoRoomAnimatedButton>(R.id.home_template_list_start_button)
                    .apply {
                        setOnClickListener {
                            (activity as? HomeActivity)?.openCloseSelection()
                        }

                        setOnRemoveClick(ResetErrorLambda(this@TemplateListFragment))
                    }

            val templateGridLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

            requireView().findViewById<RecyclerView>(R.id.home_template_list_recycler_view)
                    .apply {
                        setHasFixedSize(true)

                        layoutManager = templateGridLayoutManager
                        adapter = this@TemplateListFragment.adapter

                        addOnScrollListener(ScrollListener(this@TemplateListFragment))

                        setOnTouchListener(HomeTouchListener(this@TemplateListFragment))
                    }
        }

        // IdleState shows the spinner, and both list states hide it again. Only the full-list
        // state hides the error layout and restores the start button.
        viewModel.state.observe(viewLifecycleOwner) { state ->
            when (state) {
                is IdleState -> {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.template_list_swipe_refresh_layout)
                            .isRefreshing = true
                }

                is ErrorState -> {
                    showError(state.error)
                }

                is TemplateListViewModel.TemplateListState -> {
                    val categories = state.categories

                    requireView()
                            .findViewById<View>(R.id.template_list_error_layout)
                            .visibility = View.GONE

                    requireView().findViewById<SwipeRefreshLayout>(R.id.template_list_swipe_refresh_layout)
                            .isRefreshing = false

                    val startButton = requireView().findViewById<PhotoRoomAnimatedButton>(
                            R.id.home_template_list_start_button
                    )

                    // showError slides the start button 128dp down, so a positive translationY
                    // means an error was shown; it is slid back over 300 ms once data arrives.
                    if (startButton.translationY > 0) {
                        startButton.animateTranslate(translationY = 0f, duration = 300)
                    }

                    // A first page never gets the footer; the list was cleared by whichever call
                    // triggered the refresh.
                    populateCategories(categories.toList(), false)
                }

                is TemplateListViewModel.MoreTemplateListState -> {
                    val categories = state.categories
                    val isEndOfList = state.isEndOfList

                    requireView().findViewById<SwipeRefreshLayout>(R.id.template_list_swipe_refresh_layout)
                            .isRefreshing = false
                    // A further page is appended after the cells already present, and the footer
                    // is added only when the view model reports the end of the list.
                    populateCategories(categories.toList(), isEndOfList)
                }
            }
        }

        viewModel.loadBlankCategoryName(context)

        // The first load waits for a non-empty user identifier. After the refresh, observers are
        // removed, so later identifier changes do not reload the list.
        User.identifier.observe(viewLifecycleOwner) { identifier ->
            if (identifier.isNotEmpty()) {
                items.clear()
                viewModel.refresh()
                User.identifier.removeObservers(viewLifecycleOwner)
            }
        }
    }

    /**
     * Builds a blank template with no elements and the given size. When the editor is ready, the
     * view model generates it first and the editor opens from the callback with its result;
     * otherwise the editor opens on the raw template at once.
     */
    fun createBlankTemplate(width: Int, height: Int) {
        val context = context ?: return

        val template = Template(ArrayList(), Size(width, height)).apply { isBlank = true }
        template.isFromPreview = viewModel.isEditorReady

        if (viewModel.isEditorReady) {
            viewModel.generateTemplate(template, true) {
                startActivity(EditTemplateActivity.createIntent(context, it))
            }
        } else {
            startActivity(EditTemplateActivity.createIntent(context, template))
        }
    }

    /**
     * Shows the concept on the start button and empties the list on screen. It then runs
     * setConceptPreviewCoroutine in the view model's scope and refreshes only in its completion
     * block, so the list reloads after the preview is set.
     */
    fun onTemplateCreated(concept: Concept?) {
        requireView().findViewById<PhotoRoomAnimatedButton>(R.id.home_template_list_start_button)
                .setPreview(lifecycleScope, concept)

        items.clear()

        adapter?.updateCells(items)
        adapter?.notifyDataSetChanged()

        viewModel.launch {
            setConceptPreviewCoroutine(concept, viewModel) {
                viewModel.refresh()
            }
        }
    }

    /**
     * Every branch returns false, so the touch is never consumed and the button's own click and
     * drag handling still receive it. On release or cancel the button is snapped to an edge.
     */
    fun onStartButtonTouch(view: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                startButtonPressed = true
            }

            MotionEvent.ACTION_MOVE -> {
                startButtonPressed = true
            }

            MotionEvent.ACTION_UP -> {
                startButtonPressed = false
                requireView().findViewById<PhotoRoomAnimatedButton>(R.id.home_template_list_start_button)
                        .snapToEdge()
            }

            MotionEvent.ACTION_CANCEL -> {
                startButtonPressed = false
                requireView().findViewById<PhotoRoomAnimatedButton>(R.id.home_template_list_start_button)
                        .snapToEdge()
            }
        }

        return false
    }

    /**
     * Custom templates never open the editor. Pro users get the custom-size screen, and everyone
     * else gets the upsell. Any other template opens the editor.
     */
    fun openTemplate(
            template: Template,
            view: CardView,
            bitmap: Bitmap?
    ) {
        if (template.isCustom) {
            val activity = activity as? HomeActivity

            if (activity != null) {
                if (SubscriptionManager.isProActive) {
                    // The request is started on the activity, so its result goes to HomeActivity
                    // rather than to this fragment.
                    activity.startActivityForResult(
                            Intent(activity, TemplateCustomSizeActivity::class.java),
                            102
                    )
                } else {
                    activity.openUpSell()
                }
            }
        } else {
            // The flag is set on the list's own template before it is duplicated, so the list item
            // keeps the flag too.
            template.isFromPreview = viewModel.isEditorReady

            (activity ?: return).let {
                // The tapped card is paired with the shared-element name "templateImage", which
                // the editor's layout must also use for the transition to animate.
                startActivity(
                        EditTemplateActivity.createIntent(
                                it,
                                Template.duplicate(template),
                                bitmap = bitmap
                        ),
                        ActivityOptions.makeSceneTransitionAnimation(it, Pair.create(view, "templateImage")).toBundle()
                )
            }
        }
    }

    /**
     * Appends one CategoryCell per category and never clears, so callers decide whether this is a
     * fresh list or a further page. Selecting a template in a cell asks the view model to generate
     * it, with TemplateUpdateLambda receiving the category.
     */
    private fun populateCategories(categories: List<RemoteTemplateCategory>, isListEnd: Boolean) {
        for (category in categories) {
            items.add(
                    CategoryCell(category, false,
                            { template, view, bitmap ->
                                openTemplate(template, view, bitmap)
                            },
                            { template, isSelecting ->
                                viewModel.generateTemplate(template, isSelecting, TemplateUpdateLambda(this, category))
                            },
                            viewModel.isEditorReady
                    ).apply { storageRef = storage }
            )
        }

        if (isListEnd) {
            // The footer marks the end of paging; tapping it opens an external page with
            // ACTION_VIEW.
            items.add(FooterCell {
                startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://www.instagram.com/example_account/")))
            })
        }

        adapter?.updateCells(items)
    }

    /**
     * Called with the current scroll direction and offset. The bar transition changes only on a
     * direction change, but the pattern, opacity and elevation are recomputed on every call.
     */
    fun applyScrollState(direction: Direction, offset: Int) {
        if (direction != scrollDirection) {
            scrollDirection = direction

            val progress = requireView()
                    .findViewById<MotionLayout>(R.id.template_list_motion_layout)
                    .progress

            // A transition caught midway is mirrored so the new, opposite transition starts from
            // the same visual point. For example, progress 0.3 becomes 0.7.
            if (progress > 0f && progress < 1f) {
                requireView()
                        .findViewById<MotionLayout>(R.id.template_list_motion_layout)
                        .progress = 1f - progress
            }

            when (scrollDirection) {
                Direction.UP -> {
                    requireView().findViewById<MotionLayout>(R.id.template_list_motion_layout)
                            .setTransition(R.id.transition_from_top_bar_hidden_to_top_bar_visible)
                    requireView().findViewById<MotionLayout>(R.id.template_list_motion_layout)
                            .transitionToEnd()
                }

                Direction.DOWN -> {
                    requireView().findViewById<MotionLayout>(R.id.template_list_motion_layout)
                            .setTransition(R.id.transition_from_top_bar_visible_to_top_bar_hidden)
                    requireView().findViewById<MotionLayout>(R.id.template_list_motion_layout)
                            .transitionToEnd()
                }

                // NONE starts no transition, but scrollDirection still records it, so the next UP
                // or DOWN counts as a change.
                Direction.NONE -> {
                }
            }
        }

        val opacity: Float
        val activity = activity as? HomeActivity

        if (activity != null) {
            val initialPatternY = activity.resources.getDimension(R.dimen.home_pattern_translation_y)
            val initialTopSpacing = activity.resources.getDimension(R.dimen.home_templates_padding_top)

            // The pattern moves up twice as fast as the list. For example, offset 50 places it
            // 100px above its resting dimension.
            activity.findViewById<AppCompatImageView>(R.id.home_background_pattern)
                    .translationY = initialPatternY + -(2 * offset).toFloat()

            // Fades the pattern from 0.1 to 0 as the list scrolls. With 100px top spacing and
            // offset 20: 0.15·20/100 = 0.03, giving alpha 0.07. From offset about 67 the cap of
            // 0.1 applies and alpha is 0.
            val alpha = 0.1f - ((0.15f * offset) / (initialTopSpacing)).coerceAtMost(0.1f)

            activity.findViewById<AppCompatImageView>(R.id.home_background_pattern)
                    .alpha = alpha

            // Maps pattern alpha to the bar's opacity: alpha 0.07 gives 0.3, and alpha 0 gives 1,
            // so the bar is opaque once the pattern has faded.
            opacity = 1f - (alpha / 0.1f)
        } else {
            // Without a HomeActivity, the pattern is left alone and the bar stays fully opaque.
            opacity = 1f
        }

        requireView().findViewById<View>(R.id.template_list_top_bar_background).alpha = opacity

        val elevation = 4.toPx()

        // Elevation ramps from 0 at opacity 0.9 to the full 4dp at opacity 1. For example, opacity
        // 0.95 gives (0.1−0.05)/0.1 = 0.5, so half of 4dp in pixels; below 0.9 the bar is flat.
        requireView().findViewById<ConstraintLayout>(R.id.template_list_top_bar).elevation = when {
            opacity >= 0.9f -> {
                val elevationProgress = (0.1f - (1f - opacity)) / 0.1f
                elevation * elevationProgress
            }

            else -> 0f
        }
    }

    /**
     * Gives helper classes in the module access to the view model.
     */
    internal fun viewModelOf(): TemplateListViewModel = viewModel

    fun onLoadError(error: Throwable) = showError(error)

    /**
     * Retry for the network error: clears the list, reloads, and fades the error panel out.
     */
    fun onRetryClicked(view: View) {
        items.clear()
        viewModel.refresh()

        requireView()
                .findViewById<View>(R.id.template_list_error_layout)
                .fadeOut()
    }

    fun onGenericRetryClicked(view: View) {
        items.clear()
        viewModel.refresh()

        requireView()
                .findViewById<View>(R.id.template_list_error_layout)
                .fadeOut()
    }

    private fun showError(error: Throwable) {
        // Both loading indicators are reset before the error code is checked, so they stop even
        // for a 404, which shows nothing else.
        requireView().findViewById<SwipeRefreshLayout>(R.id.template_list_swipe_refresh_layout)
                .isRefreshing = false

        requireView().findViewById<PhotoRoomButton>(R.id.template_list_retry_button).setLoading(false)


        // Only HTTP errors carry a status code. Any other throwable gives null here and takes the
        // else branch.
        val retrofit = (error as? HttpException)

        when (retrofit?.code()) {
            404 -> {
                // A not-found response shows no error
            }

            else -> {
                val context = context

                // Causes are checked in order: network, then sign-in, then anything else. A
                // missing context is treated as a network failure.
                when {
                    /**
                     * When user experiences an issue with network
                     */
                    context == null || context.isNetworkAvailable().not() -> {
                        requireView().findViewById<AppCompatTextView>(R.id.template_list_error_message)
                                .setText(R.string.error_network)

                        requireView().findViewById<PhotoRoomButton>(R.id.template_list_retry_button)
                                .setOnClickListener { onRetryClicked(it) }
                    }

                    /**
                     * When user experiences an authentication issue
                     */
                    Firebase.auth.currentUser == null -> {
                        requireView().findViewById<AppCompatTextView>(R.id.template_list_error_message)
                                .setText(R.string.error_not_authenticated)

                        // The sign-in case gets its own retry listener instead of a plain reload.
                        requireView().findViewById<PhotoRoomButton>(R.id.template_list_retry_button)
                                .setOnClickListener(RetryAuthClickListener(this@TemplateListFragment))
                    }

                    /**
                     * When user experiences a unknown issue
                     */
                    else -> {
                        requireView().findViewById<AppCompatTextView>(R.id.template_list_error_message)
                                .setText(R.string.generic_error_try_again_message)

                        requireView().findViewById<PhotoRoomButton>(R.id.template_list_retry_button)
                                .setOnClickListener { onGenericRetryClicked(it) }
                    }
                }

                /**
                 * We need to hide the start button and show error.
                 */
                requireView()
                        .findViewById<View>(R.id.template_list_error_layout)
                        .fadeIn()

                // Hidden by sliding it 128dp down over 300 ms; the full-list state handler slides
                // it back when data loads.
                requireView()
                        .findViewById<View>(R.id.home_template_list_start_button)
                        .animateTranslate(translationY = 128f.dpToPx(), duration = 300)
            }
        }
    }
}
