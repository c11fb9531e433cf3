/*
 * Hosts SettingsFragment as a preference screen with screenshots blocked. onCreate applies the
 * LocaleManager language and writes the fingerprint state into default preferences by API level
 * before adding the fragment. onPause, onResume and onUserInteraction tie the screen to the App
 * session timeout. An expired session on resume tears down the session and opens LoginActivity;
 * otherwise, and on each interaction, the auto-logout timer is rescheduled. Back leads to
 * MainActivity when a language change set isRefreshing, otherwise it behaves as usual.
 */
package com.dornetix.cda.Activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.preference.PreferenceManager;

import com.dornetix.cda.App;
import com.dornetix.cda.Fragment.SettingsFragment;
import com.dornetix.cda.Helpers.AutoLogoutHelper;
import com.dornetix.cda.Helpers.BiometricAuthHelper;
import com.dornetix.cda.Helpers.FingerprintAuthHandler;
import com.dornetix.cda.Helpers.JitsiHelper;
import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda.Helpers.LocalFileManager;
import com.dornetix.cda3.R;

import java.util.Date;
import java.util.Locale;

public class SettingsActivity extends PreferenceActivity {

  private App app;

  @Override
  public void onBackPressed() {
    // The flag is set by ServerSelectionActivity on a language change and reset here, so only one
    // back press redirects.
    if (app.state.isRefreshing) {
      app.state.isRefreshing = false;
      Intent intent = new Intent(this, MainActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    try {
      getWindow()
          .setFlags(
              WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    } catch (Exception e) {
      Log.e("CDALOG", "Error setting flasg secure:" + e.getMessage());
    }

    try {
      // apply preselected language, if any
      String lang = LocaleManager.language;
      if (lang != null && !lang.isEmpty()) {
        // set language
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = new Locale(lang.toLowerCase());
        res.updateConfiguration(conf, dm);
      }
    } catch (Exception e) {
      Log.e("CDALOG", "Error setting requested language");
    }
    app = (App) getApplication();

    SharedPreferences.Editor editor =
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
    // API 28 and above ask BiometricAuthHelper, 23 to 27 ask FingerprintAuthHandler, and older
    // devices store false; apply() updates the in-memory preferences at once, so the fragment
    // added below reads these values.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
      editor.putBoolean("key_enable_fingerprint_authentication", BiometricAuthHelper.isAssociated(app.state.localData));
    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      editor.putBoolean("key_enable_fingerprint_authentication", FingerprintAuthHandler.hasKeyEntry(app.state.localData));
    else
      editor.putBoolean("key_enable_fingerprint_authentication", false);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      editor.putBoolean("key_ask_fingerprint_authentication", app.state.localData.askForFingerprintRegistration);
    else
      editor.putBoolean("key_ask_fingerprint_authentication", false);
    editor.apply();

    // load preferences
    getFragmentManager()
        .beginTransaction()
        .replace(android.R.id.content, new SettingsFragment())
        .commit();

    try {
      setTitle("");
    } catch (Exception e) {
      Log.e("CDALOG", e.getMessage());
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_settings, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    // The pause time is stored on App before the screen goes to the background.
    app.lastPausedTime = new Date();
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    // On expiry, temp files, the secure store, the conference, the share socket, the data source
    // and the in-memory state are cleared before login; the return skips rescheduling the timer.
    if (app.isSessionExpired()) {
      // if timeout reached, force logout

      LocalFileManager.clearTempDir();
      LocalFileManager.clear();
      app.secureStore = null;

      // end jitsi conference
      JitsiHelper.getInstance().endConference(this);

      // cancel running tasks
      if (app.state.shareSocket != null)
        app.state.shareSocket.cancelConnection();

      // close the data source
      app.state.dataSource.close();
      app.state.isGuest = false;

      // reset in memory data and UI state of app
      app.state.localData = null;
      app.state.resetState();

      Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);
      return;
    }

    // restarts the autologout timer on new activity
    AutoLogoutHelper.scheduleAutoLogout(app);
  }

  @Override
  public void onUserInteraction() {
    // Each touch or key press restarts the auto-logout timer.
    AutoLogoutHelper.scheduleAutoLogout(app);
  }
}
