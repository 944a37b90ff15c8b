/*
 * Hosts the preferences screen. It inflates a layout that holds a back button and a container,
 * hands this activity to the back button's close listener, and puts a preferences fragment in the
 * container.
 */
package com.syrerex.features.preferences.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.commit
import com.syrerex.editorphotoscamera.R

class PreferencesActivity : AppCompatActivity() {
    companion object {
        const val DEFAULT_CODE = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.preferences_activity)
        val preferenceAppBarBack = findViewById<AppCompatImageView>(R.id.preferences_toolbar_back)
        val preferenceAppBarClickListener = PreferencesCloseClickListener(this)
        preferenceAppBarBack.setOnClickListener(preferenceAppBarClickListener)
        val perferenceFragment: Fragment = com.syrerex.features.preferences.ui.PreferencesFragment()
        // This runs on every onCreate, including recreation, so a new fragment always replaces
        // whatever the container already holds.
        supportFragmentManager.commit {
            replace(
                R.id.preferences_container,
                perferenceFragment
            )
        }
    }
}
