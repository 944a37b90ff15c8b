/*
 * Opens the terms and conditions page through an ACTION_VIEW intent, so the system chooses which
 * app, typically a browser, shows it.
 */
package com.syrerex.features.upsell.ui

import android.content.Intent
import android.net.Uri

internal class OpenTermsAction(private val activity: UpSellActivity) : () -> Unit {

    override fun invoke() {
        val browserIntent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://vendor.example/legal/terms-and-conditions")
        )
        activity.startActivity(browserIntent)
    }

}
