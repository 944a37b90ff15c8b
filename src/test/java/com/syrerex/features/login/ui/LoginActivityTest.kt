/*
 * Exercises the login screen's sign-in ways against the local auth and mail replacements behind
 * the AccountScreens rule: emailed link, six-field emailed code, Facebook and Apple. Helpers open
 * the activity, wait with screens.await for the next started activity and read the alert's message
 * extra. A successful sign-in shows as the success alert started for result, whose RESULT_OK
 * finishes the screen with RESULT_OK. requestCode sends the address and draws the MotionLayout
 * into a 1×1 canvas on each poll until it reaches the code state. The magic-code flow is switched
 * on through a Remote Config default.
 */
package com.syrerex.features.login.ui

import org.robolectric.annotation.Config
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.constraintlayout.motion.widget.MotionLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.OAuthProvider
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.syrerex.application.AppSession
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.AccountScreens
import com.syrerex.models.User
import com.syrerex.shared.ui.AlertActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.LocalServices

@RunWith(RobolectricTestRunner::class)
// The parts under test set up their own container and data, without the program's start.
@Config(application = android.app.Application::class)
class LoginActivityTest {

    /**
     * Supplies the await that the waits below poll with.
     */
    @get:Rule
    val screens = AccountScreens()

    private val auth = FirebaseAuth.getInstance()
    private val codeFields = listOf(R.id.login_magic_code_1, R.id.login_magic_code_2, R.id.login_magic_code_3,
        R.id.login_magic_code_4, R.id.login_magic_code_5, R.id.login_magic_code_6)

    private fun open(intent: Intent? = null) = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()

    private fun LoginActivity.tap(id: Int) = findViewById<View>(id).performClick()

    private fun LoginActivity.alertMessage(): String? {
        var alert: Intent? = null
        // Polls until any activity has been started, keeps that intent and fails unless it is the
        // alert. Reading the started intent takes it off Robolectric's queue, so consecutive
        // alerts are read one per call.
        screens.await { shadowOf(this).nextStartedActivity?.also { alert = it } != null }
        assertEquals(AlertActivity::class.java.name, alert!!.component?.className)
        return alert!!.getStringExtra("INTENT_MESSAGE_RES")
    }

    /** The success alert opens for result; closing it finishes the screen with RESULT_OK. */
    private fun LoginActivity.finishesSignedIn() {
        var alert: Intent? = null
        screens.await { shadowOf(this).nextStartedActivityForResult?.also { alert = it.intent } != null }
        assertEquals(getString(R.string.login_success_title), alert!!.getStringExtra("INTENT_MESSAGE_RES"))
        // Hands RESULT_OK back to the screen as if the alert had closed, and that is what finishes
        // it.
        shadowOf(this).receiveResult(alert, Activity.RESULT_OK, null)
        assertTrue(isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(this).resultCode)
    }

    /**
     * Reports the step by the MotionLayout's target: at 1 it is the end state, otherwise the start
     * state.
     */
    private fun LoginActivity.step() = findViewById<MotionLayout>(R.id.login_motion_layout).let { if (it.targetPosition == 1f) it.endState else it.startState }

    /** Sends the address with the keyboard's Send key; the screen then moves to the code fields. */
    private fun LoginActivity.requestCode(email: String) {
        findViewById<EditText>(R.id.login_email_address).apply { setText(email) }.onEditorAction(EditorInfo.IME_ACTION_SEND)
        val motion = findViewById<MotionLayout>(R.id.login_motion_layout)
        val frame = Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
        screens.await { motion.draw(frame); motion.currentState == R.id.login_state_magic_code }
        assertEquals(getString(R.string.login_enter_magic_code, email),
            findViewById<TextView>(R.id.login_message_magic_code).text.toString())
    }

    /** Types each character into the field that has the focus, as the keyboard would. */
    private fun LoginActivity.type(text: String) = text.forEach { focusedField().setText(it.toString()) }

    /**
     * first throws NoSuchElementException when none of the six code fields has focus.
     */
    private fun LoginActivity.focusedField() = codeFields.map { findViewById<EditText>(it) }.first { it.isFocused }

    private fun LoginActivity.code() = codeFields.joinToString("") { findViewById<EditText>(it).text.toString() }

    /**
     * Called before open(), so the screen opened afterwards uses the code flow instead of the
     * link.
     */
    private fun useMagicCode() =
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf("android_should_use_magic_code" to true))

    @Test
    fun theEmailedLinkSignsInWhenTheAppIsOpenedWithIt() {
        val login = open()
        login.findViewById<EditText>(R.id.login_email_address).setText("ann@example.com")
        login.tap(R.id.login_with_email)
        screens.await { ShadowDialog.getLatestDialog()?.isShowing == true }

        // The link sent to this address is read back; opening the screen with it as a VIEW intent
        // completes the sign-in.
        val link = auth.getSentSignInLink("ann@example.com")
        open(Intent(Intent.ACTION_VIEW, Uri.parse(link))).finishesSignedIn()
        assertEquals("ann@example.com", auth.currentUser?.email)
        assertEquals("email", User.preferences.signInMethod)
    }

    @Test
    fun theEmailedCodeFillsSixFieldsThatAdvanceAndGoBackAndSignsIn() {
        useMagicCode()
        val login = open()
        login.requestCode("bob@example.com")
        // The code that the mail replacement holds for this address.
        val code = LocalServices.magicCode("bob@example.com")!!

        login.findViewById<EditText>(codeFields[0]).requestFocus()
        // Five characters fill fields 1 to 5 and leave the focus on the sixth, empty field.
        login.type(code.take(5))
        // Backspace in the empty last field clears the one before and goes back to it.
        login.focusedField().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
        // Runs pending main-looper work before the focus is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(codeFields[4], login.focusedField().id)
        assertEquals(code.take(4), login.code())
        // The remaining characters of the code refill fields 5 and 6.
        login.type(code.drop(4))
        assertEquals(code, login.code())

        login.tap(R.id.login_magic_code_submit)
        login.finishesSignedIn()
        assertEquals("bob@example.com", auth.currentUser?.email)
    }

    @Test
    fun wrongCodesThenTooManyShowTheirErrorsCancelGoesBackAndBadEmailsAreRefused() {
        useMagicCode()
        val login = open()
        login.findViewById<EditText>(R.id.login_email_address).setText("cy@")
        login.tap(R.id.login_with_email)
        // An address with nothing after the @ is refused with the not-valid alert.
        assertEquals(login.getString(R.string.login_email_not_valid), login.alertMessage())
        // The refused address leaves the button ready for another try, not loading.
        assertEquals(View.GONE, login.findViewById<View>(R.id.login_with_email).findViewById<View>(R.id.photoroom_button_loader).visibility)
        // An empty address leaves the button flat: the keyboard's Send does nothing.
        login.findViewById<EditText>(R.id.login_email_address).setText("")
        login.findViewById<EditText>(R.id.login_email_address).onEditorAction(EditorInfo.IME_ACTION_SEND)
        assertNull(shadowOf(login).nextStartedActivity)

        login.requestCode("cy@example.com")
        login.findViewById<EditText>(codeFields[0]).requestFocus()
        login.type("abcdef")
        // Lower-case input is stored in upper case.
        assertEquals("ABCDEF", login.code())
        val go = { login.findViewById<EditText>(codeFields[5]).onEditorAction(EditorInfo.IME_ACTION_GO) }
        // Five wrong submissions each give the validity error; the sixth is refused by the rate
        // limit instead.
        repeat(5) {
            go()
            assertEquals(login.getString(R.string.login_error_magic_code_validity), login.alertMessage())
        }
        go()
        assertEquals(login.getString(R.string.login_error_magic_code_rate_limit_exceeded), login.alertMessage())

        login.tap(R.id.login_magic_code_cancel)
        // Cancel returns to the default step and clears the stored address.
        assertEquals(R.id.login_state_default, login.step())
        assertEquals("", AppSession.email)
    }

    @Test
    fun facebookLinksTheAnonymousUser() {
        // The anonymous user from before sign-in: Facebook must link to it, so its uid stays and
        // it is no longer anonymous.
        val anonymous = auth.signInAnonymously().result.user
        val login = open()
        login.tap(R.id.login_with_facebook)
        login.finishesSignedIn()
        assertEquals(anonymous.uid, auth.currentUser?.uid)
        assertFalse(anonymous.isAnonymous)
        assertEquals("facebook", User.preferences.signInMethod)
    }

    private fun LoginActivity.appleSheet(): AppleSignInBottomSheet {
        tap(R.id.login_with_apple)
        var sheet: AppleSignInBottomSheet? = null
        // The sheet is found by its fragment tag once it has been added.
        screens.await { supportFragmentManager.findFragmentByTag("apple_sign_in_dialog_fragment")?.also { sheet = it as AppleSignInBottomSheet } != null }
        return sheet!!
    }

    @Test
    fun appleSignsInToTheAccountThatHoldsItsCredential() {
        // An account that already holds the Apple credential with id token apple-ann; the screen
        // is then opened as a separate anonymous user.
        val holder = auth.signInWithCredential(OAuthProvider.newCredentialBuilder("apple.com").setIdToken("apple-ann").build()).result.user
        auth.signOut()
        auth.signInAnonymously()
        val login = open()
        // The web page cannot load here: the sheet is driven as after Apple's redirect.
        login.appleSheet().apply { onTokenCallback!!("apple-ann"); dismiss() }
        login.finishesSignedIn()
        assertEquals(holder.uid, auth.currentUser?.uid)
    }

    @Test
    fun aFailedAppleSignInShowsAnAlert() {
        val login = open()
        // The sheet reports a failure, which the screen shows as the unknown-error alert.
        login.appleSheet().apply { onFailed!!(); dismiss() }
        assertEquals(login.getString(R.string.login_error_unknown), login.alertMessage())
    }
}
