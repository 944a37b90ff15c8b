/*
 * Opens the privacy policy page in an app that handles web links, by starting a VIEW intent from
 * the fragment when the preference is clicked.
 */
package com.syrerex.features.preferences.ui;

import android.content.Intent;
import android.net.Uri;

import androidx.preference.Preference;

public final class PrivacyLinkClickListener implements Preference.OnPreferenceClickListener {
    public final PreferencesFragment fragment;

    public PrivacyLinkClickListener(PreferencesFragment preferencesFragment) {
        this.fragment = preferencesFragment;
    }

    @Override // androidx.preference.Preference.OnPreferenceClickListener
    public final boolean onPreferenceClick(Preference preference) {
        // If no installed app handles VIEW for this address, startActivity throws
        // ActivityNotFoundException.
        this.fragment.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://app.example/legal/privacy")));
        return true;
    }
}
