/*
 * Bridges a preference click to the fragment's static onThirdChangeClicked handler, handing over
 * both checkboxes captured at construction so the handler can act on them together with the
 * clicked preference.
 */
package com.syrerex.features.preferences.ui;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

public final class PreferenceThirdChangeListener implements Preference.OnPreferenceClickListener {
    public final CheckBoxPreference firstCheckBox;
    public final CheckBoxPreference secondCheckBox;
    public final PreferencesFragment fragment;

    public PreferenceThirdChangeListener(PreferencesFragment preferencesFragment, CheckBoxPreference firstCheckBox, CheckBoxPreference secondCheckBox) {
        this.fragment = preferencesFragment;
        this.firstCheckBox = firstCheckBox;
        this.secondCheckBox = secondCheckBox;
    }

    @Override // androidx.preference.Preference.OnPreferenceClickListener
    public final boolean onPreferenceClick(Preference preference) {
        // Returning true reports the click as handled, so the preference skips its own default
        // click handling.
        PreferencesFragment.onThirdChangeClicked(this.fragment, this.firstCheckBox, this.secondCheckBox, preference);
        return true;
    }
}
