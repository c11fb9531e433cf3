/*
 * Application object that owns the single AppState for the process and offers device, version and
 * session helpers. onCreate stores the instance before building AppState, because AppState's field
 * initializers call back through getInstance. clearSession shuts down services, files, the data
 * source and the share socket, sends a remote logout when one applies, then clears session fields,
 * and logout adds a jump to LoginActivity. The current activity is whatever setCurrentActivity
 * last stored, and clearSession passes it to several helpers. isSessionExpired works with
 * lastPausedTime and sessionTimeoutMinutes to decide whether a paused session has timed out.
 */
package com.dornetix.cda;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDexApplication;
import androidx.preference.PreferenceManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.scottyab.rootbeer.RootBeer;
import com.dornetix.cda.Activity.CdaBaseActivity;
import com.dornetix.cda.Activity.LoginActivity;
import com.dornetix.cda.CustomView.CdaWidgetView;
import com.dornetix.cda.DataSource.CDADataSource;
import com.dornetix.cda.Helpers.AuthManager;
import com.dornetix.cda.Helpers.JitsiHelper;
import com.dornetix.cda.Helpers.LocalFileManager;
import com.dornetix.cda.Helpers.OfflineLoginManager;
import com.dornetix.cda.Helpers.ServerVersionChecker;
import com.dornetix.cda.Utils.DateUtils;
import com.dornetix.cda.Utils.RequestManager;
import com.dornetix.cda.Utils.ServiceManager;
import com.dornetix.cda.Utils.StringUtils;
import com.dornetix.cda.callbacks.SocketTask;
import com.dornetix.cda.callbacks.ShareCommandHandler;
import com.dornetix.cda3.R;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class App extends MultiDexApplication {
    /**
     * Set in onCreate and read through getInstance, so it is null until onCreate runs.
     */
    private static App instance;
    public AppState state;
    private AppCompatActivity currentActivity = null;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Read and then cleared by isSessionExpired; null means no pause is pending, so the session
     * counts as live.
     */
    public Date lastPausedTime;
    /**
     * loadDeviceIdentifiers calls hashPassword on this in its hashing branches, and clearSession
     * sets it to null, so it must be set again before those branches run.
     */
    public OfflineLoginManager secureStore;
    /**
     * Zero selects a fixed ten-second limit in isSessionExpired instead of a limit in minutes.
     */
    public int sessionTimeoutMinutes;
    public FirebaseAnalytics analytics;

    public void clearSession() {
        // Clears services, temporary files, the conference, the data source and the socket first,
        // then logs out, then resets state fields; the activity-dependent steps need
        // getCurrentActivity to still be set.
        ServiceManager.getInstance().stopAllServices(getCurrentActivity());
        LocalFileManager.clearTempDir();
        this.secureStore = null;
        LocalFileManager.clear();
        JitsiHelper.getInstance().endConference(getCurrentActivity());
        CDADataSource cDADataSource = this.state.dataSource;
        if (cDADataSource != null) {
            cDADataSource.close();
        }
        SocketTask socketTask = this.state.shareSocket;
        if (socketTask != null) {
            socketTask.cancelConnection();
            this.state.shareSocket = null;
        }
        AppState state = this.state;
        // Logout must run before resetState below, because resetState nulls principal, whose
        // userName and accessToken the second branch reads.
        if (state.needsRemoteLogout) {
            if (!state.isGuest) {
                AuthManager.getInstance().logout(getCurrentActivity());
            }
            // The flag is reset for guests too, even though no logout request was sent for them.
            this.state.needsRemoteLogout = false;
        } else if (!state.isGuest && state.principal != null && !StringUtils.isBlank(state.principal.accessToken)) {
            RequestManager.getInstance().userLogout(null, this.state.principal.userName);
        }
        AppState state2 = this.state;
        state2.isGuest = false;
        state2.localData = null;
        state2.resetState();
        state2.importFile.clearAll();
        state2.pendingAction = null;
        state2.hasPendingAction = false;
        state2.lastSearchTerm = null;
        // A fresh set, so changes made to the navigation items during this session do not carry
        // into the next one.
        state2.defaultNavItems = getDefaultNavigationItems();
        state2.currentMeeting = null;
        state2.currentAttachment = null;
        state2.currentVersion = null;
        ((CdaBaseActivity) getCurrentActivity()).hideKeyboard(null);
    }

    public void logout() {
        clearSession();
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        intent.putExtra("IS_LOGOUT", true);
        intent.setFlags(335577088);
        startActivity(intent);
    }

    public static synchronized App getInstance() {
        App app;
        // The method lock and this block both use the App.class monitor, so the block simply
        // re-enters it.
        synchronized (App.class) {
            app = instance;
        }
        return app;
    }

    public String getAppVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // An empty string is returned when the package lookup fails.
            return "";
        }
    }

    public AppCompatActivity getCurrentActivity() {
        return currentActivity;
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public boolean loadDeviceIdentifiers() {
        int sdkInt = Build.VERSION.SDK_INT;
        String str;
        // API levels above 28 take the generated-id path; lower levels read telephony identifiers
        // and need READ_PHONE_STATE.
        if (sdkInt > 28) {
            // Hardware identifiers are not available, so a generated id is kept in the preferences
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            str = preferences.getString("key_device_uuid", "");
            // The stored value is already hashed and is reused as is; only a blank value leads to
            // generating, hashing and saving a new UUID, so the id stays the same across launches.
            if (StringUtils.isBlank(str)) {
                String uuid = UUID.randomUUID().toString();
                str = this.secureStore.hashPassword(uuid);
                SharedPreferences.Editor edit = preferences.edit();
                edit.putString("key_device_uuid", str);
                edit.apply();
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, "android.permission.READ_PHONE_STATE") != 0) {
                // The only path that returns false; state.deviceId and deviceModel keep their
                // earlier values.
                return false;
            }
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
            str = null;
            // With no TelephonyManager, str stays null, deviceId is set to null, and the method
            // still returns true.
            if (telephonyManager != null) {
                // Fallback order is IMEI, then MEID (API 26 and up), then getDeviceId, then the
                // ANDROID_ID setting; the first non-null value wins.
                if (sdkInt >= 26) {
                    str = telephonyManager.getImei();
                    if (str == null) {
                        str = telephonyManager.getMeid();
                    }
                }
                if (str == null) {
                    str = telephonyManager.getDeviceId();
                }
                if (str == null) {
                    str = Settings.Secure.getString(getApplicationContext().getContentResolver(), "android_id");
                }
                if (str == null) {
                    // The literal NP is stored without hashing when every source returned null.
                    str = "NP";
                } else if (this.state.apiVersion == null || ServerVersionChecker.isVersionSupported("3.7.10")) {
                    str = this.secureStore.hashPassword(str);
                }
            }
        }
        AppState state = this.state;
        state.deviceId = str;
        state.deviceModel = Build.MODEL;
        return true;
    }

    public String getDeviceName() {
        String str = Build.MANUFACTURER;
        String str2 = Build.MODEL;
        // Example: manufacturer Acme and model Acme X1 give Acme X1, while model X1 gives Acme X1
        // from manufacturer plus model.
        if (str2.toLowerCase().startsWith(str.toLowerCase())) {
            return StringUtils.capitalize(str2);
        }
        return StringUtils.capitalize(str) + " " + str2;
    }

    public String getFormattedLastSync() {
        Date date = this.state.lastSyncDate;
        // An empty string is returned when no sync date is recorded.
        return date != null ? DateUtils.formatIsoUtc(date) : "";
    }

    public Handler getMainHandler() {
        return this.mainHandler;
    }

    public boolean isDeviceRooted() {
        RootBeer rootBeer = new RootBeer(getApplicationContext());
        rootBeer.setLogging(false);
        return rootBeer.isRooted();
    }

    public boolean isSessionExpired() {
        boolean z = false;
        if (this.lastPausedTime != null) {
            // Example: with sessionTimeoutMinutes 5 the limit is 300000 ms, so a 301000 ms pause
            // expires; with 0, any pause over 10000 ms expires.
            long time = new Date().getTime() - this.lastPausedTime.getTime();
            int timeout = this.sessionTimeoutMinutes;
            if (timeout == 0 ? time > 10000L : time > timeout * 60000L) {
                z = true;
            }
        }
        // Cleared on every call, so a pause is judged at most once; later calls return false until
        // lastPausedTime is set again.
        this.lastPausedTime = null;
        return z;
    }

    public boolean isTablet() {
        return getResources().getBoolean(R.bool.isTablet);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before new AppState(), whose defaultNavItems initializer calls
        // App.getInstance().
        instance = this;
        FirebaseApp.initializeApp(this);
        instance.analytics = FirebaseAnalytics.getInstance(this);
        AppState state = new AppState();
        this.state = state;
        state.shareCommandHandler = new ShareCommandHandler(this);
    }

    public void setCurrentActivity(AppCompatActivity activity) {
        this.currentActivity = activity;
    }

    public Set<CdaWidgetView.WidgetType> getDefaultNavigationItems() {
        // Each call builds a new LinkedHashSet, which keeps this order and gives each caller its
        // own mutable set.
        return new LinkedHashSet<>(Arrays.asList(CdaWidgetView.WidgetType.LAST_DOC, CdaWidgetView.WidgetType.MEETING_PAST, CdaWidgetView.WidgetType.MEETING_PREVIEW));
    }

    public void migrateInstalledVersion() {
        // Any exception ends migration silently; if it comes before the final write, the stored
        // version is unchanged and the check runs again on the next call.
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            boolean z = false;
            // A missing key reads as 0, so a first install falls below 14 and takes the wipe
            // branch.
            int installedVersion = preferences.getInt("KEY_INSTALLED_VERSION", 0);
            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            // Example: stored 12 and current 20 deletes data, removes the keys and stores 20;
            // stored 15 only stores 20; stored 20 or higher does nothing.
            if (installedVersion < versionCode) {
                z = true;
                Log.i("CDALOG", "installed version need update");
                if (installedVersion < 14) {
                    OfflineLoginManager offlineLoginManager = this.secureStore;
                    if (offlineLoginManager != null) {
                        offlineLoginManager.deleteAllDatabases(getApplicationContext());
                    } else {
                        LocalFileManager.deleteAllStorage(getApplicationContext());
                    }
                    SharedPreferences.Editor edit = preferences.edit();
                    edit.remove("key_database_security");
                    edit.remove("key_last_open_path");
                    edit.remove("key_last_sync_date");
                    edit.remove("key_share_server_url");
                    edit.remove("key_share_server_port");
                    edit.remove("key_hashed_pwd");
                    edit.apply();
                }
            }
            if (z) {
                SharedPreferences.Editor edit2 = preferences.edit();
                edit2.putInt("KEY_INSTALLED_VERSION", versionCode);
                edit2.apply();
                Log.i("CDALOG", "installed version number updated");
            }
        } catch (Exception unused) {
        }
    }
}
