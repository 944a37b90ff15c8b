/*
 * Describes in-app feature highlights, each with an id, a bundled video, a title string and the
 * app version that introduced it.
 */
package com.syrerex.models

import android.net.Uri
import androidx.annotation.StringRes
import com.syrerex.editorphotoscamera.R

enum class FeatureHighlight(val id: String, private val videoFileName: String, @StringRes val titleRes: Int, val appVersion: String) {
    BATCH_MODE("batch_mode", "batch_mode.mp4", R.string.helper_video_feature_batch_mode, "1.5.5")
    ;

    val videoUri: Uri
        get() {
            val string = String.format(ASSET_PATTERN, videoFileName)
            return Uri.parse(string)
        }

    companion object {
        private const val ASSET_PATTERN = "asset:///video/%s"
    }
}
