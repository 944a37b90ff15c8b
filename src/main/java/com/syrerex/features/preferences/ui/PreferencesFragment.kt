/*
 * Builds the settings list from the preferences XML and binds its items to the view model: two
 * export-format checkboxes that act as a single choice, account info shown only to a signed-in,
 * non-anonymous user, data deletion with a confirmation alert, legal links and a version label.
 * The fragment observes the view model's state, so a logout refreshes the account section, which
 * then hides itself.
 */
package com.syrerex.features.preferences.ui

import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import com.syrerex.editorphotoscamera.R
import com.syrerex.models.ImageFormat
import com.syrerex.shared.ui.AlertActivity
import org.koin.androidx.viewmodel.ext.android.viewModel

class PreferencesFragment : PreferenceFragmentCompat() {
    companion object {
        const val DEFAULT_CODE = 0
    }

    private val viewModel by viewModel<PreferencesViewModel>()

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences, rootKey)
        val preferenceJPG = findPreference<CheckBoxPreference>("preferences_export_in_jpg")
        val preferencePNG = findPreference<CheckBoxPreference>("preferences_export_in_png")
        // The listener sets both boxes itself, so exactly one stays checked even when the user
        // taps the box that is already checked. Returning true marks the click as handled.
        preferenceJPG?.setOnPreferenceClickListener {
            viewModel.setExportType(ImageFormat.JPG)
            preferenceJPG.isChecked = true
            preferencePNG?.isChecked = false
            true
        }
        preferencePNG?.setOnPreferenceClickListener {
            viewModel.setExportType(ImageFormat.PNG)
            preferenceJPG?.isChecked = false
            preferencePNG.isChecked = true
            true
        }
        // Restores the saved choice on creation. The view model returns PNG when no valid value is
        // stored.
        when (viewModel.getExportType()) {
            ImageFormat.JPG -> {
                preferenceJPG?.isChecked = true
                preferencePNG?.isChecked = false
            }

            ImageFormat.PNG -> {
                preferenceJPG?.isChecked = false
                preferencePNG?.isChecked = true
            }
        }
        updateAccountPreferences()
        findPreference<Preference>("preferences_data_delete")?.setOnPreferenceClickListener {
            val currentActivity = activity
            // Without an attached activity, nothing is deleted and no alert is shown.
            if (currentActivity != null) {
                viewModel.deleteAllData()
                AlertActivity.show(
                    currentActivity,
                    "\ud83e\uddf9",
                    getString(R.string.preferences_delete_app_data_success)
                )
            }
            true
        }
        findPreference<Preference>("preferences_terms_of_use")?.onPreferenceClickListener =
            TermsLinkClickListener(this)
        findPreference<Preference>("preferences_privacy_policy")?.onPreferenceClickListener =
            PrivacyLinkClickListener(this)
        findPreference<Preference>("preferences_app_version")?.summary = "1.99.36"

        // The fragment is the lifecycle owner. Only LoggedOut triggers work; by then the user is
        // signed out, so the refresh hides the account category.
        viewModel.getState().observe(this) { state ->
            when (state) {
                is PreferencesViewModel.LoggedOut -> {
                    updateAccountPreferences()
                }
                else -> {}
            }
        }
    }

    /**
     * Reads the current Firebase user on each call, so calling it again after a sign-out brings
     * the section up to date.
     */
    private fun updateAccountPreferences() {
        val accountSettings = findPreference<PreferenceCategoryLongSummary>("preferences_account")
        val logoutSettings = findPreference<Preference>("preferences_account_logout")
        val user = Firebase.auth.currentUser
        if (user != null && !user.isAnonymous) {
            accountSettings?.apply {
                val summary = getString(R.string.preferences_signed_in_as, user.email)
                setSummary(summary)
                isVisible = true
            }
            // The logout listener is attached only while a non-anonymous user is signed in.
            // Otherwise the account category is hidden instead.
            logoutSettings?.setOnPreferenceClickListener {
                viewModel.logoutUser()
                true
            }
        } else {
            accountSettings?.isVisible = false
        }
    }
}
