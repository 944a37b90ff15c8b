package kotlinx.android.synthetic.main.view_photoroom_button_subtitle.view

import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import com.google.android.material.textview.MaterialTextView
import com.syrerex.editorphotoscamera.R

/**
 * Views of view_photoroom_button_subtitle, looked up under the view they are read from. The other
 * two button layouts carry the same ids except the subtitle, hence its nullable type.
 */
val View.photoroom_button_container: View get() = findViewById(R.id.photoroom_button_container)
val View.photoroom_button_title: MaterialTextView get() = findViewById(R.id.photoroom_button_title)
val View.photoroom_button_subtitle: MaterialTextView? get() = findViewById(R.id.photoroom_button_subtitle)
val View.photoroom_button_left_icon: AppCompatImageView get() = findViewById(R.id.photoroom_button_left_icon)
val View.photoroom_button_loader: ProgressBar get() = findViewById(R.id.photoroom_button_loader)
