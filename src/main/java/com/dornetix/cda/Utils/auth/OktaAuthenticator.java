/*
 * Signs users in through the Okta OIDC web flow and stores the resulting tokens in
 * app.state.principal. getInstance builds one static instance, and createClient binds the
 * WebAuthClient to the activity that was current at construction and registers resultCallback.
 * login opens the browser sign-in with the login hint. resultCallback then reads the tokens from
 * the session client, saves them and continues to the two-step screen or the server login.
 * refreshToken and logout delegate to the session and web clients.
 */
package com.dornetix.cda.Utils.auth;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.okta.oidc.AuthenticationPayload;
import com.okta.oidc.AuthorizationStatus;
import com.okta.oidc.OIDCConfig;
import com.okta.oidc.Okta;
import com.okta.oidc.RequestCallback;
import com.okta.oidc.ResultCallback;
import com.okta.oidc.Tokens;
import com.okta.oidc.clients.sessions.SessionClient;
import com.okta.oidc.clients.web.WebAuthClient;
import com.okta.oidc.storage.SharedPreferenceStorage;
import com.okta.oidc.util.AuthorizationException;
import com.dornetix.cda.Activity.LoginActivity;
import com.dornetix.cda.App;
import com.dornetix.cda.Utils.RequestManager;
import com.dornetix.cda.callbacks.SyncCallback;

import java.util.Calendar;
import java.util.Date;

public class OktaAuthenticator implements Authenticator {
    private static OktaAuthenticator instance;

    private WebAuthClient webAuthClient;
    private SessionClient sessionClient;
    private String clientId;
    private String discoveryUri;
    private String loginHint;
    private SyncCallback user;
    private App app;
    private Activity activity;

    /**
     * Registered once in createClient. It receives the outcome of both sign-in and sign-out.
     */
    private final ResultCallback<AuthorizationStatus, AuthorizationException> resultCallback = new ResultCallback<AuthorizationStatus, AuthorizationException>() {
        @Override
        public void onSuccess(AuthorizationStatus status) {
            if (status == AuthorizationStatus.AUTHORIZED) {
                Tokens tokens = null;
                try {
                    // If getTokens throws, tokens stays null and the case is logged the same way
                    // as a cancellation.
                    tokens = sessionClient.getTokens();
                } catch (AuthorizationException exc) {
                    exc.printStackTrace();
                }

                if (tokens != null) {
                    saveTokens(tokens);
                    navigateAfterLogin();
                } else {
                    Log.d(OktaAuthenticator.class.getSimpleName(), "The user cancelled the okta authorization request");
                }
            } else if (status == AuthorizationStatus.SIGNED_OUT) {
                Log.d(OktaAuthenticator.class.getSimpleName(), "The user has successfully signed out from okta");
            } else if (status == AuthorizationStatus.CANCELED) {
                Log.d(OktaAuthenticator.class.getSimpleName(), "The user cancelled the okta authorization request");
            } else if (status == AuthorizationStatus.ERROR) {
                Log.d(OktaAuthenticator.class.getSimpleName(), "Error on authorization request");
            }
        }

        @Override
        public void onCancel() {
            Log.d(OktaAuthenticator.class.getSimpleName(), "The user cancelled the okta authorization request");
        }

        @Override
        public void onError(String msg, AuthorizationException error) {
            Log.e(OktaAuthenticator.class.getSimpleName(), "Error on okta login");
            Log.d(OktaAuthenticator.class.getSimpleName(), msg);
            if (error != null) {
                error.printStackTrace();
            }
        }
    };

    /**
     * Captures the current activity. It becomes the client's context, its storage context, the
     * callback host, and the LoginActivity cast target after sign-in.
     */
    private OktaAuthenticator() {
        app = App.getInstance();
        this.activity = app.getCurrentActivity();
    }

    /**
     * Only the first call uses its arguments and builds the client. Later calls return the
     * existing instance unchanged.
     */
    public static OktaAuthenticator getInstance(final String clientId, final String discoveryUri, final String loginHint) {
        if (instance == null) {
            instance = new OktaAuthenticator();
            instance.clientId = clientId;
            instance.discoveryUri = discoveryUri;
            instance.loginHint = loginHint;
            instance.createClient();
        }

        return instance;
    }

    private void navigateAfterLogin() {
        // Mirrors AdalAuthenticator: first launch shows the two-step code screen, otherwise the
        // server login runs with the stored user name and device id.
        if (app.state.isFirstLaunch) {
            ((LoginActivity)this.activity).showTwoStepCode();
        } else {
            RequestManager.getInstance().userLogin(user, app.state.principal.userName, "", app.state.deviceId, "", "");
        }
    }

    /**
     * Requests the openid and profile scopes. Session data is kept in SharedPreferences without
     * requiring a hardware-backed keystore.
     */
    private void createClient() {
        OIDCConfig config = new OIDCConfig.Builder()
            .clientId(clientId)
            .redirectUri("com.example.app:/callback")
            .endSessionRedirectUri("com.example.app:/logout")
            .scopes("openid", "profile")
            .discoveryUri(discoveryUri)
            .create();

        webAuthClient = new Okta.WebAuthBuilder()
            .withConfig(config)
            .withContext(activity)
            .withStorage(new SharedPreferenceStorage(activity))
            .setRequireHardwareBackedKeyStore(false)
            .create();

        sessionClient = webAuthClient.getSessionClient();
        webAuthClient.registerCallback(resultCallback, activity);
    }

    /**
     * The expiry is computed locally as now plus expiresIn seconds. Example: 3600 gives one hour
     * from the time this runs.
     */
    private void saveTokens(Tokens tokens) {
        app.state.principal.accessToken = tokens.getIdToken();
        app.state.principal.refreshToken = tokens.getRefreshToken();

        Calendar expirationDate = Calendar.getInstance();
        expirationDate.setTime(new Date());
        expirationDate.add(Calendar.SECOND, tokens.getExpiresIn());
        app.state.principal.accessTokenExpirationDate = expirationDate.getTime();
    }

    @Override
    public boolean refreshToken(Context context) {
        // Asynchronous. Only success updates the stored tokens, and this method returns true
        // before the result arrives.
        sessionClient.refreshToken(new RequestCallback<Tokens, AuthorizationException>() {
            @Override
            public void onSuccess(Tokens tokens) {
                saveTokens(tokens);
            }

            @Override
            public void onError(String error, AuthorizationException exc) {
                // Ignored
            }
        });
        return true;
    }

    @Override
    public boolean login(Activity activity, SyncCallback user) {
        // webAuthClient exists only after getInstance has run, so login returns false until then.
        if (webAuthClient == null) return false;

        this.user = user;
        AuthenticationPayload payload = new AuthenticationPayload.Builder().setLoginHint(loginHint).build();
        webAuthClient.signIn(activity, payload);
        return true;
    }

    @Override
    public void logout(Activity activity) {
        // Signs out of the browser session only. Tokens in app.state are left as they are.
        if (webAuthClient != null) {
            webAuthClient.signOutOfOkta(activity);
        }
    }
}
