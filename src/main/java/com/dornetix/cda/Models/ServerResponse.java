package com.dornetix.cda.Models;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A server answer split into its DATA part and its first ERRORS entry; either may be null.
 */
public class ServerResponse {
    public DataResponse dataResponse;
    public ErrorResponse errorResponse;

    public static ServerResponse fromJSON(JSONObject item) {
        if (item == null)
            return null;
        ServerResponse response = new ServerResponse();
        response.dataResponse = DataResponse.fromJSON(item.optJSONObject("DATA"));
        JSONArray errors = item.optJSONArray("ERRORS");
        response.errorResponse = ErrorResponse.fromJSON(errors != null ? errors.optJSONObject(0) : null);
        return response;
    }
}
