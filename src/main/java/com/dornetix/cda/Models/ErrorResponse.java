/*
 * Maps a server error object onto five string fields, read in a fixed order.
 */
package com.dornetix.cda.Models;

import android.util.Log;

import org.json.JSONObject;

public class ErrorResponse {
    public String commandName;
    public String functionError;
    public String functionException;
    public String operationDate;
    public String operationDateUTC;

    public static ErrorResponse fromJSON(JSONObject item) {
        if (item == null)
            return null;
        ErrorResponse data = new ErrorResponse();
        // If a key is missing, the fields read before it stay filled and later ones remain null,
        // and the partly filled object is still returned. For example, without function_exception,
        // only commandName and functionError are set.
        try {
            data.commandName = item.getString("command_name");
            data.functionError = item.getString("function_error");
            data.functionException = item.getString("function_exception");
            data.operationDate = item.getString("operation_date");
            data.operationDateUTC = item.getString("operation_date_utc");
            return data;
        } catch (Exception ex) {
            Log.e("CDALOG", "Error parsing error type response");
            return data;
        }
    }

}
