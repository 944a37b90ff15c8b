/*
 * Signs users in through Firebase Auth using a Facebook login, an Apple id token, an email link or
 * a custom token, and publishes each outcome as a State on loginState. The sign-in paths pass
 * their credential to signInWithCredential or a completion handler, and end in postLoginSuccess or
 * postLoginFailure. Success also clears User.lastSyncDate and starts a template sync. initialize
 * must run first, because it sets auth and facebookCallbackManager. While auth is null the
 * auth-dependent methods log and return, or in linkCredential do nothing. The email a link was
 * sent to is saved in AppSession after sending and cleared just before the link is used.
 */
package com.syrerex.features.login.ui

import android.app.Activity
import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.MutableLiveData
import app.analytics.AnalyticsTracker
import app.template.sync.TemplateSyncManager
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.internal.CallbackManagerImpl
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.ActionCodeSettings
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.OAuthProvider
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import com.syrerex.application.AppSession
import com.syrerex.application.state.State
import com.syrerex.features.login.data.UserAuthApi
import com.syrerex.models.SignInMethod
import com.syrerex.models.User
import java.util.Locale
import util.log.Logger

class LoginViewModel(
    context: Context,
    internal val userDataSource: UserAuthApi,
    private val templateSyncManager: TemplateSyncManager
) : ViewModel() {

    /**
     * Only the package name string is kept from the Context, for the Android settings of the email
     * link.
     */
    private val packageName = context.packageName
    /**
     * Null until initialize; the methods that read it check for null instead of failing.
     */
    private var auth: FirebaseAuth? = null

    /**
     * Shared provider builder; initialize adds the locale parameter to it.
     */
    private val appleProvider = OAuthProvider.newBuilder("apple.com")

    /**
     * If the result carries a credential, it is sent through signInWithCredential so an anonymous
     * user can be linked. Otherwise the signed-in user is reported, and a null user becomes a
     * failure in postLoginSuccess.
     */
    private fun onSignInWithTokenResult(activity: Activity, task: Task<AuthResult>) {
        if (task.isSuccessful) {
            val user = task.result
            val credential = user?.credential
            if (credential != null) {
                signInWithCredential(activity, credential)
            } else {
                postLoginSuccess(user?.user)
            }
        } else {
            Logger.error("signInWithToken: ${task.exception?.message}")
            postLoginFailure(task.exception)
        }
    }

    /**
     * Same branching as onSignInWithTokenResult, applied to the email link result.
     */
    private fun onEmailLinkSignInResult(activity: Activity, task: Task<AuthResult>) {
        if (task.isSuccessful) {
            val user = task.result
            val credential = user?.credential
            if (credential != null) {
                signInWithCredential(activity, credential)
            } else {
                postLoginSuccess(user?.user)
            }
        } else {
            Logger.error("signInWithEmailLink: ${task.exception?.message}")
            postLoginFailure(task.exception)
        }
    }

    /**
     * Reports auth.currentUser rather than the task's user. On failure the task exception is
     * passed on and may be null.
     */
    private fun onLinkResult(task: Task<AuthResult>) {
        if (task.isSuccessful){
            postLoginSuccess(auth?.currentUser)
        } else {
            postLoginFailure(task.exception)
        }
    }

    /**
     * The saved email is what signInWithEmailLink later pairs with the incoming link. A failure
     * posts MagicLinkNotSent rather than UserNotLogged, so no Login:Failed event is logged.
     */
    private fun onMagicLinkSent(email: String, task: Task<Void>) {
        if (task.isSuccessful) {
            AppSession.saveEmailForSignIn(email)
            loginState.setValue(MagicLinkSent)
        } else {
            Logger.error("signInWithEmail: ${task.exception?.message}")
            loginState.setValue(MagicLinkNotSent(task.exception))
        }
    }

    /**
     * States posted on loginState. The result classes below compare only the wrapped exception or
     * user, so, for example, two UserNotLogged(null) values are equal.
     */
    object Loading : State()
    object MagicLinkSent : State()
    object MagicCodeSent : State()
    class UserNotLogged(val exception: Exception?) : State() {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is UserNotLogged) return false
            if (exception != other.exception) return false
            return true
        }

        override fun hashCode(): Int {
            return exception?.hashCode() ?: 0
        }

        override fun toString(): String {
            return "UserNotLogged(exception=$exception)"
        }
    }
    /**
     * The user is private, so observers can tell results apart only by type and equality.
     */
    class UserLoggedSuccessfully(private val user: FirebaseUser) : State() {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is UserLoggedSuccessfully) return false

            if (user != other.user) return false

            return true
        }

        override fun hashCode(): Int {
            return user.hashCode()
        }

        override fun toString(): String {
            return "UserLoggedSuccessfully(user=$user)"
        }
    }
    class MagicLinkNotSent(val exception: Exception?) : State() {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is MagicLinkNotSent) return false
            if (exception != other.exception) return false
            return true
        }

        override fun hashCode(): Int {
            return exception?.hashCode() ?: 0
        }

        override fun toString(): String {
            return "MagicLinkNotSent(exception=$exception)"
        }
    }
    class MagicCodeNotSent(val exception: Exception?): State() {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is MagicCodeNotSent) return false

            if (exception != other.exception) return false

            return true
        }

        override fun hashCode(): Int {
            return exception?.hashCode() ?: 0
        }

        override fun toString(): String {
            return "MagicCodeNotSent(exception=$exception)"
        }
    }

    class MagicCodeNotAuthenticated(val exception: Exception?): State() {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is MagicCodeNotAuthenticated) return false

            if (exception != other.exception) return false

            return true
        }

        override fun hashCode(): Int {
            return exception?.hashCode() ?: 0
        }

        override fun toString(): String {
            return "MagicCodeNotAuthenticated(exception=$exception)"
        }
    }

    /**
     * Written with setValue, which LiveData allows only on the main thread. Firebase Task
     * listeners added without an executor run there.
     */
    internal val loginState = MutableLiveData<State>()

    /**
     * LoginManager reports Facebook results through this manager, so initialize must create it
     * before signInWithFacebook registers its callback.
     */
    var facebookCallbackManager: CallbackManager? = null
        private set

    val loginStateLiveData: LiveData<State>
        get() = loginState

    /**
     * Preset variables
     */
    fun initialize() {
        // Must run before any sign-in call except sendMagicLink.
        auth = Firebase.auth
        facebookCallbackManager = CallbackManagerImpl()
        // Passes the device language, for example "en", to the Apple provider.
        appleProvider.addCustomParameter("locale", Locale.getDefault().language)
    }

    fun signInWithFacebook(activity: Activity) {
        AnalyticsTracker.instance.logEvent("Login:Start", mapOf("Login Service" to "Facebook"))
        // Stored before the outcome is known, so it stays set after a cancel or an error.
        User.preferences.signInMethod = SignInMethod.FACEBOOK.value
        LoginManager
            .getInstance()
            .registerCallback(facebookCallbackManager, object : FacebookCallback<LoginResult> {
                override fun onCancel() {
                    // A cancel is reported as UserNotLogged(null), the same state as a failure.
                    postLoginFailure(null)
                }

                override fun onSuccess(result: LoginResult) {
                    signInWithFacebookToken(activity, result.accessToken)
                }

                override fun onError(error: FacebookException) {
                    Logger.error("signInWithFacebook: ${error.message}")
                    postLoginFailure(error)
                }
            })
        // Starts the login flow; the outcome arrives later through the callback registered above.
        LoginManager.getInstance().logInWithReadPermissions(activity, listOf("email", "public_profile"))
    }

    private fun signInWithFacebookToken(activity: Activity, token: AccessToken) {
        // Turns the Facebook access token string into a Firebase credential, which then goes
        // through the shared linking logic.
        val credential = FacebookAuthProvider.getCredential(token.token)
        signInWithCredential(activity, credential)
    }

    internal fun signInWithCustomToken(activity: Activity, customToken: String) {
        val auth = auth
        if (auth == null) {
            Logger.error("Auth is null")
            return
        }
        // A listener bound to the activity is removed when the activity stops, so no state is
        // posted if the activity stops before completion.
        auth
            .signInWithCustomToken(customToken)
            .addOnCompleteListener(activity) { task ->
                onSignInWithTokenResult(activity, task)
            }
    }

    /**
     * With no current user or a non-anonymous user, this does a plain sign-in, which for a
     * non-anonymous user switches accounts. With an anonymous user, it links the credential so the
     * anonymous account's uid is kept.
     */
    private fun signInWithCredential(activity: Activity, credential: AuthCredential) {
        val auth = auth
        if (auth == null) {
            Logger.error("Auth is null")
            return
        }
        val user = auth.currentUser
        if (user == null) {
            linkCredential(activity, credential)
            return
        }

        if (user.isAnonymous) {
            user
                .linkWithCredential(credential)
                .addOnCompleteListener(activity) { task ->
                    onAppleLinkResult(activity, credential, task)
                }
        } else {
            linkCredential(activity, credential)
        }
    }

    /**
     * Handles the link result for every credential that reaches signInWithCredential, not only
     * Apple. If the link fails, it falls back to a plain sign-in. If the failure has no exception,
     * nothing is posted.
     */
    private fun onAppleLinkResult(
        activity: Activity,
        authCredential: AuthCredential,
        task: Task<AuthResult>
    ) {
        var credentialToLink = authCredential
        if (task.isSuccessful) {
            val user = task.result
            postLoginSuccess(user?.user)
        } else {
            val exception = task.exception
            if (exception != null) {
                // The credential belongs to another account: continue with the updated one
                if (exception is FirebaseAuthUserCollisionException) {
                    // This value can be null. In that case the original credential is retried.
                    val credential = exception.updatedCredential
                    if (credential != null) {
                        credentialToLink = credential
                    }
                }
                linkCredential(activity, credentialToLink)
            }
        }
    }

    /**
     * When auth is null, no state is posted and observers keep their last value.
     */
    private fun linkCredential(activity: Activity, authCredential: AuthCredential) {
        auth
            ?.signInWithCredential(authCredential)
            ?.addOnCompleteListener(activity) { task ->
                onLinkResult(task)
            }
    }

    /**
     * Lets the user sign in using apple's id token
     */
    fun signInWithApple(activity: Activity, appleIdToken: String) {
        AnalyticsTracker.instance.logEvent("Login:Start", mapOf("Login Service" to "Apple"))
        User.preferences.signInMethod = SignInMethod.APPLE.value
        // The credential is built from the id token alone.
        val credentialBuilder = OAuthProvider.newCredentialBuilder("apple.com")
        credentialBuilder.setIdToken(appleIdToken)
        val credential = credentialBuilder.build()
        signInWithCredential(activity, credential)
    }

    /**
     * Send magic link
     */
    fun sendMagicLink(email: String) {
        AnalyticsTracker.instance.logEvent("Login:Start", mapOf("Login Service" to "Email"))
        // handleCodeInApp must be true for email-link sign-in. The Android settings ask for
        // install when the app is missing and give a minimum version string.
        val actionCodeSettings = ActionCodeSettings
            .newBuilder()
            .setUrl("https://login.example")
            .setHandleCodeInApp(true)
            .setIOSBundleId("com.example.editorphotoscamera")
            .setAndroidPackageName(packageName, true,"53")
            .build()

        // Uses Firebase.auth directly, so this works before initialize. The listener is not bound
        // to an activity.
        Firebase.auth
            .sendSignInLinkToEmail(email, actionCodeSettings)
            .addOnCompleteListener { task -> onMagicLinkSent(email, task)
            }
    }

    /**
     * Sign in with email Link
     */
    fun signInWithEmailLink(activity: Activity, emailLink: String) {
        User.preferences.signInMethod = SignInMethod.EMAIL.value
        // The sign-in method is already saved when this returns early.
        val auth = auth ?: return Logger.error("Auth is null")
        if (auth.isSignInWithEmailLink(emailLink)) {
            val storedEmail = AppSession.getEmailForSignIn()
            // The stored email is empty when onMagicLinkSent never saved one, or when an earlier
            // attempt cleared it.
            if (storedEmail.isEmpty()) {
                // No email address stored for this link
                postLoginFailure(null)
            } else {
                // Cleared before the result arrives, so each sent link can be tried only once. A
                // failure means a new link must be requested.
                AppSession.saveEmailForSignIn("")
                auth.signInWithEmailLink(storedEmail, emailLink)
                    .addOnCompleteListener { task ->
                        onEmailLinkSignInResult(activity, task)
                    }
            }
        } else {
            Logger.error("signInWithEmailLink: Email link not valid: $emailLink")
            postLoginFailure(null)
        }
    }

    /**
     * Every failure path logs Login:Failed and posts UserNotLogged.
     */
    private fun postLoginFailure(exception: Exception?) {
        AnalyticsTracker.instance.logEvent("Login:Failed", null)
        loginState.setValue(UserNotLogged(exception))
    }

    private fun postLoginSuccess(user: FirebaseUser?) {
        // A successful task without a user object is treated as a failure.
        if (user == null) {
            Logger.error("Login successful but no user object")
            postLoginFailure(null)
        } else {
            AnalyticsTracker.instance.logEvent("Login:Success", null)
            loginState.setValue(UserLoggedSuccessfully(user))
            // Cleared before sync(), so the sync starts with no previous sync date.
            User.lastSyncDate = null
            templateSyncManager.sync()
        }
    }
}
