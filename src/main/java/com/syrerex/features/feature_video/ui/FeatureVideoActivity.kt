/*
 * Shows a full-screen overlay that plays a looping video for one feature highlight, picked by an
 * index in the intent. onCreate builds an ExoPlayer on the surface view and starts playback. It
 * then fades the container in and slides the content up from far below. Back presses and taps on
 * the container or the close button all call hide(). hide() reverses the animations and finishes
 * the activity when the container fade ends, and the hiding flag lets it start only once. The
 * player created in onCreate is released in onDestroy.
 */
package com.syrerex.features.feature_video.ui

import android.graphics.PixelFormat
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.core.view.ViewCompat
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import com.syrerex.editorphotoscamera.R
import com.syrerex.models.FeatureHighlight
import app.imageutil.dpToPx
import app.imageutil.fadeIn
import app.imageutil.fadeOut
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import kotlinx.android.synthetic.main.feature_video_activity.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class FeatureVideoActivity : AppCompatActivity() {
    companion object {
        const val DEFAULT_INDEX = 0
    }

    @JvmField
    var feature: FeatureHighlight? = null
    private var player: SimpleExoPlayer? = null

    private var hiding: Boolean = false

    override fun finish() {
        super.finish()
        // Passing 0 and 0 removes the window transition, so the animation in hide() is the only
        // visible exit.
        overridePendingTransition(0, 0)
    }

    /**
     * Back is routed into hide() instead of the default finish, so the exit animation plays first.
     */
    override fun onBackPressed() {
        hide()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.feature_video_activity)

        val decorView = window.decorView
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR

        feature_video_container.setOnClickListener(::onContainerClick)
        feature_video_close.setOnClickListener(::onCloseClick)
        feature_video_content_layout.setOnClickListener(FeatureVideoClickListener.instance)

        ViewCompat.setOnApplyWindowInsetsListener(feature_video_container, FeatureVideoInsetsListener(this))

        val features = FeatureHighlight.values()
        // A missing extra gives index 0, and a negative or too-large index makes getOrNull return
        // null. For example, -1 falls back to BATCH_MODE.
        val feature = features.getOrNull(intent.getIntExtra("INTENT_FEATURE", DEFAULT_INDEX))
            ?: FeatureHighlight.BATCH_MODE

        feature_video_feature_name.setText(feature.titleRes)

        val player = SimpleExoPlayer.Builder(this).build()
        feature_video_surface_view.holder.setFormat(PixelFormat.TRANSLUCENT)
        player.setVideoSurfaceView(feature_video_surface_view)

        val source = ProgressiveMediaSource.Factory(PlayerFactoryProvider(this), DefaultExtractorsFactory())

        val mediaSource = source.createMediaSource(MediaItem.Builder().setUri(feature.videoUri).build())

        // With playWhenReady set, playback starts as soon as prepare() completes, and
        // REPEAT_MODE_ALL restarts the video at its end.
        player.playWhenReady = true
        player.repeatMode = Player.REPEAT_MODE_ALL
        player.setMediaSource(mediaSource)
        player.prepare()

        this.feature = feature
        this.player = player
        // Start state for the entry animation: the content is 960dp below and the container is
        // transparent. The container then fades in from 400ms to 800ms, and the content rises to
        // 32dp from 600ms to 1000ms.
        feature_video_content_layout.translationY = dpToPx(960f)
        feature_video_container.alpha = 0f

        feature_video_container.animate()
            .alpha(1f)
            .setStartDelay(400)
            .setDuration(400)
            .setInterpolator(FastOutSlowInInterpolator())
            .setListener(null)
            .start()

        feature_video_content_layout.animate()
            .translationY(dpToPx(32f))
            .setStartDelay(600)
            .setDuration(400)
            .setListener(null)
            .start()

        feature_video_close.fadeIn(duration = 1000)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The null-safe call covers an onCreate that did not reach the player assignment.
        player?.release()
    }

    private fun onContainerClick(view: View) {
        hide()
    }

    private fun onCloseClick(view: View) {
        hide()
    }

    // Private

    private fun hide() {
        // The flag is never reset, so later taps or back presses during the exit animation are
        // ignored.
        if (hiding) return // prevent call this twice
        hiding = true

        lifecycleScope.launch(Dispatchers.Main) {
            // Skip the animation when the views are not available
            if (feature_video_container == null || feature_video_content_layout == null) return@launch

            feature_video_close.fadeOut()

            // Only the container fade carries the end action. The content slide starts at once
            // while the fade waits 200ms, so finishing depends on the fade alone.
            val listener = FinishWithResultRunnable(this@FeatureVideoActivity)

            feature_video_container.animate()
                .alpha(0f)
                .setStartDelay(200)
                .setInterpolator(FastOutSlowInInterpolator())
                .withEndAction(listener)
                .start()

            feature_video_content_layout.animate()
                .translationY(dpToPx(960f))
                .setStartDelay(0)
                .setInterpolator(FastOutSlowInInterpolator())
                .start()
        }
    }
}
