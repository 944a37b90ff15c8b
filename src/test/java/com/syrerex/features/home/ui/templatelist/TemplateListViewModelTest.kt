/*
 * Checks two view models against the data layer's replacements: the template list's categories and
 * paging, and the home screen's My Content badge. Each test builds its own DataLayer and hands its
 * remote or local source to the view model. It then triggers a load and polls with idleUntil until
 * the observed state changes before asserting. After each test the user is signed out, so the next
 * one starts with no one signed in.
 */
package com.syrerex.features.home.ui.templatelist

import com.google.firebase.auth.FirebaseAuth
import org.junit.After
import org.robolectric.annotation.Config
import app.template.sync.TemplateRendererManager
import com.syrerex.application.state.ErrorState
import com.syrerex.features.home.ui.HomeViewModel
import com.syrerex.models.User
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import template.datasource.DataLayer

@RunWith(RobolectricTestRunner::class)
// The parts under test set up their own container and data, without the program's start.
@Config(application = android.app.Application::class)
class TemplateListViewModelTest {

    /** No one signed in for the next test's start. */
    @After fun signedOut() = FirebaseAuth.getInstance().signOut()

    @Test
    fun categoriesComeFromTheBackendWithTheBlankOneAndTheNextPageEndsTheList() {
        val layer = DataLayer()
        val viewModel = TemplateListViewModel(layer.remote, TemplateRendererManager(layer.context, layer.local, layer.local.conceptDataSource))
        // The blank category's display name is read from the context before the refresh; the
        // assertions below expect it to be Blank.
        viewModel.loadBlankCategoryName(layer.context)

        viewModel.refresh()
        layer.idleUntil { viewModel.state.value is TemplateListViewModel.TemplateListState }
        val categories = (viewModel.state.value as TemplateListViewModel.TemplateListState).categories
        // The two backend categories come first in the backend's order, and the blank one is
        // appended last.
        assertEquals(listOf("category_portraits", "category_products", "category_blank"), categories.map { it.id })
        assertEquals("Blank", categories.last().displayName)
        // The blank category holds one template for each BlankTemplate entry.
        assertEquals(com.syrerex.models.BlankTemplate.getAll().size, categories.last().templates.size)

        viewModel.loadMore()
        // The next page is answered with HTTP 404, which the view model exposes as an ErrorState
        // holding the HttpException.
        layer.idleUntil { viewModel.state.value is ErrorState }
        assertEquals(404, ((viewModel.state.value as ErrorState).error as HttpException).code())
    }

    @Test
    fun myContentBadgeCountsLocalTemplatesOfASignedOutUser() {
        val layer = DataLayer()
        val viewModel = HomeViewModel(layer.local)
        viewModel.checkMyContentNotification()
        // The badge starts null, so this waits for the first count; with nothing saved it is zero.
        layer.idleUntil { viewModel.badge.value != null }
        assertEquals(HomeViewModel.MyContentBadge(0), viewModel.badge.value)

        layer.savedTemplate("mine")
        com.google.firebase.auth.FirebaseAuth.getInstance().signOut()
        // The wait covers both the sign-out taking effect and the locally saved template being
        // counted.
        layer.idleUntil { !User.isLogged && viewModel.badge.value == HomeViewModel.MyContentBadge(1) }
        assertEquals(HomeViewModel.MyContentBadge(1), viewModel.badge.value)
    }
}
