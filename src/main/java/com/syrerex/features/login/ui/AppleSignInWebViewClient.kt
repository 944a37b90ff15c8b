/*
 * Watches navigation inside the sign-in web view and handles only the auth redirect, reporting its
 * outcome to the owning sheet.
 */
package com.syrerex.features.login.ui

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import timber.log.Timber

class AppleSignInWebViewClient(
    private val sheet: AppleSignInBottomSheet
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?
    ): Boolean {
        val callback = this.sheet.onTokenCallback

        if (request?.url.toString().startsWith("https://signin.example/apple-auth-redirect")) {
            val urlBuilder = Uri.parse(request?.url.toString())
            // The redirect carries the identity token in the "idt" query parameter
            if (urlBuilder.getQueryParameter("success") == "true") {
                // A missing idt parameter yields an empty token, which is still passed to the
                // callback.
                this.sheet.token = urlBuilder.getQueryParameter("idt") ?: ""
                Timber.d("Apple Code received")
                callback?.invoke(this.sheet.token)
            } else {
                this.sheet.onFailed?.invoke()
            }
            // A redirect without any success parameter still calls onFailed but leaves the sheet
            // open.
            if (request?.url.toString().contains("success=")) {
                this.sheet.dismiss()
            }
            // Returning true keeps the web view from loading the redirect itself; other URLs load
            // normally.
            return true
        }
        return false
    }
}
