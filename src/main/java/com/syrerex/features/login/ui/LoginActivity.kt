/*
 * Runs a login screen with email sign-in plus Facebook and a second provider button. The email
 * path asks for a six-character magic code when a remote-config flag read in onCreate is on, and
 * for an emailed sign-in link when it is off. Taps and editor actions check the input, set the
 * matching button to loading, and call a Koin-provided LoginViewModel. Results come back as State
 * objects on loginStateLiveData, and handleAuthState turns them into alerts, dialogs or a
 * MotionLayout switch to the code inputs. Incoming intents with a code extra or a link URI fill
 * the code fields or finish link sign-in. Closing the success alert with RESULT_OK (request code
 * 100) finishes this activity with RESULT_OK.
 */
package com.syrerex.features.login.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.lifecycle.viewModelScope
import app.analytics.AnalyticsTracker
import app.exception.AppException
import com.google.firebase.auth.FirebaseAuthActionCodeException
import com.google.firebase.auth.FirebaseAuthException
import com.syrerex.application.AppSession
import com.syrerex.application.RemoteConfigManager
import com.syrerex.application.state.State
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.home.data.getErrorEmoji
import com.syrerex.features.home.data.getErrorMessage
import com.syrerex.features.home.data.hideKeyboard
import com.syrerex.features.home.data.isValidEmail
import com.syrerex.shared.ui.AlertActivity
import com.syrerex.shared.ui.PhotoRoomButton
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.getViewModel

/**
 * No view references are cached. Each method looks its views up by id again, so all of them depend
 * on the layout set in onCreate and on those ids being in it.
 */
class LoginActivity: AppCompatActivity() {

    // The login view model, created lazily
    private val viewModel: LoginViewModel by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // Koin resolves the view model for this activity on first access, normally the
        // initialize() call in onCreate. The SYNCHRONIZED lock makes concurrent first reads, such
        // as through provideViewModel, share one instance.
        getViewModel(clazz = LoginViewModel::class)
    }

    // Whether the login uses a magic code
    private var magicCodeEnabled = false

    // Get the magic code inputs as a single string
    private val magicCode: String
        get()
        {
            // The fields are looked up again on each read, so the value always matches what is on
            // screen. Their texts are joined in order 1 to 6: fields holding A, B, C and three
            // empty ones give "ABC", length 3.
            val magicCodeInputs = arrayListOf<AppCompatEditText>(
                findViewById(R.id.login_magic_code_1),
                findViewById(R.id.login_magic_code_2),
                findViewById(R.id.login_magic_code_3),
                findViewById(R.id.login_magic_code_4),
                findViewById(R.id.login_magic_code_5),
                findViewById(R.id.login_magic_code_6))
            var magicCode = ""
            for (magicCodeInput in magicCodeInputs) {
                magicCode += magicCodeInput.text
            }

            return magicCode
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before any findViewById, since every lookup in this class needs this layout.
        setContentView(R.layout.login_activity)

        // Read before any listener is attached, so the first tap already sees the right mode.
        magicCodeEnabled = RemoteConfigManager.getBoolean(RemoteConfigManager.RemoteConfigKey.ANDROID_SHOULD_USE_MAGIC_CODE)

        // Setup the login view Model
        viewModel.initialize()

        // Setup the toolbar
        setSupportActionBar(findViewById<Toolbar>(R.id.login_toolbar))
        // The up arrow shown here is handled in onOptionsItemSelected, which maps it to back
        // navigation.
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The login email field, call submit once the send button is clicked
        val emailField = findViewById<AppCompatEditText>(R.id.login_email_address)
        emailField.addTextChangedListener(EmailInputWatcher(this))

        // The lambda passes along onEmailEditorAction's Boolean, which tells the field whether the
        // action was consumed.
        findViewById<AppCompatEditText>(R.id.login_email_address).setOnEditorActionListener { view, actionId, event -> onEmailEditorAction(view, actionId, event) }

        val loginWithEmailButton: PhotoRoomButton = findViewById(R.id.login_with_email)
        loginWithEmailButton.setOnClickListener { view -> onLoginWithEmailClick(view) }

        val loginWithFacebookButton : PhotoRoomButton = findViewById(R.id.login_with_facebook)
        loginWithFacebookButton.setOnClickListener { view -> onFacebookLoginClick(view) } // Sign in with Facebook

        val loginWithAppleButton : PhotoRoomButton = findViewById(R.id.login_with_apple)
        loginWithAppleButton.setOnClickListener(LoginButtonClickListener(this)) // Sign in with Apple

        // This list has the same order as the one in the magicCode getter. Each listener gets a
        // field's index in it, so reordering the ids changes which field counts as first or last.
        val magicCodeInputs = arrayListOf<AppCompatEditText>(
            findViewById(R.id.login_magic_code_1),
            findViewById(R.id.login_magic_code_2),
            findViewById(R.id.login_magic_code_3),
            findViewById(R.id.login_magic_code_4),
            findViewById(R.id.login_magic_code_5),
            findViewById(R.id.login_magic_code_6))

        // Setup the magic code inputs
        for (i in magicCodeInputs.indices) {
            // AllCaps is added to the filters already on the field rather than replacing them, so
            // typed letters are upper-cased.
            val magicCodeInput = magicCodeInputs[i]
            // Convert the input to caps
            magicCodeInput.filters += InputFilter.AllCaps()
            // When the user presses the backspace on any of the inputs
            magicCodeInput.setOnKeyListener(BackspaceKeyListener(magicCodeInput, magicCodeInputs, i))
            // When the user fills the input to go to the next input
            magicCodeInput.addTextChangedListener(FocusAdvanceWatcher(magicCodeInput, magicCodeInputs, i))
            // When the input field changes
            magicCodeInput.addTextChangedListener(MagicCodeFocusWatcher(this, i))
            // When the input field enter button is pressed
            if (i >= magicCodeInputs.size - 1) {
                // With six fields, the condition is true only for index 5. Only the last field
                // submits from the keyboard.
                magicCodeInput.setOnEditorActionListener { view, actionId, event -> onMagicCodeEditorAction(view, actionId, event) }
            }
        }

        // The magic code submit button click listener
        val magicCodeSubmit: PhotoRoomButton = findViewById(R.id.login_magic_code_submit)
        magicCodeSubmit.setOnClickListener { view -> onMagicCodeSubmitClick(view) }

        // The magic code cancel button
        val magicCodeCancel: AppCompatTextView = findViewById(R.id.login_magic_code_cancel)
        // Cancelling clears the session email and plays the transition back to the email form.
        magicCodeCancel.setOnClickListener { view -> onMagicCodeCancelClick(view) }

        // With the flag on and an email already in the session, the screen goes straight to code
        // entry. resetMagicCodeFields clears the six fields and puts that email into the prompt.
        if (magicCodeEnabled) {
            findViewById<AppCompatTextView>(R.id.login_message).setText(R.string.login_magic_code_message)
            // Check if we already have the user's email
            if (AppSession.email.isNotEmpty()) {
                resetMagicCodeFields()
            }
        } else {
            findViewById<AppCompatTextView>(R.id.login_message).setText(R.string.login_message)
        }

        // Listener for live data changes
        viewModel.loginStateLiveData.observe(this) { state ->
            handleAuthState(state)
        }

        // Check if we want to sign in via email link
        if (intent.data != null) {
            // Only a launch intent carrying a data URI is handled here. onNewIntent passes every
            // new intent through.
            handleIntent(intent)
        }
    }

    // Handle when a new intent is created
    public override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Any new intent goes to handleIntent, even one with neither a code extra nor a data URI.
        // That case ends in showError(null) and the generic alert.
        handleIntent(intent)
    }

    private fun onMagicCodeSubmitClick(view: View) {
        submitMagicCode()
    }

    // Handle when the magic code editor action happens
    // Call the magic code verification
    private fun onMagicCodeEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {

        // Only the GO action acts, and only when six characters are entered. Reading
        // isMagicCodeValid also updates the submit button's rounding.
        if (actionId == EditorInfo.IME_ACTION_GO) {
            if (isMagicCodeValid) {
                submitMagicCode()
            }
        }

        // Returns true for every action, so the last field consumes the IME action even when
        // nothing is submitted.
        return true
    }

    private fun onLoginWithEmailClick(view: View)
    {
        // With the flag on, the button requests a code (submitEmail). With it off, it requests a
        // sign-in link (sendMagicCode).
        if (magicCodeEnabled) {
            submitEmail()
        } else {
            sendMagicCode()
        }
    }

    private fun onFacebookLoginClick(view: View)
    {
        val facebookButton : PhotoRoomButton = findViewById(R.id.login_with_facebook)
        // The button stays loading until a later state or error calls hideLoading. The provider's
        // result comes back through onActivityResult, which forwards it to the view model's
        // Facebook callback manager.
        facebookButton.setLoading(true)
        viewModel.signInWithFacebook(this)
    }

    // Go back to the email input from magic code
    private fun onMagicCodeCancelClick(view: View)
    {
        // Clearing the email stops onCreate from jumping straight to code entry the next time this
        // screen is created with the flag on.
        AppSession.email = ""

        // The transition has to be set before transitionToEnd, because transitionToEnd runs
        // whichever transition is current.
        findViewById<MotionLayout>(R.id.login_motion_layout).setTransition(R.id.transition_to_default_login)
        findViewById<MotionLayout>(R.id.login_motion_layout).transitionToEnd()
    }

    // Handle when the login button is pressed from the email field
    private fun onEmailEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        /**
         * NOTE: When activating send from the email field
         * activate only if rounded, meaning all the email requirements are valid
         */
        val loginButton : PhotoRoomButton = findViewById(R.id.login_with_email)
        // The button's rounded state is the validity signal here. If it is not rounded, or the
        // action is not SEND, false is returned and the field does its default handling.
        if (actionId == EditorInfo.IME_ACTION_SEND && loginButton.isRounded()) {
            if (magicCodeEnabled) {
                submitEmail()
            } else {
                sendMagicCode()
            }
            return true
        }
        return false
    }

    // Submit the email that was given
    private fun submitEmail() {
        // Close the keyboard
        hideKeyboard()

        val loginButton : PhotoRoomButton = findViewById(R.id.login_with_email)
        // Loading is set before validation, so the invalid branch below has to clear it again.
        loginButton.setLoading(true)

        val emailField = findViewById<AppCompatEditText>(R.id.login_email_address)
        val email = emailField.editableText.toString()
        if (email.isNotEmpty() && isValidEmail(email))
        {
            // Send email with magic code
            AnalyticsTracker.logEvent("Login:Start", mapOf("Login Service" to "Email"))
            // Launched in viewModelScope, which is tied to the view model rather than this
            // activity. Nothing is handled here; the button keeps loading until a state reaches
            // handleAuthState.
            viewModel.viewModelScope.launch { viewModel.signInWithEmailForMagicCode(email) }
        }
        else
        {
            loginButton.setLoading(false)
            val title = "\ud83d\udeab"
            val message = getString(R.string.login_email_not_valid)
            val duration = AlertActivity.AlertDuration.SHORT

            // AlertActivity is set up only through these string keys. The title goes under the
            // icon key as an emoji string, and the duration as its value field.
            val intent = Intent(this, AlertActivity::class.java)
                .putExtra("INTENT_TITLE_ICON_RES", title)
                .putExtra("INTENT_MESSAGE_RES", message)
                .putExtra("INTENT_DISPLAY_SUCCESS_ANIMATION", false)
                .putExtra("INTENT_DURATION", duration.value)

            startActivity(intent)
        }
    }

    // Send the sign-in link to the email that was given
    private fun sendMagicCode() {
        // Close the keyboard
        hideKeyboard()

        val loginButton : PhotoRoomButton = findViewById(R.id.login_with_email)
        loginButton.setLoading(true)

        val emailField = findViewById<AppCompatEditText>(R.id.login_email_address)
        val email = emailField.editableText.toString()
        if (email.isNotEmpty() && isValidEmail(email))
        {
            // Unlike submitEmail, this call is not launched in a coroutine. The outcome arrives as
            // MagicLinkSent or MagicLinkNotSent through handleAuthState, or the button stays
            // loading.
            viewModel.sendMagicLink(email)
        }
        else
        {
            loginButton.setLoading(false)
            val title = "\ud83d\udeab"
            val message = getString(R.string.login_email_not_valid)
            val duration = AlertActivity.AlertDuration.SHORT

            val intent = Intent(this, AlertActivity::class.java)
                .putExtra("INTENT_TITLE_ICON_RES", title)
                .putExtra("INTENT_MESSAGE_RES", message)
                .putExtra("INTENT_DISPLAY_SUCCESS_ANIMATION", false)
                .putExtra("INTENT_DURATION", duration.value)

            startActivity(intent)
        }
    }

    // Submit the magic code that was given
    private fun submitMagicCode() {
        // Close the keyboard
        hideKeyboard()

        val magicCodeLoginButton : PhotoRoomButton = findViewById(R.id.login_magic_code_submit)
        magicCodeLoginButton.setLoading(true)

        // The code is read into a local first, so the coroutine sends the text as it is at tap
        // time even if the fields change later.
        val magicCode = magicCode
        // The activity is passed along with the code; the outcome reaches handleAuthState as a
        // state.
        viewModel.viewModelScope.launch { viewModel.authenticateUserWithMagicCode(magicCode, this@LoginActivity) }
    }

    private fun handleIntent(intent: Intent?)
    {
        // A non-empty code extra wins over a link. The link becomes an empty string when there is
        // no data URI.
        val magicCode = intent?.getStringExtra("INTENT_MAGIC_CODE")
        val link = intent?.data?.toString().orEmpty()

        if (magicCode.isNullOrEmpty()) {
            if (link.isNotEmpty()) {
                val loginButton: PhotoRoomButton = findViewById(R.id.login_with_email)
                loginButton.setLoading(true)

                // The email button is set to loading while the link is checked, since no code
                // field is involved in this path.
                viewModel.signInWithEmailLink(this, link)
            } else {
                // Error, no magic code nor link
                showError(null)
            }
        } else {
            // Switches to code entry, then fills one field per character. getOrNull turns missing
            // positions into null, so "AB12" fills four fields and leaves 5 and 6 empty.
            // Characters after the sixth are dropped, and nothing is submitted automatically.
            resetMagicCodeFields()

            // Fill the magic code fields
            findViewById<AppCompatEditText>(R.id.login_magic_code_1).setText(magicCode.getOrNull(0)?.toString())
            // Each setText fires the text watchers attached in onCreate, just as typing would.
            findViewById<AppCompatEditText>(R.id.login_magic_code_2).setText(magicCode.getOrNull(1)?.toString())
            findViewById<AppCompatEditText>(R.id.login_magic_code_3).setText(magicCode.getOrNull(2)?.toString())
            findViewById<AppCompatEditText>(R.id.login_magic_code_4).setText(magicCode.getOrNull(3)?.toString())
            findViewById<AppCompatEditText>(R.id.login_magic_code_5).setText(magicCode.getOrNull(4)?.toString())
            findViewById<AppCompatEditText>(R.id.login_magic_code_6).setText(magicCode.getOrNull(5)?.toString())
        }
    }

    // Whether all six magic code characters are entered,
    // the submit button is rounded accordingly
    internal val isMagicCodeValid: Boolean
        get()
        {
            // Each read has a side effect: five characters un-round the submit button and return
            // false, while six round it and return true.
            val magicCodeLength = magicCode.length
            val sendButton : PhotoRoomButton = findViewById(R.id.login_magic_code_submit)
            sendButton.setRounded(magicCodeLength == 6)
            return magicCodeLength == 6
        }

    private fun resetMagicCodeFields()
    {
        // Clearing all six fields makes the next magicCode read start from an empty string.
        findViewById<AppCompatEditText>(R.id.login_magic_code_1).setText("")
        findViewById<AppCompatEditText>(R.id.login_magic_code_2).setText("")
        findViewById<AppCompatEditText>(R.id.login_magic_code_3).setText("")
        findViewById<AppCompatEditText>(R.id.login_magic_code_4).setText("")
        findViewById<AppCompatEditText>(R.id.login_magic_code_5).setText("")
        findViewById<AppCompatEditText>(R.id.login_magic_code_6).setText("")

        val messageMagicCode : AppCompatTextView = findViewById(R.id.login_message_magic_code)
        // The prompt uses AppSession.email at this moment, so the email has to be stored before
        // this runs.
        messageMagicCode.text = getString(R.string.login_enter_magic_code, AppSession.email)

        findViewById<MotionLayout>(R.id.login_motion_layout).setTransition(R.id.transition_to_magic_code)
        // Also runs when a code has just been sent, so repeat requests always show empty fields.
        findViewById<MotionLayout>(R.id.login_motion_layout).transitionToEnd()
    }

    /**
     * States are matched by type. Any state not listed here is ignored without stopping button
     * loading.
     */
    private fun handleAuthState(state: State?) {
        if (state != null) {
            if (state is LoginViewModel.UserLoggedSuccessfully) {
                // Stop all button loading events
                hideLoading()

                val message = getString(R.string.login_success_title)
                // Request code 100 has to match the check in onActivityResult, which finishes the
                // login when this alert returns RESULT_OK.
                val requestCode: Int? = 100
                val duration = AlertActivity.AlertDuration.SHORT

                val intent = Intent(this, AlertActivity::class.java)
                    .putExtra("INTENT_TITLE_ICON_RES", "\ud83c\udf89")
                    .putExtra("INTENT_MESSAGE_RES", message)
                    .putExtra("INTENT_DISPLAY_SUCCESS_ANIMATION", false)
                    .putExtra("INTENT_DURATION", duration.value)

                if (requestCode != null) {
                    startActivityForResult(intent, requestCode)
                } else {
                    startActivity(intent)
                }
            } else if (state is LoginViewModel.MagicLinkNotSent) {
                // Every failure state goes through showError, which also stops all button loading.
                showError(state.exception)
            } else if (state is LoginViewModel.MagicLinkSent) {
                hideLoading()
                // The link path keeps the current form and only shows a dialog. The code path
                // below first clears the fields and switches to code entry.
                AlertDialog.Builder(this)
                    .setMessage(R.string.login_email_sent)
                    .setPositiveButton(R.string.login_email_open_app, OpenEmailAppDialogListener(this))
                    .setNegativeButton(R.string.generic_button_done, DismissDialogNoOpListener.INSTANCE)
                    .show()
            } else if (state is LoginViewModel.MagicCodeNotSent) {
                showError(state.exception)
            } else if (state is LoginViewModel.MagicCodeSent) {
                hideLoading()
                resetMagicCodeFields()
                AlertDialog.Builder(this)
                    .setMessage(R.string.login_email_with_magic_code_sent)
                    .setPositiveButton(R.string.login_email_open_app, OpenEmailAppClickListener(this))
                    .setNegativeButton(R.string.generic_button_done, DismissDialogListener.INSTANCE)
                    .show()
            } else if (state is LoginViewModel.MagicCodeNotAuthenticated) {
                showError(state.exception)
            } else if (state is LoginViewModel.UserNotLogged) {
                showError(state.exception)
            }
        }
    }

    // ========================================================================================
    //  Error Handling
    // ========================================================================================

    private fun showError(e: Exception?) {
        // Stop all button loading events
        hideLoading()

        // Every alert in this method uses the short duration.
        val duration = AlertActivity.AlertDuration.SHORT

        // hideLoading runs first, so every button stops loading even when no alert follows. An
        // action-code error and AppException take their emoji and message from the error helpers.
        // A FirebaseAuthException whose code is
        // "ERROR_WEB_CONTEXT_CANCELED" shows nothing, and any other exception, or null, gets the
        // generic unknown-error alert.
        if (e is FirebaseAuthActionCodeException) {
            // Display the proper emoji
            val resourceEmoji: String = e.getErrorEmoji()

            // Get the proper error message
            val resourceMessage = e.getErrorMessage(this)

            // This branch must stay before the FirebaseAuthException check because
            // FirebaseAuthActionCodeException extends FirebaseAuthException; swapping them would
            // send action-code errors to the general branch.
            val intent = Intent(this, AlertActivity::class.java)
                .putExtra("INTENT_TITLE_ICON_RES", resourceEmoji)
                .putExtra("INTENT_MESSAGE_RES", resourceMessage)
                .putExtra("INTENT_DURATION", duration.value)

            startActivity(intent)
        } else if (e is FirebaseAuthException) {
            // No alert when the web sign in flow was canceled
            if(e.errorCode != "ERROR_WEB_CONTEXT_CANCELED") {
                // Display the proper emoji
                val resourceEmoji: String = e.getErrorEmoji()

                // Get the proper error message
                val resourceMessage = e.getErrorMessage(this)

                // These typed-error alerts leave out the success-animation extra, which only the
                // generic branch sets to false.
                val intent = Intent(this, AlertActivity::class.java)
                    .putExtra("INTENT_TITLE_ICON_RES", resourceEmoji)
                    .putExtra("INTENT_MESSAGE_RES", resourceMessage)
                    .putExtra("INTENT_DURATION", duration.value)

                startActivity(intent)
            }
        }
        else if (e is AppException)
        {
            // Display the proper emoji
            val resourceEmoji: String = e.getErrorEmoji()

            // Get the proper error message
            val resourceMessage = e.getErrorMessage(this)

            val intent = Intent(this, AlertActivity::class.java)
                .putExtra("INTENT_TITLE_ICON_RES", resourceEmoji)
                .putExtra("INTENT_MESSAGE_RES", resourceMessage)
                .putExtra("INTENT_DURATION", duration.value)

            startActivity(intent)
        }
        else
        {
            val resourceEmoji = "\ud83d\ude15"
            val resourceMessage = getString(R.string.login_error_unknown)

            val intent = Intent(this, AlertActivity::class.java)
                .putExtra("INTENT_TITLE_ICON_RES", resourceEmoji)
                .putExtra("INTENT_MESSAGE_RES", resourceMessage)
                .putExtra("INTENT_DISPLAY_SUCCESS_ANIMATION", false)
                .putExtra("INTENT_DURATION", duration.value)

            startActivity(intent)
        }
    }

    // ========================================================================================
    //  Activity Result Handling
    // ========================================================================================

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The superclass is called first, so fragments and other registered handlers still get the
        // result.
        super.onActivityResult(requestCode, resultCode, data)

        // Only request code 100 with RESULT_OK finishes. Code 100 with any other result falls into
        // the Facebook branch below.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            // The success alert was closed, finish the login
            setResult(Activity.RESULT_OK)
            finish()
        } else {
            // Attempt to parse the results from the Facebook login flow
            val facebookCallback = viewModel.facebookCallbackManager
            // The result is forwarded only when the view model holds a callback manager; otherwise
            // it is dropped.
            if (facebookCallback != null) {
                facebookCallback.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar up arrow acts like the back button. Other items return false so other
        // handlers can take them.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed()
            return true
        }
        return false
    }

    // ========================================================================================
    //  Loading Handling
    // ========================================================================================

    private fun hideLoading() {
        // Hide all button loading
        findViewById<PhotoRoomButton>(R.id.login_with_email).setLoading(false)
        findViewById<PhotoRoomButton>(R.id.login_with_apple).setLoading(false)
        findViewById<PhotoRoomButton>(R.id.login_with_facebook).setLoading(false)
        findViewById<PhotoRoomButton>(R.id.login_magic_code_submit).setLoading(false)
    }

    companion object {

        const val DEFAULT_FLAG = 0

        // Entry points for the Java listeners and the Apple sign-in callbacks.
        @JvmStatic
        fun handleEditorAction(activity: LoginActivity, v: TextView, actionId: Int, event: KeyEvent?) =
            activity.onMagicCodeEditorAction(v, actionId, event)

        @JvmStatic
        fun onLoginError(activity: LoginActivity, e: Exception?) = activity.showError(e)

        /**
         * Gives outside callers the lazily created view model. The first call creates it if
         * onCreate has not yet done so.
         */
        @JvmStatic
        fun provideViewModel(activity: LoginActivity) = activity.viewModel
    }
}
