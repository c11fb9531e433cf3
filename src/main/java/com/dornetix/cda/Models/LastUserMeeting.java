/*
 * Parses a user's recent meetings from server JSON and exposes each one as a
 * CdaWidgetView.WidgetItem. Every field is read in its own try, so a missing or mistyped key gives
 * a default (an empty string, false or a null date) instead of dropping the item. The widget
 * methods map the subject, company and category, meeting id, start date and new-feed flag onto the
 * widget's title, description, id, date and extra info.
 */
package com.dornetix.cda.Models;

import android.util.Log;

import com.dornetix.cda.CustomView.CdaWidgetView;
import com.dornetix.cda.Utils.DateUtils;
import com.dornetix.cda3.R;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LastUserMeeting implements CdaWidgetView.WidgetItem  {
    public String cpid;
    public String mid;
    public String subject;
    public String descr;
    public String locationName;
    public String categoryName;
    public String companyName;
    public Date startDate;
    public boolean presenceConfirmed;
    public boolean isNewFeed;

    public static ArrayList<LastUserMeeting> fromJSON(JSONArray array) {
        if (array == null)
            return null;

        ArrayList<LastUserMeeting> result = new ArrayList<>();
        try {
            // An empty array gives an empty list; null comes from a null array or from an element
            // that is not an object.
            if (array.length() > 0) {
                for (int i=0; i<array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    LastUserMeeting u = LastUserMeeting.fromJSON(item);
                    if (u != null)
                        result.add(u);
                }
            }

            return result;
        } catch (Exception ex) {
            Log.e("CDALOG", "Error deserializing LastUserMeeting list");
            return null;
        }
    }

    public static LastUserMeeting fromJSON(JSONObject item) {
        if (item == null)
            return null;
        LastUserMeeting res = new LastUserMeeting();
        try {
            try {
                // CPID and MID are upper-cased, so they match only other ids in upper case.
                res.cpid = item.getString("CPID").toUpperCase();
            } catch (Exception e) {
                res.cpid = "";
            }

            try {
                res.mid = item.getString("MID").toUpperCase();
            } catch (Exception e) {
                res.mid = "";
            }

            try {
                res.descr = item.getString("Descr");
            } catch (Exception e) {
                res.descr = "";
            }

            try {
                res.subject = item.getString("Subject");
            } catch (Exception e) {
                res.subject = "";
            }

            try {
                // The key is read exactly as spelled, "LocationyName"; a response that uses any
                // other spelling leaves locationName empty.
                res.locationName = item.getString("LocationyName");
            } catch (Exception e) {
                res.locationName = "";
            }

            try {
                res.categoryName = item.getString("CategoryName");
            } catch (Exception e) {
                res.categoryName = "";
            }

            try {
                res.companyName = item.getString("CompanyName");
            } catch (Exception e) {
                res.companyName = "";
            }

            try {
                res.presenceConfirmed = item.getBoolean("Presence");
            } catch (Exception e) {
                res.presenceConfirmed = false;
            }

            try {
                // startDate stays null when StartDate is missing or DateUtils cannot parse it, so
                // getDate can return null.
                res.startDate = DateUtils.parseIsoDate(item.getString("StartDate"));
            } catch (Exception e) {
                res.startDate = null;
            }
            try {
                res.isNewFeed = item.getBoolean("IsNewFeed");
            } catch (Exception e) {
                res.isNewFeed = false;
            }

            return res;
        } catch (Exception ex) {
            Log.d("ERROR: ", "json parser last user meeting");
            return null;
        }

    }

    //region CdaWidgetView.WidgetItem implementation

    @Override
    public String getTitle() {
        return this.subject;
    }


    @Override
    public String getDesctiption() {
        // The defaults are empty strings, so a meeting without a company or category shows " - ".
        return String.format("%s - %s", this.companyName, this.categoryName);
    }


    @Override
    public String getId() {
        // The widget identifies the item by the upper-cased MID, not by the CPID.
        return this.mid;
    }


    @Override
    public Date getDate() {
        return this.startDate;
    }

    @Override
    public int getIdIcon() {
        return R.drawable.ic_meetings_dark;
    }

    @Override
    public String getOtherInfo() {
        // Returns the new-feed flag as a JSON string such as {"NewFeed":true}, or null if building
        // the object fails.
        JSONObject otherInfo = new JSONObject();
        try {
            otherInfo.put("NewFeed", this.isNewFeed);
        } catch (JSONException e) {
            Log.e(Attachment.class.getSimpleName(), "Errore creazione JSON: " + e.getMessage());
            return null;
        }

        return otherInfo.toString();
    }


    //endregion
}
