// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics). The only build
// served here, 18.4.3, needs firebase-common 20.x, which can't run beside the app's Firebase
// 19.3.0 set. Like the real one it is reached through the default FirebaseApp; it keeps the custom
// keys in memory and writes each recorded exception to the log with them.
package com.google.firebase.crashlytics;

import android.util.Log;

import com.google.firebase.FirebaseApp;

import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static FirebaseCrashlytics instance;

    private final Map<String, String> customKeys = new LinkedHashMap<>();

    private FirebaseCrashlytics() {
    }

    /**
     * Throws IllegalStateException, as the real one does, when the default FirebaseApp was not
     * initialized.
     */
    public static synchronized FirebaseCrashlytics getInstance() {
        FirebaseApp.getInstance();
        if (instance == null)
            instance = new FirebaseCrashlytics();
        return instance;
    }

    public synchronized void setCustomKey(String key, String value) {
        customKeys.put(key, value);
    }

    public void setCustomKey(String key, boolean value) {
        setCustomKey(key, Boolean.toString(value));
    }

    public synchronized void recordException(Throwable throwable) {
        Log.w(TAG, "Non-fatal exception, keys " + customKeys, throwable);
    }
}
