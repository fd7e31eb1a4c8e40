/*
 * Builds the settings screen from the preferences XML and keeps each preference's summary showing
 * its current value. The change handler runs once for each of three list keys at creation and
 * again on every change while the screen is resumed.
 */
package app.ui;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import il.co.lordezo.manager_app.R;

public class PaymentSettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * The app's default SharedPreferences, assigned in onCreatePreferences before the summaries
     * are filled.
     */
    SharedPreferences preferences;

    private void applyPreferenceSummaries() {
        // Calling the change handler directly fills these summaries before any value changes.
        this.onSharedPreferenceChanged(this.preferences, this.getString(R.string.app_prefs_key_malfunctions_types));
        this.onSharedPreferenceChanged(this.preferences, this.getString(R.string.app_prefs_key_service_calls_provider_display));
        this.onSharedPreferenceChanged(this.preferences, this.getString(R.string.app_prefs_key_service_calls_counter_display));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so changes made while paused do not reach this
        // fragment.
        this.getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        this.getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        // Set action bar's title.
        this.getActivity().setTitle(this.getString(R.string.nav_app_settings));
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        super.onDisplayPreferenceDialog(preference);
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        // Load the preferences from an XML resource
        this.setPreferencesFromResource(R.xml.preferences, rootKey);
        // Must be assigned before applyPreferenceSummaries, which passes it to the change handler.
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        applyPreferenceSummaries();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference preference = this.findPreference(key);
        CharSequence displayValue;
        // For the three known list keys, a stored value not among the entries falls back to entry
        // 0, or entry 1 for provider display. Other list preferences are left unchanged. Non-list
        // preferences show their raw string, or "" when unset. Keys with no preference on this
        // screen are ignored.
        if (preference == null) {
            return;
        } else if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            if (key.equals(this.getString(R.string.app_prefs_key_malfunctions_types))) {
                // If the key is unset, the key's own string is looked up as the value. Unless an
                // entry value equals it, findIndexOfValue returns -1 and the fallback entry is
                // shown.
                int index = listPreference.findIndexOfValue(sharedPreferences.getString(key, this.getString(R.string.app_prefs_key_malfunctions_types)));
                displayValue = index >= 0 ? listPreference.getEntries()[index] : listPreference.getEntries()[0];
            } else if (key.equals(this.getString(R.string.app_prefs_key_service_calls_provider_display))) {
                int index = listPreference.findIndexOfValue(sharedPreferences.getString(key, this.getString(R.string.app_prefs_key_service_calls_provider_display)));
                displayValue = index >= 0 ? listPreference.getEntries()[index] : listPreference.getEntries()[1];
            } else if (key.equals(this.getString(R.string.app_prefs_key_service_calls_counter_display))) {
                int index = listPreference.findIndexOfValue(sharedPreferences.getString(key, this.getString(R.string.app_prefs_key_service_calls_counter_display)));
                displayValue = index >= 0 ? listPreference.getEntries()[index] : listPreference.getEntries()[0];
            } else {
                return;
            }
        } else {
            displayValue = sharedPreferences.getString(key, "");
        }

        // For list preferences, the summary is the readable entry rather than the stored value.
        preference.setSummary(displayValue);
    }
}
