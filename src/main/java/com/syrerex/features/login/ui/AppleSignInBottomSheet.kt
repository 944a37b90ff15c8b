/*
 * Bottom sheet hosting a JavaScript-enabled web view that loads the Apple sign-in page, while
 * AppleSignInWebViewClient intercepts the final redirect, stores the token here and calls the
 * callbacks. Callers set the three callbacks before the sheet is shown, and every dismissal,
 * including the one the client triggers, ends in onDismissed.
 */
package com.syrerex.features.login.ui

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.syrerex.editorphotoscamera.R
import app.imageutil.dpToPx
import app.imageutil.getScreenHeight

class AppleSignInBottomSheet : BottomSheetDialogFragment() {
    /**
     * Receives the identity token on a successful redirect; when null, the token is only kept in
     * token.
     */
    var onTokenCallback: ((String) -> Unit)? = null
    var token: String = ""
    var onDismissed: (() -> Unit)? = null
    var onFailed: (() -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.login_apple_sign_in_fragment, container, false)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Fires on every dismissal, so callers see it after onTokenCallback or onFailed as well as
        // after a cancel.
        onDismissed?.invoke()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val webView: WebView = requireView().findViewById(R.id.login_apple_sign_in_web_view)

        // The web view takes 60% of the screen height
        (webView.layoutParams as? ConstraintLayout.LayoutParams)?.let {
            val screenHeight = activity?.let { act -> getScreenHeight(act) } ?: dpToPx(720)
            it.height = (screenHeight * 0.6f).toInt()
        }

        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
        webView.settings.javaScriptEnabled = true

        webView.webViewClient = AppleSignInWebViewClient(this)

        webView.loadUrl("https://signin.example/apple_signin/")
    }
}
