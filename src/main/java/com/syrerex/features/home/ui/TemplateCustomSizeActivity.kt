/*
 * Dialog-style activity where the user enters a custom template width and height, each accepted
 * only within 500..2000. updateCreateButton reparses both fields into the cached width and height
 * and enables the create button only when both are in range. Create saves the size through User,
 * sets it as a RESULT_OK intent, and then runs the shared fade-out, which finishes the activity.
 * Cancel and back run the same fade-out without setting a result. A global layout listener,
 * attached from onResume until onPause, slides the card up while the keyboard is visible.
 */
package com.syrerex.features.home.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Size
import android.view.KeyEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.OvershootInterpolator
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import app.imageutil.animateTranslate
import app.imageutil.dpToPx
import app.imageutil.hideKeyboard
import com.google.android.material.textfield.TextInputEditText
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.home.data.getContentView
import com.syrerex.features.home.data.isKeyboardVisible
import com.syrerex.features.home.data.hideKeyboard as hideKeyboardActivity
import com.syrerex.models.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class TemplateCustomSizeActivity : AppCompatActivity() {

    /**
     * Last parsed width. It is 0 when the field is empty or not a number, which keeps it out of
     * range.
     */
    private var width: Int = 0
    private var height: Int = 0
    /**
     * Guards hideWithAnimation, so repeated cancel, create or back presses start the fade-out only
     * once.
     */
    private var isHiding: Boolean = false
    /**
     * Parent of the fade-out coroutine. It is cancelled in onDestroy so that a pending launch
     * stops with the activity.
     */
    private val job: Job = Job()
    /**
     * Kept as one instance so that onPause removes the same listener that onResume added.
     */
    private val layoutListener: KeyboardLayoutListener = KeyboardLayoutListener()

    companion object {
        const val DEFAULT_FLAGS = 0

        // With a null requestCode no result is expected. Otherwise the caller receives the size
        // extras under that request code.
        fun start(context: Activity, requestCode: Int?) {
            val intent = Intent(context, TemplateCustomSizeActivity::class.java)
            if (requestCode == null) {
                context.startActivity(intent)
            } else {
                context.startActivityForResult(intent, requestCode)
            }
        }

        // Lets code outside the class re-run the private updateCreateButton.
        fun refreshCreateButton(activity: TemplateCustomSizeActivity) {
            activity.updateCreateButton()
        }
    }

    fun onCreateClick(view: View) {
        hideKeyboardActivity()
        saveAndClose()
    }

    fun onCancelClick(view: View) {
        hideKeyboardActivity()
        hideWithAnimation()
    }

    /**
     * Done on the height field hides the keyboard and saves only when both cached values are in
     * range. Every action, including the ignored ones, is reported as handled by returning true.
     */
    fun onHeightEditorAction(
        textView: TextView, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            findViewById<TextInputEditText>(R.id.template_custom_size_height_edit_text).hideKeyboard()
            if (width in 500..2000 && height in 500..2000) saveAndClose()
        }
        return true
    }

    private final fun updateCreateButton() {
        // An empty field, a non-number or a value beyond Int range throws on toInt and becomes 0.
        // For example, "abc" gives 0 and the button stays disabled.
        width = try {
            findViewById<TextInputEditText>(R.id.template_custom_size_width_edit_text).text.toString().toInt()
        } catch (e: Exception) {
            0
        }

        height = try {
            findViewById<TextInputEditText>(R.id.template_custom_size_height_edit_text).text.toString().toInt()
        } catch (e: Exception) {
            0
        }
        // Both bounds are inclusive. 500 by 2000 enables the button, while 499 by 1000 disables it
        // at alpha 0.3.
        if (width in 500..2000) {
            if (height in 500..2000) {
                findViewById<AppCompatTextView>(R.id.template_custom_size_create).isEnabled = true
                findViewById<AppCompatTextView>(R.id.template_custom_size_create).alpha = 1.0F
                return
            }
        }
        findViewById<AppCompatTextView>(R.id.template_custom_size_create).isEnabled = false
        findViewById<AppCompatTextView>(R.id.template_custom_size_create).alpha = 0.30F
    }

    private final fun hideWithAnimation() {
        if (!this.isHiding) {
            this.isHiding = true
            // Runs on the main thread as a child of job, so cancelling job in onDestroy drops it.
            GlobalScope.launch(this.job + Dispatchers.Main) {
                // If either view is missing, nothing animates and finish is not reached from here.
                if (findViewById<ConstraintLayout>(R.id.template_custom_size_container) == null || findViewById<CardView>(
                        R.id.template_custom_size_card_view
                    ) == null
                ) {
                    return@launch
                }
                // Only the container animation calls finish, at its end after a 200 ms delay. The
                // card starts shrinking immediately, so its fade plays before the activity closes.
                findViewById<ConstraintLayout>(R.id.template_custom_size_container).animate()
                    .alpha(0.0f).setStartDelay(200.toLong())
                    .setInterpolator(FastOutSlowInInterpolator()).withEndAction(this@TemplateCustomSizeActivity::finish)
                    .start()
                findViewById<CardView>(R.id.template_custom_size_card_view).animate()
                    .alpha(0.0f).scaleX(0.8f)
                    .scaleY(0.8f).setStartDelay(0.toLong()).setInterpolator(FastOutSlowInInterpolator()).start()
            }
        }
    }

    /**
     * Saves the values cached by the last updateCreateButton rather than reading the fields again.
     */
    private final fun saveAndClose() {
        User.saveCustomSize(Size(width, height))

        val intent = Intent()
        intent.putExtra("INTENT_CUSTOM_SIZE_WIDTH", width)
        intent.putExtra("INTENT_CUSTOM_SIZE_HEIGHT", height)
        // The caller reads the size from the two extras.
        setResult(Activity.RESULT_OK, intent)
        // The result is set before the fade-out reaches finish, because a result set after finish
        // is not delivered to the caller.
        hideWithAnimation()
    }

    override fun finish() {
        super.finish()
        // Zero resources suppress the window transition, leaving the fade-out as the only visible
        // exit.
        overridePendingTransition(0, 0)
    }

    /**
     * Back plays the fade-out instead of closing immediately; finish comes from the animation's
     * end action.
     */
    override fun onBackPressed() {
        hideWithAnimation()
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.home_template_custom_size)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        val customSize = User.getCustomSize()
        // A stored size outside 500..2000 is neither cached nor shown, so that field starts empty
        // and its value stays 0.
        if (customSize.width in 500..2000) {
            width = customSize.width
            findViewById<TextInputEditText>(R.id.template_custom_size_width_edit_text).setText(customSize.width.toString())
        }
        if (customSize.height in 500..2000) {
            height = customSize.height
            findViewById<TextInputEditText>(R.id.template_custom_size_height_edit_text).setText(customSize.height.toString())
        }
        findViewById<AppCompatTextView>(R.id.template_custom_size_subtitle).setText("(500 ↔ 2000)")
        findViewById<TextInputEditText>(R.id.template_custom_size_width_edit_text).addTextChangedListener(WidthTextWatcher(this))
        findViewById<TextInputEditText>(R.id.template_custom_size_height_edit_text).addTextChangedListener(HeightTextWatcher(this))
        findViewById<TextInputEditText>(R.id.template_custom_size_width_edit_text).setOnEditorActionListener(HeightFocusEditorActionListener(this))
        findViewById<TextInputEditText>(R.id.template_custom_size_height_edit_text).setOnEditorActionListener(CustomSizeEditorActionListener(this))
        findViewById<CardView>(R.id.template_custom_size_card_view).setOnClickListener(NoOpClickListener.INSTANCE)
        findViewById<AppCompatTextView>(R.id.template_custom_size_cancel).setOnClickListener {
            onCancelClick(it)
        }
        findViewById<AppCompatTextView>(R.id.template_custom_size_create).setOnClickListener  {
            onCreateClick(it)
        }
        // Sets the button state from the prefilled values before the user types anything.
        updateCreateButton()
        // The container and card start hidden, with the card also at 0.8 scale. The entry
        // animation fades the container in after 100 ms, then overshoots the card to full size
        // after 300 ms, and runs ShowWidthKeyboardRunnable when the card finishes.
        findViewById<ConstraintLayout>(R.id.template_custom_size_container).setAlpha(0.0f)
        findViewById<CardView>(R.id.template_custom_size_card_view).setAlpha(0.0f)
        findViewById<CardView>(R.id.template_custom_size_card_view).setScaleX(0.8f)
        findViewById<CardView>(R.id.template_custom_size_card_view).setScaleY(0.8f)
        findViewById<ConstraintLayout>(R.id.template_custom_size_container).setAlpha(0.0f)
        findViewById<ConstraintLayout>(R.id.template_custom_size_container).animate()
            .alpha(1.0f).setStartDelay(100.toLong())
            .setDuration(400L)
            .setInterpolator(FastOutSlowInInterpolator())
            .setListener(null)
            .start()
        findViewById<CardView>(R.id.template_custom_size_card_view).animate().scaleX(1.0f)
            .scaleY(1.0f).alpha(1.0f).setStartDelay(300.toLong())
            .setDuration(400L)
            .setInterpolator(OvershootInterpolator()).setListener(null)
            .withEndAction(ShowWidthKeyboardRunnable(this)).start()
    }

    override fun onDestroy() {
        super.onDestroy()
        this.job.cancel()
    }

    /**
     * Removal mirrors onResume, so the keyboard listener is attached only while the activity is
     * resumed.
     */
    override fun onPause() {
        super.onPause()
        val viewTreeObserver = getContentView().viewTreeObserver
        if (viewTreeObserver != null) {
            viewTreeObserver.removeOnGlobalLayoutListener(this.layoutListener)
        }
    }

    override fun onResume() {
        super.onResume()
        val viewTreeObserver = getContentView().viewTreeObserver
        if (viewTreeObserver != null) {
            viewTreeObserver.addOnGlobalLayoutListener(this.layoutListener)
        }
    }

    // Moves the card up while the keyboard is shown
    private inner class KeyboardLayoutListener : ViewTreeObserver.OnGlobalLayoutListener {
        /**
         * Last seen keyboard state. It starts false, so the first layout pass with the keyboard
         * open moves the card.
         */
        private var wasKeyboardVisible: Boolean = false

        override fun onGlobalLayout() {
            val keyboardVisible = this@TemplateCustomSizeActivity.isKeyboardVisible()
            // Global layout fires often. Acting only on a change keeps the card from re-animating
            // on every pass.
            if (keyboardVisible != this.wasKeyboardVisible) {
                this.wasKeyboardVisible = keyboardVisible
                // Moves the card up by 128 dp while the keyboard is visible and back to 0 when it
                // hides.
                findViewById<CardView>(R.id.template_custom_size_card_view).animateTranslate(
                    translationY = if (this@TemplateCustomSizeActivity.isKeyboardVisible()) -dpToPx(128.0f) else 0.0f
                )
            }
        }
    }
}
