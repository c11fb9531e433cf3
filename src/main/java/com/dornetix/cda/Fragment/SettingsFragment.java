/*
 * Settings screen loaded from the preference_general resource. It keeps each preference's summary
 * in line with the stored value and pushes some changes into App state. onResume registers this
 * fragment as a shared-preference listener and fills the summaries, and onPause unregisters it, so
 * onSharedPreferenceChanged runs only while the screen is resumed. Fingerprint support uses
 * FingerprintManager with FingerprintAuthHandler on API 23–27 and BiometricAuthHelper on API 28
 * and later. onDestroy removes the stored association when the user has not enabled fingerprint
 * login.
 */
package com.dornetix.cda.Fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.dornetix.cda.Activity.SettingsActivity;
import com.dornetix.cda.App;
import com.dornetix.cda.Helpers.BiometricAuthHelper;
import com.dornetix.cda.Helpers.FingerprintAuthHandler;
import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda.Models.PrincipalLocalData;
import com.dornetix.cda3.R;

@SuppressWarnings("deprecation")
public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener {

    /**
     * Set only on API 23–27 (M up to but not including P); it is null otherwise, and onResume
     * checks for that before using it.
     */
    private FingerprintManager fingerprintManager;
    private Resources resources;
    private App app;
    /**
     * Default shared preferences of the application context, which is the store the listener is
     * registered on and the summaries are read from.
     */
    private SharedPreferences preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (App) getActivity().getApplication();
        resources = getActivity().getResources();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            fingerprintManager = (FingerprintManager) getActivity().getApplicationContext().getSystemService(Context.FINGERPRINT_SERVICE);
        } else {
            fingerprintManager = null;
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        addPreferencesFromResource(R.xml.preference_general);
    }

    /**
     * When local user data exists and fingerprint login is off, the association is deleted with
     * the helper for the running API level; a failure is only logged. Below API 23 nothing is
     * deleted.
     */
    @Override
    public void onDestroy() {
        PrincipalLocalData localData = app.state.localData;

        if (localData != null && !localData.hasRegisteredFingerprint) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                if (!FingerprintAuthHandler.deleteAssociation(localData))
                    Log.e("CDALOG", "Error deleting user fingerprint authentication association");
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (!BiometricAuthHelper.deleteAssociation(localData))
                    Log.e("CDALOG", "Error deleting user fingerprint authentication association");
            }
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        preferences.registerOnSharedPreferenceChangeListener(this);

        // A timeout of 0 gets its own text; any other value fills the format string, for example
        // 15 minutes.
        try {
            Preference i = findPreference("key_inactivity_logout_time");
            if (app.sessionTimeoutMinutes == 0)
                i.setSummary(getString(R.string.format_inactivity_before_logout_0));
            else
                i.setSummary(String.format(getString(R.string.format_inactivity_before_logout), app.sessionTimeoutMinutes));
        } catch (Exception ex) {
            Log.e("CDALOG", "Error updating inactivity time summary" + ex.getMessage());
        }

        // The summary follows LocaleManager.language rather than the stored preference, and any
        // unknown code is shown as English.
        try {
            Preference p = (Preference) findPreference("key_language_selection");
            switch (LocaleManager.language) {
                case "en":
                    p.setSummary(resources.getString(R.string.locEnglish));
                    break;
                case "it":
                    p.setSummary(resources.getString(R.string.locItalian));
                    break;
                case "es":
                    p.setSummary(resources.getString(R.string.locSpanish));
                    break;
                case "de":
                    p.setSummary(resources.getString(R.string.locGerman));
                    break;
                default:
                    p.setSummary(resources.getString(R.string.locEnglish));
                    break;
            }
        } catch (Exception ex) {
            Log.e("CDALOG", "Error updating language summary" + ex.getMessage());
        }

        try {
            Preference p = (Preference) findPreference("key_server_protocol_selection");
            // An unset value reads as "", which falls to the default branch and gives a blank
            // summary. The same mapping is repeated in onSharedPreferenceChanged, so the two must
            // be changed together.
            String protocol = preferences.getString("key_server_protocol_selection", "");
            switch (protocol) {
                case "http":
                    p.setSummary(getString(R.string.server_protocol_http));
                    break;
                case "https":
                    p.setSummary(getString(R.string.server_protocol_https));
                    break;
                case "none":
                    p.setSummary(getString(R.string.server_protocol_no_selection));
                    break;
                default:
                    p.setSummary("");
                    break;
            }
        } catch (Exception ex) {
            Log.e("CDALOG", "Error updating protocol summary" + ex.getMessage());
        }

        // On API 28+ with USE_BIOMETRIC granted, the enable switch is disabled when no biometric
        // association exists. On API 23–27 the same check uses the keystore entry, and it requires
        // the permission and detected hardware. In every other case both fingerprint preferences
        // are disabled. None of these branches re-enables a preference.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.USE_BIOMETRIC) == PackageManager.PERMISSION_GRANTED) {
            try {
                Preference p = (Preference) findPreference("key_enable_fingerprint_authentication");
                if (p != null && !BiometricAuthHelper.isAssociated(app.state.localData)) {
                    p.setSummary(getString(R.string.summary_enable_fingerprint_disabled));
                    p.setEnabled(false);
                }
            } catch (Exception ex) {
                Log.e("CDALOG", "Error enabling/disabling biometrics authentication" + ex.getMessage());
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.P
                && ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED
                && fingerprintManager != null && fingerprintManager.isHardwareDetected()) {
            try {
                Preference p = (Preference) findPreference("key_enable_fingerprint_authentication");
                if (p != null && !FingerprintAuthHandler.hasKeyEntry(app.state.localData)) {
                    p.setSummary(getString(R.string.summary_enable_fingerprint_disabled));
                    p.setEnabled(false);
                }
            } catch (Exception ex) {
                Log.e("CDALOG", "Error enabling/disabling fingerprint authentication" + ex.getMessage());
            }
        } else {
            try {
                Preference p = (Preference) findPreference("key_enable_fingerprint_authentication");
                if (p != null) {
                    p.setEnabled(false);
                }
                Preference p2 = (Preference) findPreference("key_ask_fingerprint_authentication");
                if (p2 != null) {
                    p2.setEnabled(false);
                }
            } catch (Exception ex) {
                Log.e("CDALOG", "Error enabling/disabling fingerprint authentication" + ex.getMessage());
            }
        }

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Looked up from the changed key, so it is null for keys that are not on this screen.
        Preference preference = findPreference(key);

        if (key.equals("key_inactivity_logout_time")) {
            try {
                // The stored value is a string and is parsed to minutes. A value that is not a
                // number, such as "abc", is caught below, which forces the timeout to 0 and shows
                // the 0 summary.
                app.sessionTimeoutMinutes = Integer.parseInt(sharedPreferences.getString(key, getString(R.string.pref_inactivity_logout_time_default)));
                if (app.sessionTimeoutMinutes == 0)
                    preference.setSummary(getString(R.string.format_inactivity_before_logout_0));
                else
                    preference.setSummary(String.format(getString(R.string.format_inactivity_before_logout), app.sessionTimeoutMinutes));
            } catch (Exception ex) {
                Log.e("CDALOG", "Error storing inactivity time, forced to 0" + ex.getMessage());
                app.sessionTimeoutMinutes = 0;
                preference.setSummary(getString(R.string.format_inactivity_before_logout_0));
            }
        }

        if (key.equals("key_language_selection")) {
            // The new language is applied, isRefreshing is set (SettingsActivity.onBackPressed
            // reopens MainActivity) and SettingsActivity is opened again.
            LocaleManager.setLanguage(sharedPreferences.getString(key, ""));
            app.state.isRefreshing = true;
            Intent i = new Intent(getActivity(), SettingsActivity.class);
            startActivity(i);

        }

        if (key.equals("key_server_protocol_selection")) {
            String protocol = sharedPreferences.getString(key, "");
            switch (protocol) {
                case "http":
                    preference.setSummary(getString(R.string.server_protocol_http));
                    break;
                case "https":
                    preference.setSummary(getString(R.string.server_protocol_https));
                    break;
                case "none":
                    preference.setSummary(getString(R.string.server_protocol_no_selection));
                    break;
                default:
                    preference.setSummary("");
                    break;
            }
        }

        // Defaults to true when the key is missing and is persisted through secureStore; it is
        // skipped when there is no local user data.
        if (key.equals("key_ask_fingerprint_authentication") && app.state.localData != null) {
            app.state.localData.askForFingerprintRegistration = sharedPreferences.getBoolean(key, true);
            app.secureStore.saveOfflineUser(getActivity().getApplicationContext(), app.state.localData);
        }

        // This flag is what onDestroy reads: leaving it false deletes the fingerprint association
        // when the screen is destroyed.
        if (key.equals("key_enable_fingerprint_authentication") && app.state.localData != null) {
            app.state.localData.hasRegisteredFingerprint = sharedPreferences.getBoolean(key, false);
            app.secureStore.saveOfflineUser(getActivity().getApplicationContext(), app.state.localData);
        }

    }

    /**
     * Accepts every change, so each new value is always stored.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        return true;
    }
}
