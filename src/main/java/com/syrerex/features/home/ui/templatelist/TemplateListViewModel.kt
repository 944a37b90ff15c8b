/*
 * Loads home-screen template categories page by page from a remote source and publishes them
 * through state as LiveData. refresh fetches a first page that replaces everything and gets a
 * blank category inserted; loadMore fetches further pages, which are emitted on their own until a
 * page reports no next. Both paths filter categories and, when an editor session is set, resize
 * its filter-only templates to the session's source size. Failures become an ErrorState.
 */
package com.syrerex.features.home.ui.templatelist

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.template.sync.TemplateRendererManager
import com.syrerex.application.state.ErrorState
import com.syrerex.application.state.IdleState
import com.syrerex.application.state.State
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.home.data.RemoteTemplateDataSource
import com.syrerex.features.home.data.RemoteTemplateResponse
import com.syrerex.features.home.data.model.RemoteTemplateCategory
import com.syrerex.features.template_edit.data.concept.Concept
import com.syrerex.models.AspectRatio
import com.syrerex.models.BlankTemplate
import com.syrerex.models.Template
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext
import kotlin.math.ceil
import kotlin.math.roundToInt

class TemplateListViewModel(
        private val remoteTemplateDataSource: RemoteTemplateDataSource,
        internal val templateRendererManager: TemplateRendererManager
) : ViewModel(), CoroutineScope {

    /**
     * Launched work runs on the main thread, so state and the category list are touched from one
     * thread; onCleared cancels this Job, which stops requests still awaiting.
     */
    override val coroutineContext: CoroutineContext = Job() + Dispatchers.Main

    private val _state = MutableLiveData<State>()
    val state: LiveData<State> get() = _state

    private var categories: ArrayList<RemoteTemplateCategory> = arrayListOf()

    private var endReached = false
    val isEditorReady: Boolean get() = editorSession != null
    private var blankCategoryName = ""
    internal var editorSession: Concept? = null

    init {
        launch { setConceptPreview(null) }
    }

    override fun onCleared() = coroutineContext.cancel()

    fun loadBlankCategoryName(context: Context?) {
        blankCategoryName = context?.getString(R.string.home_template_list_blank_category) ?: ""
    }

    fun loadMore() {
        // IdleState doubles as a busy flag: setting it before launching means a second call is
        // ignored until a result or error replaces it, while the initial null state lets the first
        // call through.
        if (_state.value != IdleState && !endReached) {
            _state.value = IdleState
            launch { getTemplateCategories(true) }
        }
    }

    /**
     * Starts over from page 1 with no cached categories and no end flag; setting IdleState also
     * holds off loadMore until this first page comes back.
     */
    fun refresh() {
        endReached = false
        _state.value = IdleState
        remoteTemplateDataSource.currentPage = 1
        categories.clear()
        launch { getTemplateCategories() }
    }

    /**
     * With withEditor true, a preview is rendered and handed to the callback only if an editor
     * session exists, otherwise nothing happens; withEditor false cancels the template's preview.
     */
    fun generateTemplate(template: Template, withEditor: Boolean, onTemplateGenerated: (Template) -> Unit) {
        if (withEditor) {
            editorSession?.let { templateRendererManager.generateTemplatePreview(template, it, onTemplateGenerated) }
        } else {
            templateRendererManager.cancelTemplatePreview(template)
        }
    }

    private suspend fun getTemplateCategories(loadMore: Boolean = false) {
        try {
            // Queries with the session's label, or null without a session; any Exception, from
            // this call or from the handlers below, is logged and becomes an ErrorState.
            val response = remoteTemplateDataSource.getTemplateCategoriesAsync(editorSession?.label).await()
            if (loadMore) onMoreTemplatesLoaded(response) else onTemplatesLoaded(response)
        } catch (exception: Exception) {
            handleError(exception)
        }
    }

    private fun onTemplatesLoaded(response: RemoteTemplateResponse) {
        categories.clear()
        categories.addAll(response.results.values.toList())
        val homeCategories = filterCategories(categories).toMutableList()
        val blankTemplates = BlankTemplate.getAll().map { it.createTemplate() }
        val blankCategory = RemoteTemplateCategory(
                "category_blank",
                "blank",
                blankCategoryName,
                blankTemplates,
                hashMapOf(),
                true
        )
        // The blank category is shown in fifth place, or last when there are fewer categories
        if (4 < homeCategories.size) {
            // For example, seven filtered categories put blank at index 4, ahead of the former
            // fifth; with three it is appended as the fourth and last.
            homeCategories.add(4, blankCategory)
        } else {
            homeCategories.add(blankCategory)
        }
        _state.value = TemplateListState(homeCategories)
    }

    private fun handleError(exception: Throwable) {
        timber.log.Timber.e(exception)
        _state.value = ErrorState(exception)
    }

    private fun onMoreTemplatesLoaded(response: RemoteTemplateResponse) {
        val newCategories = response.results.values.toList()
        categories.addAll(newCategories)
        // Only the new page, filtered, is emitted, so the observer must append it to what it
        // already shows; no blank category is added here.
        val homeCategories = filterCategories(newCategories)
        val isEndOfList = response.next == null
        endReached = isEndOfList
        _state.value = MoreTemplateListState(homeCategories, isEndOfList)
    }

    /**
     * Filter-only templates are changed in place before any category is dropped, so the new sizes
     * also reach the cached categories.
     */
    private fun filterCategories(categories: List<RemoteTemplateCategory>): List<RemoteTemplateCategory> {
        val dummyConcept = editorSession
        if (dummyConcept != null) {
            categories.forEach { category ->
                val dummyEditList = category.templates.filter { it.filterOnly }

                for (template in dummyEditList) {
                    val destinationSize = dummyConcept.sourceSize ?: continue
                    val aspectRatio = destinationSize.let { AspectRatio(it.width, it.height) }
                    template.aspectRatio = aspectRatio
                    // Divides the size so that its longer side fits within 512
                    val scale = (destinationSize.width / 512f).coerceAtLeast(destinationSize.height / 512f)
                            .coerceAtLeast(1f).let { ceil(it) }.roundToInt()
                    // For example, a 1920x1080 source gives max(3.75, 2.11) = 3.75, rounded up to
                    // 4, so 480x270; a 300x200 source keeps scale 1 and stays 300x200.
                    template.sdAspectRatio = AspectRatio(
                            destinationSize.width / scale,
                            destinationSize.height / scale
                    )
                }
            }
        }

        // Drops a whole category if any of its templates applies an action whose name contains
        // glitch or animated.
        return categories.filter { item ->
            !item.templates.any {
                it.codedConcepts.any { concept ->
                    concept.appliedActions.any { action ->
                        action.name.contains("glitch") || action.name.contains("animated")
                    }
                }
            }
        }.filter {
            // With a session, categories of only filter-only templates may stay; without one, a
            // category needs at least one template that is not filter-only.
            if (dummyConcept != null) {
                it.showOnHomePage
            } else
                it.templates.any { template -> !template.filterOnly } && it.showOnHomePage
        }
    }

    private fun setConceptPreview(concept: Concept?) {
        editorSession = concept
    }

    data class TemplateListState(val categories: List<RemoteTemplateCategory>) : State()

    data class MoreTemplateListState(
            val categories: List<RemoteTemplateCategory>,
            val isEndOfList: Boolean
    ) : State()
}
