/*
 * Drives the preferences screen under Robolectric against the local services by clicking
 * preferences by key and checking what each does: the export format Template reads, deletion of
 * local templates, the opened links and version, and the account summary and logout. The activity
 * is built lazily on the first preference lookup. A signed-out state is restored after each test
 * so the next one starts with no user.
 */
package com.syrerex.features.preferences.ui

import android.content.Intent
import android.view.View
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
import com.revenuecat.purchases.Purchases
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.home.ui.HomeActivity
import com.syrerex.features.home.ui.mycontent.HomeMyContentFragment
import com.syrerex.features.home.ui.mycontent.MyContentScreens
import com.syrerex.models.Template
import com.syrerex.models.User
import com.syrerex.shared.ui.AlertActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.LocalServices

@RunWith(RobolectricTestRunner::class)
class PreferencesActivityTest {
    companion object {
        /**
         * Starts the local services once for the whole class, before any test builds the activity.
         */
        @BeforeClass @JvmStatic fun services() { LocalServices.start() }
    }

    private val data = MyContentScreens()

    /** No one signed in for the next test's start. */
    @After fun signedOut() = FirebaseAuth.getInstance().signOut()

    /**
     * Built and taken through setup only on the first call to preference, so a test's data steps
     * before that run with no activity yet.
     */
    private val activity by lazy { Robolectric.buildActivity(PreferencesActivity::class.java).setup().get() }

    /**
     * Finds a preference by key in the PreferencesFragment in the preferences container; the cast
     * and the !! fail the test if the fragment or key is missing.
     */
    private fun preference(key: String): Preference =
        (activity.supportFragmentManager.findFragmentById(R.id.preferences_container) as PreferencesFragment).findPreference(key)!!

    private fun localTemplates() = data.run { data.local.fetchTemplates().await() }

    @Test
    fun theExportFormatChosenIsTheOneTheExportWrites() {
        preference("preferences_export_in_jpg").performClick()
        assertEquals("export.jpg", Template.getExportFileName())
        preference("preferences_export_in_png").performClick()
        assertEquals("export.png", Template.getExportFileName())
        // Picking PNG also unchecks the JPG box, so the two behave as a single choice.
        assertFalse((preference("preferences_export_in_jpg") as CheckBoxPreference).isChecked)
    }

    @Test
    fun deletingAppDataRemovesTheTemplates() {
        data.savedTemplate("Mine")
        preference("preferences_data_delete").performClick()
        // Deletion completes asynchronously, so the test idles until the local list is empty
        // before asserting on it and on the alert started.
        data.idleUntil { localTemplates().isEmpty() }
        assertEquals(0, localTemplates().size)
        assertEquals(AlertActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun termsPrivacyAndVersion() {
        preference("preferences_terms_of_use").performClick()
        preference("preferences_privacy_policy").performClick()
        // Each nextStartedActivity call takes the next intent off the queue, so this list holds
        // the terms intent, then the privacy intent, in click order.
        val opened = listOf(shadowOf(activity).nextStartedActivity, shadowOf(activity).nextStartedActivity)
        assertEquals(listOf(Intent.ACTION_VIEW, Intent.ACTION_VIEW), opened.map { it.action })
        // Two distinct data URIs show that each preference opens its own link.
        assertEquals(2, opened.map { it.data }.distinct().size)
        assertEquals("1.99.36", preference("preferences_app_version").summary)
    }

    @Test
    fun theSignedInEmailShowsAndLoggingOutLeavesANewAnonymousUserWithoutTheLocalTemplates() {
        data.savedTemplate("Mine")
        data.sync()
        assertEquals("Signed in as ${data.uid}@example.com", preference("preferences_account").summary)

        data.sync { preference("preferences_account_logout").performClick() }
        assertEquals(0, localTemplates().size)
        assertFalse(preference("preferences_account").isVisible)

        // The new user is set up as at start (its id, its store account), and the screens work on it.
        val user = { FirebaseAuth.getInstance().currentUser }
        // Waits until a user exists and both the app's identifier and the purchases user id have
        // switched to that user's uid.
        data.idleUntil { user() != null && User.identifier.value == user()!!.uid && Purchases.sharedInstance.appUserID == user()!!.uid }
        assertTrue(user()!!.isAnonymous)
        val screen = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = screen.get()
        val categories = home.findViewById<RecyclerView>(R.id.home_template_list_recycler_view)
        data.idleUntil { (categories.adapter?.itemCount ?: 0) > 0 }
        home.findViewById<BottomNavigationView>(R.id.home_bottom_navigation).selectedItemId = R.id.tab_my_content
        // Waits for the fragment tagged f101 to show its sign-in view, then lets pending work
        // settle before its templates are counted.
        data.idleUntil { home.supportFragmentManager.findFragmentByTag("f101")?.view?.findViewById<View>(R.id.my_content_sign_in)?.visibility == View.VISIBLE }
        data.settled()
        assertEquals(0, (home.supportFragmentManager.findFragmentByTag("f101") as HomeMyContentFragment).templates.size)
        screen.pause().stop().destroy()
    }
}
