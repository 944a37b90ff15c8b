/*
 * Opens FeatureVideoActivity for the batch-mode feature and checks that its ExoPlayer loads the
 * bundled video, loops it and shows the feature's name. It also checks that the close button
 * finishes the screen with RESULT_OK and the feature's id. The private player field is read by
 * reflection, and the main looper is advanced until the player is ready or ten seconds pass.
 */
package com.syrerex.features.feature_video.ui

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.syrerex.editorphotoscamera.R
import com.syrerex.models.FeatureHighlight
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FeatureVideoActivityTest {

    @Test
    fun playsTheFeatureVideoInALoopAndClosesWithTheFeatureId() {
        // The feature is passed by its enum ordinal, so the screen has to map the number back to
        // BATCH_MODE.
        val intent = Intent().putExtra("INTENT_FEATURE", FeatureHighlight.BATCH_MODE.ordinal)
        val controller = Robolectric.buildActivity(FeatureVideoActivity::class.java, intent).setup()
        val activity = controller.get()
        // The player is a private field read by reflection, so renaming it breaks this test at
        // this line.
        val player = FeatureVideoActivity::class.java.getDeclaredField("player")
            .apply { isAccessible = true }.get(activity) as SimpleExoPlayer
        val deadline = System.currentTimeMillis() + 10_000
        while (player.playbackState != Player.STATE_READY && System.currentTimeMillis() < deadline) {
            // idleFor moves the looper's clock on by 50 ms so that the player's posted work runs,
            // and the real sleep gives its own threads time to prepare the media.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        assertEquals(Player.STATE_READY, player.playbackState)
        assertEquals("asset:///video/batch_mode.mp4", player.currentMediaItem?.localConfiguration?.uri.toString())
        assertEquals(Player.REPEAT_MODE_ALL, player.repeatMode)
        assertEquals("Batch mode", activity.findViewById<TextView>(R.id.feature_video_feature_name).text.toString())

        activity.findViewById<android.view.View>(R.id.feature_video_close).performClick()
        // Two seconds of looper time let any posted or delayed closing work run before the result
        // code and intent are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("batch_mode", shadowOf(activity).resultIntent.getStringExtra("INTENT_FEATURE_ID"))
    }
}
