/*
 * Getters for the five views of one subscription option. Each searches the receiving View and its
 * descendants, so reading them from the wrong option's root finds that option's views instead.
 */
package kotlinx.android.synthetic.main.view_photoroom_subscription.view

import android.view.View
import com.google.android.material.textview.MaterialTextView
import com.syrerex.editorphotoscamera.R

/**
 * Views of view_photoroom_subscription, looked up under the view they are read from.
 */
val View.photoroom_subscription_background: View get() = findViewById(R.id.photoroom_subscription_background)
/**
 * A separate view with its own id, so it and the plain background can be changed independently.
 */
val View.photoroom_subscription_background_selected: View get() = findViewById(R.id.photoroom_subscription_background_selected)
val View.photoroom_subscription_title: MaterialTextView get() = findViewById(R.id.photoroom_subscription_title)
val View.photoroom_subscription_subtitle: MaterialTextView get() = findViewById(R.id.photoroom_subscription_subtitle)
val View.photoroom_subscription_discount: MaterialTextView get() = findViewById(R.id.photoroom_subscription_discount)
