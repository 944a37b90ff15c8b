/*
 * Getters for the video player screen's six views, each a findViewById on the receiving Activity.
 * The ProgressBar pair and the ExoPlayer PlayerView are typed, so callers reach their members
 * directly.
 */
package kotlinx.android.synthetic.main.video_player_activity

import android.app.Activity
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.google.android.exoplayer2.ui.PlayerView
import com.syrerex.editorphotoscamera.R

// The views of video_player_activity, looked up on each access.

val Activity.video_player_image get() = findViewById<AppCompatImageView>(R.id.video_player_image)
val Activity.video_player_loading get() = findViewById<ProgressBar>(R.id.video_player_loading)
val Activity.video_player_progress get() = findViewById<ProgressBar>(R.id.video_player_progress)
/**
 * Typed as plain View, so only View members are reachable without a cast.
 */
val Activity.video_player_gradient get() = findViewById<View>(R.id.video_player_gradient)
val Activity.video_player_title get() = findViewById<TextView>(R.id.video_player_title)
val Activity.video_player_player_view get() = findViewById<PlayerView>(R.id.video_player_player_view)
