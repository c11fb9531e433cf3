/*
 * Maps the server's JSON for news items into News objects, reading each field in its own try block
 * so that only a missing INID rejects an item. The list parser sorts its result with
 * NewsValidityComparator, while getDeleted keeps the JSON order and tolerates bad elements. isRead
 * and modified are not set by parsing and stay false until client code changes them.
 */
package com.dornetix.cda.Models;

import android.util.Log;

import com.dornetix.cda.Utils.DateUtils;
import com.dornetix.cda.comparator.NewsValidityComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class News {

    public String INID;
    public String shortDescr;
    public String longDescr;
    public int infoType;
    public int validityType;
    public Date validityDate;
    public Date expirationDate;
    public Date createdOn;
    public Date modifiedOn;
    public boolean isModal;
    public boolean isNewFeed;

    // parametri per client
    public boolean isRead;
    /**
     * Client-side state: neither isRead nor modified is read from the JSON.
     */
    public boolean modified;

    // costruttori

    public static List<News> fromJSON(JSONArray jsonArray) {
        // Returns null for a null array or when any element is not an object. Otherwise it returns
        // the parsed items, sorted by NewsValidityComparator, with null items skipped before
        // sorting.
        if (jsonArray == null) { return null; }

        List<News> ret = new ArrayList<News>();

        try {

            JSONObject oj;
            News f;

            if (jsonArray.length() > 0) {

                for (int i = 0; i < jsonArray.length(); i++) {
                    oj = jsonArray.getJSONObject(i);
                    f = News.fromJSON(oj);
                    if (f != null) {
                        ret.add(f);
                    }
                }
            }

        } catch (Exception e) {
            Log.e("CDALOG", "Error deserializing News list");
            return null;
        }

        // Sorting runs once, after all items are collected, so the returned order comes from the
        // comparator and not from the JSON.
        Collections.sort(ret, new NewsValidityComparator());
        return ret;

    }

    /**
     * Each element is parsed on its own, so a bad element is logged and skipped. A null array
     * gives an empty list, and the result is not sorted.
     */
    public static List<News> getDeleted(JSONArray array) {
        List<News> newsList = new ArrayList<>();
        if (array == null) return newsList;

        for (int i = 0; i < array.length(); i++) {
            try {
                News news = fromJSON(array.getJSONObject(i));
                if (news != null) {
                    newsList.add(news);
                }
            } catch (Exception e) {
                Log.e("CDALOG", "Error parsing deleted news");
            }
        }

        return newsList;
    }

    /**
     * Returns null when INID is missing or cannot be read as a string; every other field has a
     * default.
     */
    public static News fromJSON(JSONObject jsonObject) {
        if (jsonObject == null) { return null; }

        News ret = new News();

        try {

            // INID is upper-cased, like the IDs in MeetingPoint, so comparisons do not depend on
            // the case the server sends.
            ret.INID = jsonObject.getString("INID").toUpperCase();

            try {
                ret.shortDescr = jsonObject.getString("ShortDescr");
            } catch (Exception e) {
                ret.shortDescr = "";
            }

            try {
                ret.longDescr = jsonObject.getString("LongDescr");
            } catch (Exception e) {
                ret.longDescr = "";
            }

            try {
                ret.infoType = jsonObject.getInt("InfoType");
            } catch (Exception e) {
                ret.infoType = 0;
            }

            try {
                ret.validityType = jsonObject.getInt("ValidityType");
            } catch (Exception e) {
                // validityType defaults to 3, not 0, when ValidityType is absent; missing dates
                // stay null.
                ret.validityType = 3;
            }

            try {
                ret.validityDate = DateUtils.parseIsoDate(jsonObject.getString("ValidityDate"));
            } catch (Exception e) {
                ret.validityDate = null;
            }

            try {
                ret.expirationDate = DateUtils.parseIsoDate(jsonObject.getString("ExpirationDate"));
            } catch (Exception e) {
                ret.expirationDate = null;
            }

            try {
                ret.createdOn = DateUtils.parseIsoDate(jsonObject.getString("CreatedOn"));
            } catch (Exception e) {
                ret.createdOn = null;
            }

            try {
                ret.modifiedOn = DateUtils.parseIsoDate(jsonObject.getString("ModifiedOn"));
            } catch (Exception e) {
                ret.modifiedOn = null;
            }

            try {
                ret.isModal = jsonObject.getBoolean("IsModal");
            } catch (Exception e) {
                ret.isModal = false;
            }

            try {
                ret.isNewFeed = jsonObject.getBoolean("IsNewFeed");
            } catch (Exception e) {
                ret.isNewFeed = false;
            }

        } catch (Exception ex) {
            Log.e("CDALOG", "Error deserializing News");
            return null;
        }

        return ret;

    }

}
