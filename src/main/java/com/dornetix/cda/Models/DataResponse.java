/*
 * Builds a DataResponse from a server JSON object, reading each field on its own so that a missing
 * or malformed key leaves a default instead of failing the whole parse.
 */
package com.dornetix.cda.Models;

import android.util.Log;

import com.dornetix.cda.Utils.DateUtils;

import java.util.Date;

import org.json.JSONObject;

public class DataResponse {
    public long deviceKind;
    public String status;
    public Date serverDate;

    public static DataResponse fromJSON(JSONObject item) {
        if (item == null)
            return null;
        DataResponse data = new DataResponse();
        try {
            try {
                // A DeviceKind that is missing or not numeric is stored as -1.
                data.deviceKind = item.getLong("DeviceKind");
            } catch (Exception e) {
                data.deviceKind = -1;
            }
            try {
                data.status = item.getString("STATUS");
            } catch (Exception e) {
                data.status = null;
            }

            try {
                // serverDate stays null when SERVER_TIME is absent or DateUtils cannot parse it,
                // so callers must handle a null date.
                data.serverDate = DateUtils.parseIsoDate(item.getString("SERVER_TIME"));
            } catch (Exception e) {
                data.serverDate = null;
            }

            return data;
        } catch (Exception ex) {
            Log.e("CDALOG", "Error parsing data type response");
            return null;
        }
    }
}
