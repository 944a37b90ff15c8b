/*
 * Typed getters for the feature video screen's views, each a findViewById call on the receiving
 * Activity. They only find a view once that Activity's content view holds the id, and return null
 * otherwise.
 */
package kotlinx.android.synthetic.main.feature_video_activity

import android.app.Activity
import android.view.SurfaceView
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.syrerex.editorphotoscamera.R

// The views of feature_video_activity, looked up on each access.

val Activity.feature_video_container get() = findViewById<ConstraintLayout>(R.id.feature_video_container)
val Activity.feature_video_content_layout get() = findViewById<ConstraintLayout>(R.id.feature_video_content_layout)
/**
 * Typed as ImageView, so image members are reachable without a cast.
 */
val Activity.feature_video_close get() = findViewById<ImageView>(R.id.feature_video_close)
val Activity.feature_video_feature_name get() = findViewById<TextView>(R.id.feature_video_feature_name)
val Activity.feature_video_surface_view get() = findViewById<SurfaceView>(R.id.feature_video_surface_view)
