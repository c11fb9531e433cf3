/*
 * Holds a user's profile: identity, contact details, extra e-mail, PEC and phone lists, display
 * preferences, languages and picture. fromString unwraps DATA.Principal and passes it to fromJSON,
 * which fills each field on its own with a fallback, so a partial object still yields a profile.
 * cloneValue gives an editable copy with three new contact lists. setPrincipalInfo overwrites the
 * contact fields from a Principal.
 */
package com.dornetix.cda.Models;

import android.util.Base64;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile {

    public static final String LABEL_USERNAME = "UserName";
    public static final String LABEL_FIRST_NAME = "FirstName";
    public static final String LABEL_LAST_NAME = "LastName";
    public static final String LABEL_EMAIL = "Email";
    public static final String LABEL_PEC = "PEC";
    public static final String LABEL_PHONE = "Phone";

    /**
     * These camel-case keys differ from the capitalised ones fromJSON reads, for example
     * "timeZone" here but "TimeZone" in parsing, so the two sets are not interchangeable.
     */
    public static final String LABEL_UPLOAD_PID = "PID";
    public static final String LABEL_UPLOAD_CULTURE_INFO = "cultureInfo";
    public static final String LABEL_UPLOAD_COUNTRY_CODE= "countryCode";
    public static final String LABEL_UPLOAD_TIME_ZONE = "timeZone";
    public static final String LABEL_UPLOAD_OPEN_DOC_ANOTHER_WINDOW = "openDocLinkInAnotherWindow";
    public static final String LABEL_UPLOAD_REUSE_SAME_WINDOW = "reuseSameWindowToOpenDocs";
    public static final String LABEL_UPLOAD_WIDGET_POSITION = "HomePageWidgetsPosition";
    public static final String LABEL_UPLOAD_CAN_EDIT_SECONDARY_DATA = "clientCanEditSecondaryData";
    public static final String LABEL_UPLOAD_PICTURE_CHANGED = "pictureChanged";
    public static final String LABEL_UPLOAD_FILENAME = "fileName";
    public static final String LABEL_UPLOAD_B64_IMAGE = "b64Image";

    public static final String LABEL_UPLOAD_OTHER_EMAILS = "otherEmails";
    public static final String LABEL_UPLOAD_OTHER_PHONES = "otherPhones";
    public static final String LABEL_UPLOAD_OTHER_PECS = "otherPECs";

    public String userName;
    public String firstName;
    public String lastName;
    public String PID;
    public String email;
    public String PEC;
    public String phone;
    public boolean openDocLinkInAnotherWindow;
    public boolean reuseSameWindowToOpenDocs;
    public String cultureInfo;
    public String timeZone;
    public boolean clientCanEditSecondaryData;
    public boolean clientCanChangePhoto;
    public String countryCode;

    /**
     * fromJSON never leaves these three null, because a missing or non-array key gives an empty
     * list. cloneValue depends on that.
     */
    public List<String> otherEmails;
    public List<String> otherPhones;
    public List<String> otherPECs;

    public List<Language> allLanguages;

    /**
     * Null when the JSON has no PrincipalPicture object. setPrincipalInfo may create one later
     * from base64 text.
     */
    public PrincipalPicture principalPicture;

	public static UserProfile fromJSON(JSONObject userProfile){
		// A null object gives null. Any other object gives a profile, since no read can throw past
		// its own catch.
		if (userProfile == null) { return null; }

		UserProfile profile = new UserProfile();
		try {
			profile.userName = userProfile.getString(LABEL_USERNAME);
		} catch (Exception ex){
			profile.userName = "";
		}
		try {
			profile.firstName = userProfile.getString(LABEL_FIRST_NAME);
		} catch (Exception ex){
			profile.firstName = "";
		}
		try {
			profile.lastName = userProfile.getString(LABEL_LAST_NAME);
		} catch (Exception ex){
			profile.lastName = "";
		}
		try {
			// Literal key "PID", the same text as LABEL_UPLOAD_PID.
			profile.PID = userProfile.getString("PID");
		} catch (Exception ex){
			profile.PID = "";
		}
		try {
			profile.email = userProfile.getString(LABEL_EMAIL);
		} catch (Exception ex){
			profile.email = "";
		}
		try {
			profile.PEC = userProfile.getString(LABEL_PEC);
		} catch (Exception ex){
			profile.PEC = "";
		}
		try {
			profile.phone = userProfile.getString(LABEL_PHONE);
		} catch (Exception ex){
			profile.phone = "";
		}
		try {
			profile.openDocLinkInAnotherWindow = userProfile.getBoolean("OpenDocLinkInAnotherWindow");
		} catch (Exception ex){
			profile.openDocLinkInAnotherWindow = false;
		}
		try {
			profile.reuseSameWindowToOpenDocs = userProfile.getBoolean("ReuseSameWindowToOpenDocs");
		} catch (Exception ex){
			profile.reuseSameWindowToOpenDocs = false;
		}
		try {
			profile.cultureInfo = userProfile.getString("CultureInfo");
		} catch (Exception ex){
			profile.cultureInfo = "";
		}
		try {
            profile.timeZone = userProfile.getString("TimeZone");
		} catch (Exception ex){
            profile.timeZone = "";
		}
		try {
            profile.clientCanEditSecondaryData = userProfile.getBoolean("ClientCanEditSecondaryData");
		} catch (Exception ex){
            profile.clientCanEditSecondaryData = false;
		}
		try {
            profile.clientCanChangePhoto = userProfile.getBoolean("ClientCanChangePhoto");
		} catch (Exception ex){
            profile.clientCanChangePhoto = false;
		}
		try {
            profile.countryCode = userProfile.getString("CountryCode");
		} catch (Exception ex){
            profile.countryCode = "";
		}
        try {
            profile.otherEmails = UserProfile.fromJSONToList(userProfile.getJSONArray("OtherEmails"));
        } catch (Exception ex){
            profile.otherEmails = new ArrayList<String>();
        }
        try {
            profile.otherPECs = UserProfile.fromJSONToList(userProfile.getJSONArray("OtherPECs"));
        } catch (Exception ex){
            profile.otherPECs = new ArrayList<String>();
        }
        try {
            profile.otherPhones = UserProfile.fromJSONToList(userProfile.getJSONArray("OtherPhones"));
        } catch (Exception ex){
            profile.otherPhones = new ArrayList<String>();
        }
        try {
            // Falls back to an empty list if the key is missing or not an array, or if
            // Language.fromJSON throws.
            profile.allLanguages = Language.fromJSON(userProfile.getJSONArray("AllLanguages"));
        } catch (Exception ex){
            profile.allLanguages = new ArrayList<>();
        }
        try{
            profile.principalPicture = PrincipalPicture.fromJSON(userProfile.getJSONObject("PrincipalPicture"));
        } catch (Exception ex){
            profile.principalPicture = null;
        }

        return profile;
	}

    /**
     * A null or empty array gives an empty list, never null. If reading an element throws, the
     * loop stops and the strings already read are kept, so the list may be partial.
     */
    private static List<String> fromJSONToList(JSONArray jta){
        List<String> posts = new ArrayList<String>();

        if (jta == null || jta.length() == 0) { return posts; }

        try {
            for (int i = 0; i < jta.length(); i++){
                posts.add(jta.getString(i));
            }
        } catch (JSONException jex){
            Log.e("CDALOG", "Errore parsing other info profile");
        }
        return posts;
    }

    /**
     * Invalid text or a missing DATA or Principal object is logged and gives null.
     */
    public static UserProfile fromString(String content){
        try {
            return UserProfile.fromJSON(new JSONObject(content).getJSONObject("DATA").getJSONObject("Principal"));
        } catch (JSONException e) {
            Log.e("CDALOG", "Errore parsing other info profile");
            return null;
        }
    }

    /**
     * The three contact lists are copied, so edits to the clone's lists leave this profile
     * untouched; allLanguages and principalPicture are the same objects in both. The ArrayList
     * copy constructor throws NullPointerException on a null list, so those lists must already be
     * set, as fromJSON ensures.
     */
    public UserProfile cloneValue(){
        UserProfile out = new UserProfile();
        out.otherEmails = new ArrayList<String>(otherEmails);
        out.otherPECs = new ArrayList<String>(otherPECs);
        out.otherPhones = new ArrayList<String>(otherPhones);
        out.userName = this.userName;
        out.firstName = this.firstName;
        out.lastName = this.lastName;
        out.PID = this.PID;
        out.email = this.email;
        out.PEC = this.PEC;
        out.phone = this.phone;
        out.openDocLinkInAnotherWindow = this.openDocLinkInAnotherWindow;
        out.reuseSameWindowToOpenDocs = this.reuseSameWindowToOpenDocs;
        out.cultureInfo = this.cultureInfo;
        out.timeZone = this.timeZone;
        out.clientCanEditSecondaryData = this.clientCanEditSecondaryData;
        out.clientCanChangePhoto = this.clientCanChangePhoto;
        out.countryCode = this.countryCode;
        out.allLanguages = this.allLanguages;
        out.principalPicture = this.principalPicture;
        return out;
    }

    /**
     * A null principal changes nothing. Only the user name, first and last name, e-mail, PEC and
     * phone are overwritten; PID, preferences and the extra lists stay as they are.
     */
    public void setPrincipalInfo(Principal principal){
        if (principal == null){ return; }
        this.userName = principal.userName;
        this.firstName = principal.firstName;
        this.lastName = principal.lastName;
        this.email = principal.eMail;
        this.PEC = principal.pec;
        this.phone = principal.phone;
        // An existing picture is never replaced; a new one is built only when none exists and
        // base64 text is present. Base64.decode throws IllegalArgumentException on malformed
        // input, and this method does not catch it.
        if (this.principalPicture == null && principal.pictureBase64!= null){
            this.principalPicture = new PrincipalPicture();
            this.principalPicture.PPID = principal.ppid;
            this.principalPicture.b64Image = Base64.decode(principal.pictureBase64, Base64.DEFAULT);
        }
    }
}
