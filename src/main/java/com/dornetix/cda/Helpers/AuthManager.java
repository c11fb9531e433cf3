package com.dornetix.cda.Helpers;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.Nullable;

import com.dornetix.cda.Utils.auth.AdalAuthenticator;
import com.dornetix.cda.Utils.auth.Authenticator;
import com.dornetix.cda.Utils.auth.OktaAuthenticator;
import com.dornetix.cda.callbacks.SyncCallback;

import org.json.JSONObject;

/**
 * Holds one Authenticator, chosen from the TOKEN_PROVIDER value in the company configuration.
 */
public class AuthManager {

    private static AuthManager instance = null;
    private Authenticator provider;

    /**
     * Creates an authManager object based on the configuration of the company for which the user is trying to operate.
     */
    private AuthManager(JSONObject jsonObj) {
        String tokenProvider = "";
        try {
            // getString throws when the key is absent. The provider then stays null and
            // hasProvider() is false.
            tokenProvider = jsonObj.getString("TOKEN_PROVIDER");
        } catch(Exception ex) {
            Log.e(AuthManager.class.getSimpleName(), "external auth provider not found");
            return;
        }
        // Matching is exact and case-sensitive. Any other value leaves the provider null.
        switch (tokenProvider) {
            case "AZUREAD":
                provider = createAzureAdProvider(jsonObj);
                break;
            case "OKTA":
                provider = createOktaProvider(jsonObj);
                break;
            default:
                provider = null;
                Log.e(AuthManager.class.getSimpleName(), "external auth provider not handled");
        }

    }

    /**
     * Returns null until init has been called.
     */
    public static AuthManager getInstance() {
        return instance;
    }

    /**
     * inits azureAdProvider
     */
    @Nullable
    private AdalAuthenticator createAzureAdProvider(JSONObject jsonObj) {
        AdalAuthenticator adalProvider = null;
        try {
            // A missing required key throws, is caught, and makes this return null. Tenant and
            // external user name default to an empty string.
            adalProvider = AdalAuthenticator.init(
                    jsonObj.getString("AZUREAD_AUTORITY"),
                    jsonObj.has("AZUREAD_TENANT") ? jsonObj.getString("AZUREAD_TENANT") : "",
                    jsonObj.getString("AZUREAD_CLIENTID"),
                    jsonObj.getString("AZUREAD_AUDIENCE"),
                    jsonObj.getString("AZUREAD_REDIRECT"),
                    jsonObj.has("ExternalUserName") ? jsonObj.getString("ExternalUserName") : ""
            );
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("CDALOG", "Missing azureAd parameters");
        }
        return adalProvider;
    }

    /**
     * inits OktaProvider
     */
    @Nullable
    private OktaAuthenticator createOktaProvider(JSONObject jsonObj) {
        OktaAuthenticator oktaProvider = null;
        try {
            // As with the Azure AD provider, a missing client id or domain yields null.
            oktaProvider = OktaAuthenticator.getInstance(
                    jsonObj.getString("OKTA_CLIENTID"),
                    jsonObj.getString("OKTA_DOMAIN"),
                    jsonObj.has("ExternalUserName") ? jsonObj.getString("ExternalUserName") : ""
            );
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("CDALOG", "Missing Okta parameters");
        }
        return oktaProvider;
    }

    /**
     * Creates an authManager object based on the configuration of the company for which the user is trying to operate.
     */
    public static void init(JSONObject jsonObj) {
        // Each call replaces the previous instance. Callers holding the old one keep its provider.
        instance = new AuthManager(jsonObj);
    }

    /**
     * Returns whether the company uses Active Directory
     */
    public boolean isAzureAd() {
        return provider != null && provider instanceof AdalAuthenticator;
    }

    /**
     * Return whether the provider has been configured.
     */
    public boolean hasProvider() {
        return provider != null;
    }

    /**
     * Proceeds with the login through the configured external authentication provider.
     *
     * @param activity activity where authenticator will work
     */
    public boolean login(Activity activity, SyncCallback getTokenCallback) {
        boolean result = false;
        if(hasProvider()) {
            // Without a provider, no login is attempted and false is returned.
            result = provider.login(activity, getTokenCallback);
        }
        return result;
    }

    /**
     * Logout from the external authentication
     */
    public void logout(Activity activity) {
        if(hasProvider()) {
            provider.logout(activity);
        }
    }

    /**
     * verify if token is still valid
     */
    public boolean isSessionValid(Context context) {
        // Without a provider the session counts as invalid and refreshToken is not called.
        return hasProvider() && provider.refreshToken(context);
    }
}
