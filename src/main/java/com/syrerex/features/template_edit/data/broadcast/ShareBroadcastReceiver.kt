/*
 * Logs an "Export" analytics event when the system chooser reports the app the user picked,
 * recording its package name as the destination. Nothing is logged if the intent or chosen
 * component is null.
 */
package com.syrerex.features.template_edit.data.broadcast

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import app.analytics.AnalyticsTracker
import com.syrerex.models.User

class ShareBroadcastReceiver: BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        intent?.let {
            val chosenComponent = it.getParcelableExtra<ComponentName>(Intent.EXTRA_CHOSEN_COMPONENT)
            if (chosenComponent != null) {
                val destinationName = chosenComponent.packageName
                // The media count is read from shared state at receive time, so it reflects
                // whatever value was stored last.
                AnalyticsTracker.logEvent("Export", mapOf<String, Any>("Destination" to destinationName, "Media Count" to User.lastShareMediaCount))
            }
        }
    }

}
