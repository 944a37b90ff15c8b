/*
 * Opens the privacy policy page with an ACTION_VIEW intent, letting the system pick a handler such
 * as a browser.
 */
package com.syrerex.features.upsell.ui

import android.content.Intent
import android.net.Uri

internal class OpenPrivacyAction(private val activity: UpSellActivity) : () -> Unit {

    override fun invoke() {
        val browserIntent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://vendor.example/legal/privacy")
        )
        activity.startActivity(browserIntent)
    }

}
