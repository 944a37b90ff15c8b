package com.syrerex.features.help_center.ui

import android.content.Intent
import android.view.View
import com.syrerex.editorphotoscamera.R

/**
 * Recommends the app: opens the share sheet with a message and the app's store page.
 */
class RecommendClickListener(private val activity: HelpCenterActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        val link = "https://play.google.com/store/apps/details?id=${activity.packageName}"
        val intent = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.help_center_recommend_message, link))
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.help_center_recommend)))
    }
}
