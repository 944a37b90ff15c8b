package com.syrerex.features.home.ui

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.template.sync.TemplateSyncManager
import com.adjust.sdk.Adjust
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.home.ui.templatelist.TemplateListFragment
import com.syrerex.models.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.LocalServices

/** The app as a user starts it: the Application, then the launcher, on the local services. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class HomeActivityTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServices() {
            LocalServices.start()
        }
    }

    private fun launch(): HomeActivity {
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val activity = Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get()
        idleUntil { texts(activity.window.decorView).contains("Portraits") }
        return activity
    }

    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun Activity.nextStarted(): Intent? = shadowOf(this).nextStartedActivity

    @Test
    fun startSignsInSetsUpTheUserAndTheContainer() {
        launch()
        assertTrue(User.identifier.value!!.isNotEmpty())
        assertNotNull(GlobalContext.get().get<TemplateSyncManager>())
        assertNotNull(Adjust.getConfig())
    }

    @Test
    fun homeShowsTheBackendCategoriesAndItsButtonsOpenTheirScreens() {
        val activity = launch()
        assertTrue(texts(activity.window.decorView).containsAll(listOf("Portraits", "Products", "Blank")))

        activity.findViewById<View>(R.id.template_list_top_bar_menu_pro).performClick()
        assertEquals("com.syrerex.features.upsell.ui.UpSellActivity", activity.nextStarted()?.component?.className)
        activity.findViewById<View>(R.id.template_list_top_bar_menu_help).performClick()
        assertEquals("com.syrerex.features.help_center.ui.HelpCenterActivity", activity.nextStarted()?.component?.className)

        // The custom blank template asks an unpaid user to subscribe; a plain one opens the editor.
        val blankRow = activity.findViewById<RecyclerView>(R.id.home_template_list_recycler_view)
            .findViewHolderForAdapterPosition(2)!!.itemView.findViewById<RecyclerView>(R.id.home_template_category_template_list)
        blankRow.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.template_item_image_layout).performClick()
        assertEquals("com.syrerex.features.upsell.ui.UpSellActivity", activity.nextStarted()?.component?.className)
        blankRow.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.template_item_image_layout).performClick()
        assertEquals("com.syrerex.features.template_edit.ui.EditTemplateActivity", activity.nextStarted()?.component?.className)
    }

    @Test
    fun tabsSwitchPagesAndACustomSizeResultOpensABlankTemplate() {
        val activity = launch()
        val pager = activity.findViewById<ViewPager2>(R.id.home_view_pager)
        activity.findViewById<BottomNavigationView>(R.id.home_bottom_navigation).selectedItemId = R.id.tab_my_content
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, pager.currentItem)
        activity.findViewById<BottomNavigationView>(R.id.home_bottom_navigation).selectedItemId = R.id.tab_templates
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, pager.currentItem)
        assertTrue(activity.supportFragmentManager.findFragmentByTag("f100") is TemplateListFragment)

        // As the list opens it for a pro user (request 102).
        val sizeScreen = Intent(activity, TemplateCustomSizeActivity::class.java)
        activity.startActivityForResult(sizeScreen, 102)
        activity.nextStarted()
        shadowOf(activity).receiveResult(
            sizeScreen,
            Activity.RESULT_OK,
            Intent().putExtra("INTENT_CUSTOM_SIZE_WIDTH", 1200).putExtra("INTENT_CUSTOM_SIZE_HEIGHT", 800)
        )
        assertEquals("com.syrerex.features.template_edit.ui.EditTemplateActivity", activity.nextStarted()?.component?.className)
    }
}
