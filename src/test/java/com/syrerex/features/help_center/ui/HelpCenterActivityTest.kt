/*
 * Drives HelpCenterActivity, and the screens it opens, under the AccountScreens rule, which before
 * each test starts the local services, signs out and sets up Koin, and afterwards signs out and
 * stops Koin. The helpers read the laid-out RecyclerView cards and their titles, tap a view and
 * return whatever was started at once, or keep the looper running through screens.await until
 * something is started. The tests cover the help videos and the player they open, the rows and
 * links a guest sees, and a new subscriber's trial cancel and refund, where a second refund is
 * refused.
 */
package com.syrerex.features.help_center.ui

import org.robolectric.annotation.Config
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.billing.SubscriptionManager
import com.google.android.exoplayer2.Player
import com.google.firebase.auth.FirebaseAuth
import com.revenuecat.purchases.Purchases
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.AccountScreens
import com.syrerex.features.upsell.ui.UpSellActivity
import com.syrerex.shared.ui.AlertActivity
import io.intercom.android.sdk.Intercom
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
// The parts under test set up their own container and data, without the program's start.
@Config(application = android.app.Application::class)
class HelpCenterActivityTest {

    @get:Rule
    val screens = AccountScreens()

    private fun open() = Robolectric.buildActivity(HelpCenterActivity::class.java).setup().get()

    /**
     * Only the cards the RecyclerView has laid out as children are returned, not every item in its
     * adapter.
     */
    private fun Activity.cards(list: Int) = findViewById<RecyclerView>(list).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }

    private fun Activity.titles(list: Int) = cards(list).map { it.findViewById<TextView>(R.id.help_center_video_title).text.toString() }

    /**
     * The started intent is read right after the click, so this returns null when the click starts
     * nothing straight away; reading it also removes it from the queue.
     */
    private fun Activity.tap(id: Int): Intent? {
        findViewById<View>(id).performClick()
        return shadowOf(this).nextStartedActivity
    }

    /**
     * Unlike tap, this keeps the looper running until something is started, for starts that follow
     * network calls; the also block keeps the intent because reading it removes it from the queue.
     */
    private fun Activity.nextStarted(): Intent {
        var next: Intent? = null
        screens.await { shadowOf(this).nextStartedActivity?.also { next = it } != null }
        return next!!
    }

    @Test
    fun theVideosComeByPriorityOneOpensInThePlayerAndTheGuidesListThemAll() {
        val help = open()
        // Waits until both video cards are laid out, then checks their order.
        screens.await { help.titles(R.id.help_center_recycler_view).size == 2 }
        assertEquals(listOf("Remove a background", "Edit many photos at once"), help.titles(R.id.help_center_recycler_view))

        // A card opens the player once its thumbnail has come from the CDN.
        val gradient = help.cards(R.id.help_center_recycler_view)[0].findViewById<View>(R.id.help_center_video_gradient)
        screens.await { gradient.hasOnClickListeners() }
        gradient.performClick()
        val playerIntent = help.nextStarted()
        assertEquals("Remove a background", playerIntent.getStringExtra("INTENT_VIDEO_TITLE"))
        assertTrue(playerIntent.getStringExtra("INTENT_VIDEO_URL")!!.endsWith("help_center/videos/remove_background.mp4"))
        val video = Robolectric.buildActivity(VideoPlayerActivity::class.java, playerIntent).setup().get()
        // player is nullable, so the wait holds until it exists and has reached STATE_READY.
        screens.await { video.player?.playbackState == Player.STATE_READY }
        assertEquals(View.VISIBLE, video.findViewById<View>(R.id.video_player_player_view).visibility)
        // The progress bar follows the position, and the end of the video closes the player.
        screens.await { video.findViewById<ProgressBar>(R.id.video_player_progress).progress > 0 }
        // await tries 300 times and moves the looper's clock 100 ms each time, so the video must
        // play out within about 30 s of looper time or the test fails with timed out.
        screens.await { video.isFinishing }

        // tap gives back the intent that the more button started at once, and the guides screen
        // built from it must also list two titles.
        val guides = Robolectric.buildActivity(PhotoRoomGuidesActivity::class.java, help.tap(R.id.help_center_more)).setup().get()
        screens.await { guides.titles(R.id.photoroom_guides_recycler_view).size == 2 }
    }

    @Test
    fun aGuestGetsNoSubscriptionRowsAndReachesTheHelpPageTheTeamAndTheShareSheet() {
        val help = open()
        // GONE rather than INVISIBLE: a guest's layout keeps no room for the subscription rows.
        assertEquals(View.GONE, help.findViewById<View>(R.id.help_center_cancel_subscription).visibility)
        assertEquals(View.GONE, help.findViewById<View>(R.id.help_center_request_refund).visibility)
        assertEquals("https://help.app.example/", help.tap(R.id.help_center_photoroom_help)?.dataString)
        // The display count is read before and after the tap, so the check holds whatever earlier
        // work opened the messenger.
        val shown = Intercom.client().messengerDisplayCount
        help.tap(R.id.help_center_photoroom_team)
        assertEquals(shown + 1, Intercom.client().messengerDisplayCount)
        // The recommend button starts a chooser whose EXTRA_INTENT is the share intent; its text
        // must carry the app's store details query.
        val share = help.tap(R.id.help_center_recommend_photoroom)!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("details?id=com.syrerex.editorphotoscamera"))
    }

    @Test
    fun aNewSubscriberCanCancelTheTrialAndIsRefundedOnceThenRefused() {
        // Signs in with a token in the format the local services issue, before the purchase, so
        // the subscription belongs to a signed-in account.
        FirebaseAuth.getInstance().signInWithCustomToken("local-token:eve:eve@example.com")
        val upsell = Robolectric.buildActivity(UpSellActivity::class.java).setup().get()
        // payment = { true } makes the store accept the purchase; the rule's after() sets it back
        // to null.
        Purchases.payment = { true }
        upsell.findViewById<View>(R.id.upsell_subscribe).performClick()
        // The purchase completes asynchronously, so the help screen is opened only once
        // isProActive holds, since its rows differ from a guest's.
        screens.await { SubscriptionManager.isProActive }

        val help = open()
        // A subscriber still in trial sees the trial wording on the cancel row.
        assertEquals(help.getString(R.string.contact_cancel_subscription_trial),
            help.findViewById<TextView>(R.id.help_center_cancel_subscription).text.toString())
        val refund = help.findViewById<View>(R.id.help_center_request_refund)
        refund.performClick()
        // Each refund starts a loading screen first and then a message screen, as two separate
        // starts; the second carries the success text.
        assertTrue(help.nextStarted().getBooleanExtra("INTENT_IS_LOADING", false))
        assertEquals(help.getString(R.string.help_center_refund_succeeded), help.nextStarted().getStringExtra("INTENT_MESSAGE_RES"))
        // The second request again starts the loading screen, which is skipped here, and then an
        // AlertActivity with the failure text, so only the first refund goes through.
        refund.performClick()
        help.nextStarted()
        val refused = help.nextStarted()
        assertEquals(AlertActivity::class.java.name, refused.component?.className)
        assertEquals(help.getString(R.string.help_center_refund_failed), refused.getStringExtra("INTENT_MESSAGE_RES"))
    }
}
