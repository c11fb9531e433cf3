/*
 * Signs users in through ADAL interactive token acquisition, and refreshes or ends sessions by
 * sending Volley requests to the authority's OAuth2 token and logout endpoints. init stores the
 * authority, tenant, client and resource settings on one static instance. login then creates the
 * AuthenticationContext and posts a message to a main-looper Handler, which calls acquireToken
 * with a prompt behavior chosen by the message code. A successful callback writes the tokens into
 * app.state.principal and then either shows the two-step code screen on first launch or calls
 * RequestManager.userLogin. The hosting activity must forward onActivityResult so that ADAL can
 * finish the interactive flow.
 */
package com.dornetix.cda.Utils.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.auth0.android.jwt.JWT;
import com.microsoft.aad.adal.ADALError;
import com.microsoft.aad.adal.AuthenticationCallback;
import com.microsoft.aad.adal.AuthenticationContext;
import com.microsoft.aad.adal.AuthenticationException;
import com.microsoft.aad.adal.AuthenticationResult;
import com.microsoft.aad.adal.Logger;
import com.microsoft.aad.adal.PromptBehavior;
import com.dornetix.cda.Activity.LoginActivity;
import com.dornetix.cda.App;
import com.dornetix.cda.Utils.RequestManager;
import com.dornetix.cda.Utils.StringUtils;
import com.dornetix.cda.callbacks.SyncCallback;
import com.dornetix.cda3.R;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class AdalAuthenticator implements Authenticator {
    private static AdalAuthenticator instance;

    /**
     * Created in login, or in logout if login has not run yet.
     */
    private AuthenticationContext authContext;
    private String authority;
    private String tenant;
    private String resource;
    private String clientId;
    private String redirectUri;
    private String loginHint;
    private Handler handler;
    /**
     * Set by login. It hosts acquireToken and is cast to LoginActivity after sign-in.
     */
    private Activity activity;
    /**
     * Passed through to RequestManager.userLogin once the tokens are saved.
     */
    private SyncCallback user;
    private App app;
    private RequestQueue requestQueue;

    /**
     * Gate for token acquisition. The handler sets it with compareAndSet, and every callback
     * outcome clears it.
     */
    private static AtomicBoolean tokenRequestInProgress = new AtomicBoolean();

    /**
     * On a fresh object handler is always null, so createHandler always runs here. The external
     * logger joins the message and the additional message into one debug line.
     */
    private AdalAuthenticator() {
        app = App.getInstance();
        if (handler == null) createHandler();

        Logger logger = Logger.getInstance();
        logger.setExternalLogger(new Logger.ILogger() {

            @Override
            public void Log(final String tag, final String message, final String additionalMessage,
                            final Logger.LogLevel level, final ADALError errorCode) {
                String logMessage = message + " " + additionalMessage;
                Log.d(AdalAuthenticator.class.getSimpleName() + "Ext", logMessage);
            }
        });
    }

    private AuthenticationCallback<AuthenticationResult> createAuthCallback() {
        return new AuthenticationCallback<AuthenticationResult>() {
            @Override
            public void onSuccess(AuthenticationResult result) {
                // The result is rejected when it is null, has an empty access token or its status
                // is not Succeeded. The flag is still cleared so that a later request can run.
                if (result == null || result.getAccessToken().isEmpty()
                        || result.getStatus() != AuthenticationResult.AuthenticationStatus.Succeeded) {
                    Log.e(AdalAuthenticator.class.getSimpleName(), "Authentication Result is invalid");
                    tokenRequestInProgress.set(false);
                    return;
                }

                tokenRequestInProgress.set(false);
                saveTokens(result);
                navigateAfterLogin();
            }

            @Override
            public void onError(Exception exc) {
                // Only AuthenticationException codes are inspected. NO_TOKEN and USER_MISMATCH
                // queue message 2, a new Always-prompt attempt, and the flag is cleared below.
                // That lets the queued message pass compareAndSet when the main looper handles it.
                if (exc instanceof AuthenticationException) {
                    ADALError error = ((AuthenticationException) exc).getCode();
                    if (error == ADALError.AUTH_FAILED_CANCELLED) Log.d(AdalAuthenticator.class.getSimpleName(),"The user cancelled the authorization request");
                    else if (error == ADALError.AUTH_FAILED_NO_TOKEN
                        || error == ADALError.AUTH_FAILED_USER_MISMATCH) handler.sendEmptyMessage(2);
                    else if (error == ADALError.NO_NETWORK_CONNECTION_POWER_OPTIMIZATION) Log.d(AdalAuthenticator.class.getSimpleName(),"Device is in doze mode or the app is in standby mode");
                }

                tokenRequestInProgress.set(false);
            }
        };
    }

    /**
     * Returns the instance set by init. Before init has run, each call builds a new object with no
     * configuration.
     */
    public static AdalAuthenticator getInstance() {
        return instance == null ? new AdalAuthenticator() : instance;
    }

    // Message 1 acquires the token with Auto prompt, 2 with Always, any other with FORCE_PROMPT
    private void createHandler() {
        handler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                // All four settings must be non-empty, or an error is shown on the current
                // activity, which is assumed to be a LoginActivity.
                if (resource.isEmpty() || clientId.isEmpty() || redirectUri.isEmpty() || loginHint.isEmpty()) {
                    ((LoginActivity)app.getCurrentActivity()).showGenericError(app.getCurrentActivity().getString(R.string.error_azure_parameters));
                    return;
                }
                // While a request is pending, further messages fail compareAndSet and are dropped.
                if (tokenRequestInProgress.compareAndSet(false, true)) {
                    PromptBehavior prompt = PromptBehavior.FORCE_PROMPT;
                    if (msg.what == 1) {
                        prompt = PromptBehavior.Auto;
                    }
                    else if (msg.what == 2) {
                        prompt = PromptBehavior.Always;
                    }

                    authContext.acquireToken(
                        activity,
                        resource,
                        clientId,
                        redirectUri,
                        loginHint,
                        prompt,
                        null,
                        createAuthCallback()
                    );
                }
            }
        };
    }

    /**
     * Only the first call stores its arguments. Later calls ignore them and return the existing
     * instance.
     */
    public static AdalAuthenticator init(final String authority, final String tenant, final String clientId, final String resource, final String redirectUri, final String loginHint) {
        if (instance == null) {
            instance = new AdalAuthenticator();
            instance.authority = authority;
            instance.tenant = tenant;
            instance.clientId = clientId;
            instance.resource = resource;
            instance.redirectUri = redirectUri;
            instance.loginHint = loginHint;
        }

        return instance;
    }

    private void navigateAfterLogin() {
        // On first launch the two-step code screen is shown. Otherwise the stored user name and
        // device id go to the server login, with empty strings for the other arguments.
        if (app.state.isFirstLaunch) {
            ((LoginActivity)this.activity).showTwoStepCode();
        } else {
            RequestManager.getInstance().userLogin(user, app.state.principal.userName, "", app.state.deviceId, "", "");
        }
    }

    /**
     * Built lazily from the application context, so the queue does not keep an activity alive.
     */
    private synchronized RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        return requestQueue;
    }

    private void saveTokens(AuthenticationResult result) {
        app.state.principal.accessToken = result.getAccessToken();
        app.state.principal.refreshToken = result.getRefreshToken();
        // The expiry comes straight from the ADAL result, unlike parseTokenResponse, which reads
        // it from the JWT.
        app.state.principal.accessTokenExpirationDate = result.getExpiresOn();
    }

    /**
     * getString throws if access_token or refresh_token is missing. The expiry is taken from the
     * JWT's exp claim, not from a response field.
     */
    private void parseTokenResponse(String response) throws Exception {
        JSONObject tokenResult = new JSONObject(response);
        app.state.principal.accessToken = tokenResult.getString("access_token");
        app.state.principal.refreshToken = tokenResult.getString("refresh_token");

        JWT jwt = new JWT(app.state.principal.accessToken);
        app.state.principal.accessTokenExpirationDate = jwt.getExpiresAt();
    }

    @Override
    public boolean refreshToken(Context context) {
        try {
            // The shared request queue is created on first use.
            RequestQueue queue = getRequestQueue(context);
            String refreshTokenEndpoint = authority;
            // A blank tenant keeps the authority unchanged. Example: an authority ending in
            // "/common" with tenant "t1" becomes ".../t1/oauth2/token". replace swaps every
            // occurrence of "common".
            if (!StringUtils.isBlank(tenant) && authority.contains("common")) {
                refreshTokenEndpoint = authority.replace("common", tenant);
            }
            refreshTokenEndpoint += "/oauth2/token";

            // The request runs asynchronously. A successful response overwrites the stored tokens,
            // and failures are only logged.
            StringRequest refreshTokenRequest = new StringRequest(
                Request.Method.POST,
                refreshTokenEndpoint,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    try {
                        parseTokenResponse(response);
                    } catch (Exception e) {
                        Log.e(AdalAuthenticator.class.getSimpleName(), e.getMessage());
                    }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String status = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "no response";
                        Log.e(AdalAuthenticator.class.getSimpleName(), status + ": " + error.getMessage());
                    }
                }
            ) {
                @Override
                public String getBodyContentType() {
                    return "application/x-www-form-urlencoded; charset=UTF-8";
                }

                // Form-encoded body. Volley calls this when it builds the request, so the refresh
                // token sent is the value stored at that moment.
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("grant_type", "refresh_token");
                    params.put("client_id", clientId);
                    params.put("refresh_token", app.state.principal.refreshToken);
                    params.put("resource", resource);
                    return params;
                }
            };
            queue.add(refreshTokenRequest);

            // true means only that the request was queued, not that the refresh succeeded.
            return true;
        } catch(Exception e) {
            Log.e(AdalAuthenticator.class.getSimpleName(), e.getMessage());
            return false;
        }
    }

    @Override
    public boolean login(Activity activity, SyncCallback user) {
        // authority is set only by init, so login fails until init has run.
        if (authority == null) return false;

        this.activity = activity;
        this.user = user;
        authContext = new AuthenticationContext(activity.getApplicationContext(), authority, false);
        // Message 2 selects PromptBehavior.Always, so the user is always shown the sign-in UI.
        handler.sendEmptyMessage(2);

        return true;
    }

    @Override
    public void logout(Activity activity) {
        // Clears ADAL's token cache before calling the logout endpoint. Tokens held in app.state
        // are not touched here.
        if (authContext == null) authContext = new AuthenticationContext(activity, authority, false);
        authContext.getCache().removeAll();

        RequestQueue queue = getRequestQueue(activity);
        String logoutEndpoint = authority;
        if (!StringUtils.isBlank(tenant) && authority.contains("common")) {
            logoutEndpoint = authority.replace("common", tenant);
        }
        logoutEndpoint += "/oauth2/logout";

        // The GET response is ignored, and failures are logged at debug level.
        StringRequest logoutRequest = new StringRequest(
            Request.Method.GET,
            logoutEndpoint,
            response -> {
                // Do nothing
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    String status = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "no response";
                    Log.d(AdalAuthenticator.class.getSimpleName(), status + ": " + error.getMessage());
                }
            }
        );
        queue.add(logoutRequest);
    }

    /**
     * authContext is created by login or logout, so one of them must have run before this is
     * forwarded.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        authContext.onActivityResult(requestCode, resultCode, data);
    }
}
