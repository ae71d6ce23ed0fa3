/*
 * Lets the user change the settings AppPreferences serves, showing each list's current choice as
 * its summary. onCreate loads the screen, registers itself as change listener for every key in
 * KEYS and writes each starting summary. onPreferenceChange keeps summaries current and handles
 * two keys by hand: it stores them itself and returns false, so the framework does not store them
 * again.
 */
package net.mitazo.butterflies.india;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import net.mitazo.butterflies.india.notification.AppHelper;
import net.mitazo.butterflies.india.notification.AppPreferences;

import app.compat.CompatPreferenceActivity;

/**
 * Edits the settings AppPreferences reads. Each list shows its current choice as its summary.
 * The result is always RESULT_OK, so the caller re-applies the settings on return.
 */
public class SettingsActivity extends CompatPreferenceActivity implements Preference.OnPreferenceChangeListener {

    /**
     * Every key here must exist in R.xml.preferences, because findPreference's result is used
     * without a check.
     */
    private static final String[] KEYS = {"viewtype", "searchfield", "searchcondition",
            "recordwidgetlanguage", "recordfactnotification", "nearbyhotspotsrange"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppPreferences.init(this);
        addPreferencesFromResource(R.xml.preferences);

        for (String key : KEYS) {
            Preference preference = findPreference(key);
            preference.setOnPreferenceChangeListener(this);
            bindSummary(preference, AppPreferences.getInstance().getPreference(key));
        }
        // The range list is not persisted, so its checked choice is taken from the stored int.
        ((ListPreference) findPreference("nearbyhotspotsrange")).setValue(AppPreferences.getInstance().getPreference("nearbyhotspotsrange"));

        // Set up front, so every way out of the screen, Back included, reports RESULT_OK.
        setResult(RESULT_OK);
    }

    /**
     * Lists show the entry for the value. The check box shows its summaryOn / summaryOff instead.
     */
    private void bindSummary(Preference preference, String value) {
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            // findIndexOfValue gives -1 for a value that is not one of the list's values, and the
            // raw value is then shown instead.
            int index = listPreference.findIndexOfValue(value);
            preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : value);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        // Example: picking the entry whose value is "5" stores the int 5, checks that entry and
        // shows its label as the summary.
        if ("nearbyhotspotsrange".equals(key)) {
            // AppPreferences reads this key with getInt, so the int is stored here, not the
            // list's string.
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putInt(key, Integer.parseInt((String) newValue)).commit();
            ((ListPreference) preference).setValue((String) newValue);
            bindSummary(preference, (String) newValue);
            // false keeps the framework from also writing the string under the same key.
            return false;
        }
        if ("recordfactnotification".equals(key)) {
            // Stored before the alarm code runs, because it reads the setting.
            boolean enabled = (Boolean) newValue;
            ((CheckBoxPreference) preference).setChecked(enabled);
            if (enabled)
                AppHelper.scheduleAlarm(this);
            else
                AppHelper.cancelOrSkipAlarm(this);
            // false because setChecked has already applied the new state.
            return false;
        }
        // For every other key the framework stores the value once this returns true; the summary
        // is updated first.
        bindSummary(preference, String.valueOf(newValue));
        return true;
    }
}
