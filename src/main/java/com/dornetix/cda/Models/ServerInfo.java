package com.dornetix.cda.Models;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One configured server: address, guid, label, the stored username with its remember-credentials
 * flag and the theme colour. Kept as JSON in "serverInfoList.txt" and in the key_server_info pref.
 * Strings default to "", so list entries can be compared with equals.
 */
public class ServerInfo implements Serializable {
    public String guid = "";
    public String label = "";
    public String serverAddress = "";
    public String username = "";
    public String themeColor = "";
    public boolean storeCredentials;
    // Address as last stored: not written to JSON, fromJSON sets it to the stored address so that
    // saveServerList can tell when the address was edited.
    public String oldAddress = "";

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("guid", guid);
            json.put("label", label);
            json.put("serverAddress", serverAddress);
            json.put("username", username);
            json.put("themeColor", themeColor);
            json.put("storeCredentials", storeCredentials);
        } catch (Exception e) {
            Log.e("CDALOG", "Error serializing ServerInfo");
        }
        return json;
    }

    public static JSONArray toJSON(List<ServerInfo> servers) {
        JSONArray array = new JSONArray();
        if (servers != null) {
            for (ServerInfo si : servers) {
                array.put(si.toJSON());
            }
        }
        return array;
    }

    /**
     * Null input gives null. A non-object element makes the whole call return null.
     */
    public static List<ServerInfo> fromJSON(JSONArray array) {
        if (array == null)
            return null;
        List<ServerInfo> result = new ArrayList<>();
        try {
            for (int i = 0; i < array.length(); i++) {
                ServerInfo si = fromJSON(array.getJSONObject(i));
                if (si != null)
                    result.add(si);
            }
            return result;
        } catch (Exception ex) {
            Log.e("CDALOG", "Error deserializing ServerInfo list");
            return null;
        }
    }

    public static ServerInfo fromJSON(JSONObject item) {
        if (item == null)
            return null;
        ServerInfo si = new ServerInfo();
        si.guid = item.optString("guid", "");
        si.label = item.optString("label", "");
        si.serverAddress = item.optString("serverAddress", "");
        si.username = item.optString("username", "");
        si.themeColor = item.optString("themeColor", "");
        si.storeCredentials = item.optBoolean("storeCredentials");
        si.oldAddress = si.serverAddress;
        return si;
    }

    /**
     * Reads the text of a ".cdac" server settings file: either a ServerInfo JSON object or the
     * server address alone on the first non-empty line. An address without a scheme gets
     * "http://", and a file without guid gets a new one. Returns null when no address is found.
     */
    public static ServerInfo checkServerInfoFromFile(String text) {
        if (text == null)
            return null;
        ServerInfo si = null;
        String content = text.trim();
        if (content.startsWith("{")) {
            try {
                si = fromJSON(new JSONObject(content));
            } catch (Exception e) {
                Log.e("CDALOG", "Error parsing server settings file");
                return null;
            }
        } else if (!content.isEmpty()) {
            si = new ServerInfo();
            si.serverAddress = content.split("\\r?\\n")[0].trim();
        }
        if (si == null || si.serverAddress.isEmpty())
            return null;
        if (!si.serverAddress.startsWith("http://") && !si.serverAddress.startsWith("https://"))
            si.serverAddress = "http://" + si.serverAddress;
        if (si.guid.isEmpty())
            si.guid = UUID.randomUUID().toString().toUpperCase();
        si.oldAddress = si.serverAddress;
        return si;
    }
}
