/*
 * Shows a full-screen alert card with text in the icon view, a message, an optional success check
 * animation or progress spinner, and automatic dismissal. Callers start it through show, which
 * packs the content into intent extras. onCreate and onNewIntent both pass those extras through
 * init, which fills the views and restarts the dismiss timer, and then through animateEntrance. A
 * tap or the timer calls hide; the hiding flag lets the fade-out and dismissal run once.
 */
package com.syrerex.shared.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.OvershootInterpolator
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import com.airbnb.lottie.LottieAnimationView
import com.syrerex.editorphotoscamera.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AlertActivity : AppCompatActivity() {

    companion object {
        private const val INTENT_TITLE_ICON_RES = "INTENT_TITLE_ICON_RES"
        private const val INTENT_MESSAGE_RES = "INTENT_MESSAGE_RES"
        private const val INTENT_DISPLAY_SUCCESS_ANIMATION = "INTENT_DISPLAY_SUCCESS_ANIMATION"
        private const val INTENT_DURATION = "INTENT_DURATION"
        private const val INTENT_IS_LOADING = "INTENT_IS_LOADING"

        /**
         * The title is stored under the title-icon key and later shown in the icon view; duration
         * travels as milliseconds, e.g. LONG becomes 5000.
         */
        fun show(
            context: Activity,
            title: String = "",
            message: String = "",
            iconRes: Int? = null,
            displaySuccessAnimation: Boolean = false,
            duration: AlertDuration = AlertDuration.SHORT
        ) {
            context.startActivity(
                Intent(context, AlertActivity::class.java)
                    .putExtra(INTENT_TITLE_ICON_RES, title)
                    .putExtra(INTENT_MESSAGE_RES, message)
                    .putExtra(INTENT_DISPLAY_SUCCESS_ANIMATION, displaySuccessAnimation)
                    .putExtra(INTENT_DURATION, duration.toMillis())
            )
        }

        /**
         * hiding is private, so this is the only way code outside the class can set or clear it,
         * for example to let hide run again.
         */
        @JvmStatic
        fun setHidingFlag(activity: AlertActivity, hiding: Boolean) {
            activity.hiding = hiding
        }
    }

    /**
     * Parent of the dismiss timer, so cancelling it in onDestroy also cancels the timer.
     */
    private val job = SupervisorJob()
    private var dismissTimer: Job? = null
    private var hiding = false

    private fun init() {
        // The assignment replaces any other system UI flags with just the light navigation bar
        // flag.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        val displaySuccessAnimation = intent.getBooleanExtra(INTENT_DISPLAY_SUCCESS_ANIMATION, false)
        if (displaySuccessAnimation) {
            findViewById<AppCompatTextView>(R.id.alert_title_icon).text = ""
            findViewById<AppCompatTextView>(R.id.alert_title_icon).visibility = View.GONE
            findViewById<LottieAnimationView>(R.id.alert_check_animation).visibility = View.VISIBLE
            // The 500 ms wait lets the card's entrance, which starts 300 ms in, get under way
            // before the check mark plays.
            lifecycleScope.launchWhenCreated {
                delay(500)
                findViewById<LottieAnimationView>(R.id.alert_check_animation).playAnimation()
            }
        } else {
            // An empty or missing string leaves the layout's own icon text untouched.
            intent.getStringExtra(INTENT_TITLE_ICON_RES)?.takeIf { it.isNotEmpty() }?.let { icon ->
                findViewById<AppCompatTextView>(R.id.alert_title_icon).text = icon
                findViewById<AppCompatTextView>(R.id.alert_title_icon).visibility = View.VISIBLE
            }
        }
        intent.getStringExtra(INTENT_MESSAGE_RES)?.takeIf { it.isNotEmpty() }?.let { message ->
            findViewById<AppCompatTextView>(R.id.alert_message).text = message
        }
        val duration =
            intent.getLongExtra(INTENT_DURATION, AlertDuration.SHORT.toMillis())
        val isLoading = intent.getBooleanExtra(INTENT_IS_LOADING, false)
        // While loading, taps on the backdrop do nothing, so only the timer dismisses the alert.
        findViewById<ConstraintLayout>(R.id.alert_container).setOnClickListener {
            if (!isLoading) {
                hide()
            }
        }
        if (isLoading) {
            findViewById<ProgressBar>(R.id.alert_progress).visibility = View.VISIBLE
            findViewById<AppCompatTextView>(R.id.alert_title_icon).visibility = View.GONE
        } else {
            findViewById<ProgressBar>(R.id.alert_progress).visibility = View.GONE
            findViewById<AppCompatTextView>(R.id.alert_title_icon).visibility = View.VISIBLE
        }
        // init runs again for each new intent, so the previous timer is cancelled first; otherwise
        // it could hide the replacement alert early.
        dismissTimer?.cancel()
        dismissTimer = GlobalScope.launch(job + Dispatchers.Main) {
            delay(duration)
            hide()
        }
    }

    /**
     * Animates toward full opacity and scale from whatever state the layout or an earlier shrink
     * left; the card starts 200 ms after the backdrop and overshoots before settling.
     */
    private fun animateEntrance() {
        findViewById<ConstraintLayout>(R.id.alert_container).let { container ->
            container.animate()
                .alpha(1F).setStartDelay(100).setDuration(400)
                .setInterpolator(FastOutSlowInInterpolator())
                .setListener(null).start()
        }
        findViewById<CardView>(R.id.alert_content_card_view).let { container ->
            container.animate()
                .scaleX(1F).scaleY(1F).alpha(1F)
                .setStartDelay(300).setDuration(400)
                .setInterpolator(OvershootInterpolator())
                .setListener(null).start()
        }
    }

    private fun hide() {
        // The tap and the timer can both call hide; this check keeps a second call from restarting
        // the fade.
        if (hiding) {
            return
        }
        hiding = true
        // launchWhenCreated defers the work until the activity is at least created and drops it
        // once the activity is destroyed.
        lifecycleScope.launchWhenCreated {
            // The dismiss task is attached to the backdrop fade, which starts 200 ms after the
            // card begins shrinking.
            findViewById<ConstraintLayout>(R.id.alert_container).let { container ->
                container.animate()
                    .alpha(0f).setStartDelay(200)
                    .setInterpolator(FastOutSlowInInterpolator())
                    .withEndAction(AlertDismissTask(this@AlertActivity)).start()
            }
            findViewById<CardView>(R.id.alert_content_card_view).let { container ->
                container.animate()
                    .alpha(0f)
                    .scaleX(0.8f)
                    .scaleY(0.8f)
                    .setStartDelay(0).setInterpolator(FastOutSlowInInterpolator())
                    .start()
            }
        }
    }

    override fun finish() {
        super.finish()
        // Turns off the window exit transition so the view fade-out is the only visible animation.
        overridePendingTransition(0, 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.alert_activity)
        init()
        animateEntrance()
    }

    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that init reads the new extras instead of those from the
        // first launch.
        setIntent(intent)
        findViewById<CardView>(R.id.alert_content_card_view).let { container ->
            container.animate()
                .alpha(0f)
                .scaleX(0.8f)
                .scaleY(0.8f)
                .setDuration(150)
                .setStartDelay(0).setInterpolator(FastOutSlowInInterpolator())
                .withEndAction(EndCallbackTask {
                    // The content is rebuilt and the entrance replayed only after the 150 ms
                    // shrink finishes, so the swap happens out of sight.
                    init()
                    animateEntrance()
                })
                .start()
        }
    }

    // Back navigation is ignored while the alert is shown
    override fun onBackPressed() {}

    enum class AlertDuration {
        SHORT,
        LONG,
        LOADING;

        val value: Long get() = toMillis()

        fun toMillis(): Long {
            return when (this) {
                SHORT -> 3000L
                LONG -> 5000L
                LOADING -> 60000L
            }
        }
    }

}
