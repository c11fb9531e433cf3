/*
 * Converts notes between the server's JSON form and Java objects, and moves each note's page or
 * audio data between that JSON and local storage through LocalFileManager. The list parsers call
 * fromJSON(JSONObject) once per element. That single-note parser reads every field with its own
 * fallback, writes any page or audio data to disk under the note ID, and then clears the copy held
 * in memory. getJSON works the other way: it reads the data back from disk by note ID, so the file
 * must already exist when a note is serialised. updateNeeded compares the modified date with the
 * time of the last disk write.
 */
package com.dornetix.cda.Models;

import android.util.Base64;
import android.util.Log;

import com.dornetix.cda.Helpers.LocalFileManager;
import com.dornetix.cda.Utils.DateUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Note {

    public String noteID;
    public String pid;
    public String ppid;
    public String mid;
    public String mpid;
    public String atid;
    public String hatid;
    public int status;
    public int priority;
    public int noteType;
    public String firstName;
    public String lastName;
    public String description;
    public String versionLabel;
    public Date creationDate;
    public Date modifiedDate;
    /**
     * Only fromJSON sets this, to the time it wrote page or audio data to disk; it stays null when
     * nothing was written, and updateNeeded compares against it.
     */
    public Date lastSyncDate;
    public Date hCreationDate;
    /**
     * getJSON attaches audio for a type 1 note only when this is above zero.
     */
    public int audioSize;
    /**
     * getJSON reads pages from disk only when this is true and noteType is 0.
     */
    public boolean hasImages;
    public String creatorName;
    public String modifiedId;
    public String modifiedName;
    public boolean isNewFeed;
    public boolean isPublic;
    /**
     * fromJSON sets this to true for every note it builds.
     */
    public boolean isSync;
    public String syncId;
    /**
     * fromJSON leaves both byte fields null, because the data is kept on disk under noteID.
     */
    public byte[] audioFile;
    public byte[] arrayOfPages;

    /**
     * Each element is parsed inside its own try, so a malformed entry is logged and skipped while
     * the others still load; a null array gives an empty list, never null.
     */
    public static List<Note> getDeleted(JSONArray nArr){
        List<Note> nList = new ArrayList<>();
        if (nArr != null) {
            for (int i=0;i<nArr.length();i++){
                try{
                    Note n = Note.fromJSON(nArr.getJSONObject(i));
                    if (n!=null){
                        nList.add(n);
                    }
                }
                catch (Exception ex){
                    Log.e("CDALOG","Error parsing deleted Meeting");
                }
            }
        }
        return  nList;
    }

    /**
     * Unlike getDeleted, a single element that is not a JSON object makes the whole call return
     * null instead of a partial list. Null input also returns null, and an empty array returns an
     * empty list. Elements whose parse returns null are dropped.
     */
    public static ArrayList<Note>  fromJSON(JSONArray jsonObjects) {
        if (jsonObjects==null)
            return null;
        ArrayList<Note> nFList = new ArrayList<>();
        try {
            if (jsonObjects.length()>0){
                for (int i=0;i<jsonObjects.length();i++){
                    JSONObject jo = jsonObjects.getJSONObject(i);
                    Note nF = Note.fromJSON(jo);
                    if (nF!=null) {
                        nFList.add(nF);
                    }
                }
            }
            return nFList;

        } catch (Exception e) {
            Log.e("CDALOG","Error deserializing Note list");
            return null;
        }
    }

    /**
     * Each key is read in its own try, so a missing or wrongly typed key falls back to "", 0,
     * false or null and the remaining fields still parse.
     */
    public static Note fromJSON(JSONObject jsonObject) {

        if (jsonObject==null)
            return null;

        Note nF = new Note();
        nF.isSync = true;

        try {
            try {
                // Identifiers are upper-cased; names, description, label and creator keep the
                // casing the server sent.
                nF.noteID = jsonObject.getString("NOTEID").toUpperCase();
            } catch (Exception e) {
                nF.noteID = "";
            }
            try {
                nF.pid = jsonObject.getString("PID").toUpperCase();
            } catch (Exception e) {
                nF.pid = "";
            }
            try {
                nF.ppid = jsonObject.getString("PPID").toUpperCase();
            } catch (Exception e) {
                nF.ppid = "";
            }
            try {
                nF.mid = jsonObject.getString("MID").toUpperCase();
            } catch (Exception e) {
                nF.mid = "";
            }
            try {
                nF.mpid = jsonObject.getString("MPID").toUpperCase();
            } catch (Exception e) {
                nF.mpid = "";
            }
            try {
                nF.atid = jsonObject.getString("ATID").toUpperCase();
            } catch (Exception e) {
                nF.atid = "";
            }
            try {
                nF.hatid = jsonObject.getString("HATID").toUpperCase();
            } catch (Exception e) {
                nF.hatid = "";
            }
            try {
                nF.priority = jsonObject.getInt("Priority");
            } catch (Exception e) {
                nF.priority = 0;
            }
            try {
                nF.firstName = jsonObject.getString("FirstName");
            } catch (Exception e) {
                nF.firstName = "";
            }
            try {
                nF.lastName = jsonObject.getString("LastName");
            } catch (Exception e) {
                nF.lastName = "";
            }
            try {
                nF.description = jsonObject.getString("Description");
            } catch (Exception e) {
                nF.description = "";
            }
            try {
                nF.status = jsonObject.getInt("Status");
            } catch (Exception e) {
                nF.status = 0;
            }
            try {
                nF.audioSize = jsonObject.getInt("AudioSize");
            } catch (Exception e) {
                nF.audioSize = 0;
            }
            try {
                nF.noteType = jsonObject.getInt("NoteType");
            } catch (Exception e) {
                nF.noteType = 0;
            }
            try {
                nF.versionLabel = jsonObject.getString("VersionLabel");
            } catch (Exception e) {
                nF.versionLabel = "";
            }
            try {
                nF.hasImages = jsonObject.getBoolean("HasImage");
            } catch (Exception e) {
                nF.hasImages = false;
            }
            try {
                nF.isPublic = jsonObject.getBoolean("IsPublic");
            } catch (Exception e) {
                nF.isPublic = false;
            }
            try {
                // A date is left null when its key is missing or when reading or parsing it
                // throws.
                nF.creationDate = DateUtils.parseUtcDate(jsonObject.getString("CreationDate"));
            } catch (Exception e) {
                nF.creationDate = null;
            }
            try {
                nF.modifiedDate = DateUtils.parseUtcDate(jsonObject.getString("ModifiedDate"));
            } catch (Exception e) {
                nF.modifiedDate = null;
            }
            try {
                nF.creatorName = jsonObject.getString("CreatorName");
            } catch (Exception e) {
                nF.creatorName = "";
            }
            try {
                nF.hCreationDate = DateUtils.parseUtcDate(jsonObject.getString("HCreationDate"));
            } catch (Exception e) {
                nF.hCreationDate = null;
            }
            try {
                nF.isNewFeed = jsonObject.getBoolean("IsNewFeed");
            } catch (Exception e) {
                nF.isNewFeed = false;
            }
            // Reset before the storage steps, so it ends non-null only when one of them writes a
            // file.
            nF.lastSyncDate = null;
            try {
                if (jsonObject.has("ImageFiles")) {
                    // The ImageFiles value is not Base64-decoded; it is stored as the UTF-8 bytes
                    // of its text, and getJSON later parses those bytes back into a JSONArray.
                    byte[] arrayOfPages = jsonObject.getString("ImageFiles").getBytes(StandardCharsets.UTF_8);
                    if (arrayOfPages != null && arrayOfPages.length!=0) {
                        nF.arrayOfPages = arrayOfPages;
                        //save file to disk
                        LocalFileManager.writeNote(nF.noteID,nF.arrayOfPages);
                        // Records the write time that updateNeeded compares with modifiedDate.
                        nF.lastSyncDate = new Date();
                    }
                }
                // Runs whether or not a file was written, so the returned note never holds the
                // page bytes in memory.
                nF.arrayOfPages = null;
            }
            catch (Exception ex){
                Log.e("CDALOG","Error deconding array of pages base64");
                nF.arrayOfPages = null;
            }
            try {
                    if (jsonObject.has("AudioFile")) {
                        // Audio arrives as Base64 text and is decoded to raw bytes, then written
                        // under the same noteID used for pages.
                        byte[] audi = Base64.decode(jsonObject.getString("AudioFile"),Base64.DEFAULT);
                        if (audi != null && audi.length!=0) {
                            nF.audioFile = audi;
                            //save file to disk
                            LocalFileManager.writeNote(nF.noteID,nF.audioFile);
                            nF.lastSyncDate = new Date();
                        }
                    }
                    // As with pages, the audio ends up only on disk and not in the returned
                    // object.
                    nF.audioFile = null;
            }
            catch (Exception ex){
                Log.e("CDALOG","Error deconding audio file base64");
                nF.audioFile = null;
            }
        } catch (Exception e) {
            Log.e("CDALOG","Error deserializing Note");
            return null;
        }
        return nF;
    }

    /**
     * The identifiers, status, type, dates and visibility are always sent; pid, ppid, names,
     * creator and sync fields are not. The type-specific part reads from disk, and a failure there
     * is only logged, so the rest of the object is still returned.
     */
    public JSONObject getJSON(){
        JSONObject jo = new JSONObject();
        try {
            jo.put("NOTEID", this.noteID);
            jo.put("MID", this.mid);
            jo.put("MPID", this.mpid);
            jo.put("ATID",this.atid);
            jo.put("HATID",this.hatid);
            jo.put("Status",this.status);
            jo.put("Priority",this.priority);
            jo.put("NoteType",this.noteType);
            jo.put("CreationDate",DateUtils.formatIsoUtc(this.creationDate));
            jo.put("ModifiedDate", DateUtils.formatIsoUtc(this.modifiedDate));
            jo.put("IsPublic",this.isPublic);
            // Note types other than 0 and 1 get no type-specific keys.
            switch (this.noteType){
                case 0://Text
                    jo.put("Description",this.description);
                    jo.put("HasImage",this.hasImages);
                    try {
                        if (hasImages){
                            byte[] arrayOfPages = null;
                            arrayOfPages = LocalFileManager.readNote(noteID);
                            // Reverses the storage step in fromJSON by reading the file as UTF-8
                            // JSON text. If the file holds text that is not a JSON array, the
                            // images are left out and the error is logged.
                            jo.put("ImageFiles", new JSONArray(new String (arrayOfPages, StandardCharsets.UTF_8)));
                        }
                    }
                    catch (Exception ex){
                        Log.e("CDALOG","Error getting image content "+ex.getMessage());
                    }
                    break;
                case 1://Audio
                    jo.put("AudioSize",this.audioSize);
                    try {
                        if (audioSize>0){
                            byte[] audi = LocalFileManager.readNote(noteID);
                            // NO_WRAP keeps the Base64 text on a single line with no line breaks.
                            jo.put("AudioFile", Base64.encodeToString(audi,Base64.NO_WRAP));
                        }
                    }
                    catch (Exception ex){
                        Log.e("CDALOG","Error getting audio content "+ex.getMessage());
                    }
                    break;
            }
        }
        catch (Exception ex){
            Log.e("CDALOG","error preparing note JSON object");
        }
        return jo;
    }

    /**
     * Returns false only when a write time exists and the note was not modified after it. Example:
     * written at 10:00 and modified at 09:30 gives false; modified at 10:30 gives true; with no
     * write time the result is always true.
     */
    public boolean updateNeeded(){
        if (lastSyncDate != null && (modifiedDate == null || !modifiedDate.after(lastSyncDate))){
            return false;
        }
        return true;
    }
}
