/*
 * Shows an error on the upsell screen: it stops the subscribe button's loading state and reuses
 * the catch-phrase line to display the message in red.
 */
package com.syrerex.features.upsell.ui

import android.graphics.Color
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.syrerex.editorphotoscamera.R
import com.syrerex.shared.ui.PhotoRoomButton

internal class UpSellErrorHandler(private val activity: UpSellActivity) : (String) -> Unit {

    override fun invoke(error: String) {
        activity.findViewById<PhotoRoomButton>(R.id.upsell_subscribe)
            .setLoading(false)
        activity.findViewById<AppCompatTextView>(R.id.upsell_catch_phrase)
            .setTextColor(Color.RED)
        activity.findViewById<AppCompatTextView>(R.id.upsell_catch_phrase).text = error
        // Made visible explicitly, because OnPurchaseGrantedAction sets this same view to GONE.
        activity.findViewById<AppCompatTextView>(R.id.upsell_catch_phrase).visibility = View.VISIBLE
    }

}
