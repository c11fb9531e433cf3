/*
 * Builds Company records from server JSON, including each company's attachment folders,
 * attachments, capabilities and category strings, which it hands to the AttachmentFolder,
 * Attachment and Capability parsers. The object parser reads each field in its own try, so a bad
 * field falls back to a default instead of losing the company. The two array parsers wrap it
 * differently: fromJSON gives up on the whole list at the first element that is not an object,
 * while getDeleted skips such elements and keeps going.
 */
package com.dornetix.cda.Models;

import android.util.Log;

import com.dornetix.cda.Utils.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Company {
    public String CPID;
    public String companyName;
    /**
     * lastSyncDate, status and syncID are never set by fromJSON, so they keep Java defaults after
     * parsing.
     */
    public Date creationDate, modifiedDate, lastSyncDate;
    public int status;
    public boolean enableFAQ;
    public boolean enableDiscussionMessagesMod;
    public List<AttachmentFolder> AttachmentFolders;
    public List<Attachment> Attachments;
    public List<Capability> Capabilities;
    public List<Capability> RootCapabilities;
    /**
     * Each entry has the form "CatID|ShortDescr", built in fromJSON.
     */
    public List<String> Categories;
    public String syncID;
    public String rootFolderId; // RootFID field
    public boolean isNewFeed;

    /**
     * Null input gives null. An element that is not a JSON object aborts the loop and returns
     * null, discarding any companies already parsed.
     */
    public static ArrayList<Company> fromJSON(JSONArray array) {
        if (array == null) return null;
        ArrayList<Company> companies = new ArrayList<>();
        try {
            if (array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    Company company = fromJSON(array.getJSONObject(i));
                    if (company != null) companies.add(company);
                }
            }
            return companies;
        } catch (Exception ex) {
            Log.e("CDALOG", "Error deserializing company list");
            return null;
        }
    }

    /**
     * Never returns null; null input gives an empty list. Deleted entries go through the full
     * fromJSON, so each carries whatever fields the payload has.
     */
    public static List<Company> getDeleted(JSONArray array) {
        List<Company> items = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    Company item = Company.fromJSON(array.getJSONObject(i));
                    if (item != null) items.add(item);
                } catch (Exception ex) {
                    Log.e("CDALOG", "Error parsing deleted Meeting");
                }
            }
        }
        return items;
    }

    /**
     * Returns null only for null input or an error outside the per-field tries. Any missing or
     * mistyped field gets "", null or false, and the company is still returned; list fields stay
     * null when their keys are absent.
     */
    public static Company fromJSON(JSONObject json) {
        if (json == null) return null;
        Company company = new Company();
        try {
            try {
                // Uppercased here, and this uppercased CPID is what the capability parsers and the
                // synthetic root folder receive below.
                company.CPID = json.getString("CPID").toUpperCase();
            } catch (Exception ex) {
                company.CPID = "";
            }
            try {
                company.companyName = json.getString("CompanyName");
            } catch (Exception ex) {
                company.companyName = "";
            }
            try {
                company.creationDate = DateUtils.parseIsoDate(json.getString("CreationDate"));
            } catch (Exception ex) {
                company.creationDate = null;
            }
            try {
                company.modifiedDate = DateUtils.parseIsoDate(json.getString("ModifiedDate"));
            } catch (Exception ex) {
                company.modifiedDate = null;
            }
            try {
                company.rootFolderId = json.getString("RootFID").toUpperCase();
            } catch (Exception ex) {
                company.rootFolderId = "";
            }
            try {
                company.enableFAQ = json.getBoolean("EnableFAQ");
            } catch (Exception ex) {
                company.enableFAQ = false;
            }
            try {
                company.enableDiscussionMessagesMod = json.getBoolean("EnableDiscussionMessagesMod");
            } catch (Exception ex) {
                company.enableDiscussionMessagesMod = false;
            }
            try {
                company.isNewFeed = json.getBoolean("HasNewFeeds");
            } catch (Exception ex) {
                company.isNewFeed = false;
            }
            try {
                // Parsed before the folders because RootCapabilities is passed to
                // AttachmentFolder.fromJSON; CPID must already be set because it is passed in as
                // well.
                if (json.has("RootFIDCapabilities"))
                    company.RootCapabilities = Capability.fromJSON(json.getJSONArray("RootFIDCapabilities"), null, company.CPID);
            } catch (Exception ex) {
                Log.d("ERROR: ", "json parser company root capabilities");
            }
            try {
                // Adds a synthetic root folder built from RootFID and the company name, with no
                // parent. When the JSON also has AttachmentFolders, the statement after this block
                // replaces the whole list, so this root entry survives only when that key is
                // absent.
                if (company.rootFolderId != null && !company.rootFolderId.isEmpty()) {
                    AttachmentFolder rootFolder = new AttachmentFolder();
                    rootFolder.fid = company.rootFolderId;
                    rootFolder.parentId = null;
                    rootFolder.name = company.companyName;
                    rootFolder.cpid = company.CPID;
                    if (company.AttachmentFolders == null) {
                        company.AttachmentFolders = new ArrayList<>();
                    }
                    company.AttachmentFolders.add(rootFolder);
                }
                if (json.has("AttachmentFolders"))
                    company.AttachmentFolders = AttachmentFolder.fromJSON(json.getJSONArray("AttachmentFolders"), company.RootCapabilities);
            } catch (Exception ex) {
                Log.d("ERROR: ", "json parser company attachment folders");
            }

            try {
                if (json.has("Attachments"))
                    company.Attachments = Attachment.fromJSON(json.getJSONArray("Attachments"));

            } catch (Exception ex) {
                Log.d("ERROR: ", "json parser company attachments");
            }

            try {
                // Capabilities sit one level down, under CurUserCapabilities.Capabilities. If
                // either level is missing or mistyped, Capabilities stays null.
                if (json.has("CurUserCapabilities"))
                    company.Capabilities = Capability.fromJSON(json.getJSONObject("CurUserCapabilities").getJSONArray("Capabilities"), null, company.CPID);
            } catch (Exception ex) {
                Log.d("ERROR: ", "json parser company capabilities");
            }

            try {
                if (json.has("Categories")) {
                    JSONArray arr = json.getJSONArray("Categories");
                    company.Categories = new ArrayList<>();
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject category = arr.getJSONObject(i);
                        // For example {"CatID":7,"ShortDescr":"Board"} becomes "7|Board". A
                        // missing key throws and stops the loop, and the entries already added are
                        // kept.
                        String value = String.format("%s|%s", category.get("CatID"), category.get("ShortDescr"));
                        company.Categories.add(value);
                    }
                }
            } catch (Exception ex) {
                Log.d("ERROR: ", "json parser company categories");
            }

            return company;
        } catch (Exception ex) {
            Log.d("ERROR: ", "json parser company");
        }

        return null;
    }
}
