/*
 * Carries per-document usage counters and per-page viewing times. Page times live in
 * pageStatDictionary. preparePageStatus serializes that map with Java object serialization into
 * the pageStats bytes, and getJSON reads those bytes back into the map before emitting one
 * {pageNum, pageTime} entry per page. getJSON therefore reports page data only from pageStats, as
 * last filled by preparePageStatus or set directly.
 */
package com.dornetix.cda.Models;

import android.util.Log;

import com.dornetix.cda.Utils.DateUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DocStat {
    public long id;
    public String pid;
    public String atid;
    public Date openDate;
    public int mails;
    public int prints;
    public int downloads;
    /**
     * Serialized form of pageStatDictionary, written by preparePageStatus and read by getJSON.
     */
    public byte[] pageStats;

    /**
     * Maps a page number to the value that getJSON sends as pageTime, which it reads as seconds.
     */
    public Map<Integer, Double> pageStatDictionary = new HashMap<>();

    public JSONObject getJSON() {
        JSONObject result = new JSONObject();
        try {
            result.put("PID", pid);
            result.put("ATID", atid);
            result.put("OpenDate", DateUtils.formatIsoUtc(openDate));
            result.put("mails", mails);
            result.put("prints", prints);
            result.put("downloads", downloads);
            JSONArray res = new JSONArray();
            try {
                if(pageStats != null) {
                    ByteArrayInputStream bis = new ByteArrayInputStream(pageStats);
                    ObjectInput in = new ObjectInputStream(bis);
                    // Replaces the in-memory map with the deserialized one, so changes made to
                    // pageStatDictionary after the last preparePageStatus are overwritten here.
                    pageStatDictionary = (Map<Integer, Double>) in.readObject();
                    for (Integer pageNum : pageStatDictionary.keySet()) {
                        try {
                            double timeSeconds = pageStatDictionary.get(pageNum);
                            JSONObject item = new JSONObject();
                            item.put("pageNum", pageNum);
                            item.put("pageTime", timeSeconds);
                            res.put(item);
                        } catch (Exception e) {
                            Log.e("CDALOG", String.format("Error getting data for page %d", pageNum));
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("CDALOG", "Error serializing JSONArray of PageStats");
                // A null res drops the pageStats key from the output but keeps the other fields;
                // when pageStats is null, an empty array is still sent.
                res = null;
            }

            if (res != null)
                result.put("pageStats", res);
        } catch (Exception e) {
            Log.e("CDALOG", "Error preparing JSON for DocStat");
            result = null;
        }

        return result;
    }

    public boolean preparePageStatus() {
        // A null or empty map leaves pageStats as it was. The method returns true even when
        // serialization fails, and only the log records the failure.
        if (pageStatDictionary != null && pageStatDictionary.size() > 0) {
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ObjectOutput out = new ObjectOutputStream(bos);
                out.writeObject(pageStatDictionary);
                out.flush();
                this.pageStats = bos.toByteArray();
                out.close();
                bos.flush();
                bos.close();
            } catch (Exception ex) {
                Log.e("CDALOG", "Error preparing page stats for saving");
            }
        }
        return true;
    }
}
