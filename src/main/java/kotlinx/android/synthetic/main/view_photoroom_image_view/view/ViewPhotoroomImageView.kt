package kotlinx.android.synthetic.main.view_photoroom_image_view.view

import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import com.syrerex.editorphotoscamera.R

/**
 * Views of view_photoroom_image_view, looked up under the view they are read from.
 */
val View.photoroom_image_view_container: FrameLayout get() = findViewById(R.id.photoroom_image_view_container)
val View.photoroom_image_view: AppCompatImageView get() = findViewById(R.id.photoroom_image_view)
