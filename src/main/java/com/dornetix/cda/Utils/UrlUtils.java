package com.dornetix.cda.Utils;

import com.dornetix.cda.App;
import com.dornetix.cda.AppState;

import java.net.URLEncoder;

public class UrlUtils {

    /**
     * Trims the address and applies the preferred protocol ("http" or "https", pref
     * key_server_protocol_selection): it replaces any scheme the address has. With no preference
     * ("none") an address without scheme gets "http://". An empty address stays empty.
     */
    public static String normalizeUrl(String url, String protocol) {
        if (url == null)
            return "";
        String address = url.trim();
        if (address.isEmpty())
            return address;
        int schemeEnd = address.indexOf("://");
        String host = schemeEnd >= 0 ? address.substring(schemeEnd + 3) : address;
        if ("http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol))
            return protocol.toLowerCase() + "://" + host;
        return schemeEnd >= 0 ? address : "http://" + host;
    }

    /**
     * Form body posted to ExternalAuthenticatorMediator: the user's credentials, as for the survey
     * viewer, and the MID of the current meeting.
     */
    public static String buildAuthParams() {
        AppState state = App.getInstance().state;
        return String.format("userName=%s&hashedPwd=%s&pwd=%s&token=%s&platform=%s&uuid=%s&MID=%s",
                encode(state.principal.userName), encode(state.principal.hashedPwd), encode(state.principal.pwd),
                encode(state.principal.accessToken), "3", encode(state.deviceId),
                encode(state.currentMeeting != null ? state.currentMeeting.mid : null));
    }

    public static String encode(String value) {
        try {
            return value != null ? URLEncoder.encode(value, "UTF-8") : "";
        } catch (Exception e) {
            return "";
        }
    }
}
