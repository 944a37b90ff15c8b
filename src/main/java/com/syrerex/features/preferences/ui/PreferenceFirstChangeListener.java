/*
 * Forwards a click on a preference to the fragment's static onFirstChangeClicked handler, passing
 * the clicked preference along.
 */
package com.syrerex.features.preferences.ui;

import androidx.preference.Preference;

public final class PreferenceFirstChangeListener implements Preference.OnPreferenceClickListener {
    public final PreferencesFragment fragment;

    public PreferenceFirstChangeListener(PreferencesFragment preferencesFragment) {
        this.fragment = preferencesFragment;
    }

    @Override // androidx.preference.Preference.OnPreferenceClickListener
    public final boolean onPreferenceClick(Preference preference) {
        PreferencesFragment.onFirstChangeClicked(this.fragment, preference);
        // True marks the click as consumed, so no default handling, such as launching the
        // preference's intent, follows.
        return true;
    }
}
