/*
 * Common contract for sign-in providers: interactive login with a callback, token refresh and
 * logout.
 */
package com.dornetix.cda.Utils.auth;

import android.app.Activity;
import android.content.Context;

import com.dornetix.cda.callbacks.SyncCallback;

public interface Authenticator {
    boolean refreshToken(Context context);
    boolean login(Activity activity, SyncCallback user);
    void logout(Activity activity);
}
