/*
 * Turns server JSON into meeting records and exposes each one to CdaWidgetView as a widget item.
 * The object parser reads each scalar field behind its own guard, so a missing or mistyped key
 * gives an empty string, zero, false or null instead of stopping the parse. It then builds
 * participants, agenda points, attachment folders and reports through the other models' parsers.
 * It also looks up the locally stored copy through MeetingDataSource to decide whether the
 * offline-use flag carries over. The array parser collects the parsed meetings and sorts them with
 * MeetingStartDateComparator, while getDeleted parses element by element and keeps the ones that
 * succeed.
 */
package com.dornetix.cda.Models;

import android.util.Log;

import com.dornetix.cda.CustomView.CdaWidgetView;
import com.dornetix.cda.DataSource.MeetingDataSource;
import com.dornetix.cda.Utils.DateUtils;
import com.dornetix.cda.comparator.MeetingStartDateComparator;
import com.dornetix.cda3.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are public and mostly filled by fromJSON; ids read from JSON are upper-cased, so compare
 * them against upper-case values.
 */
public class Meeting implements CdaWidgetView.WidgetItem{
    public String mid;
    public String cpid;
    public String catid;
    public String locationid;
    public String subject;
    public String descr;
    public String companyName;
    public String categoryName;
    public String modifiedBy;
    public String creatorID;
    public String locationName;
    public String locationAddress;
    public String locationCity;
    public String locationCountry;
    public String locationRegion;
    public String locationZipCode;
    public int locationNominalCapacity;
    public Date startDate;
    public Date endDate;
    public Date creationDate;
    public Date modifiedDate;
    public Date openingDate;
    public boolean presenceCollect;
    public boolean isTentative;
    public int     status;
    public String  langName;
    public Date    lastSyncDate;
    public boolean updateAvailable;
    public boolean needUpdate;
    public boolean isMarkedForUseOffline;
    public boolean clientCanUploadAttachment;
    public String idPresenceMode;
    public boolean speechToTextEnabled;
    public boolean canAdmin;
    public boolean isNewFeed;
    public boolean subjectIsNewFeed;
    public boolean descriptionIsNewFeed;
    public boolean locationIsNewFeed;
    public boolean categoryIsNewFeed;
    public boolean companyIsNewFeed;
    public boolean startTimeIsNewFeed;
    public boolean endDateIsNewFeed;
    /**
     * The parser sets isDraft on draftReport and isFinal on finalReport; the two Other lists come
     * from separate arrays and get no flag here.
     */
    public Attachment draftReport;
    public Attachment finalReport;
    public List<Attachment> OtherDraftReports;
    public List<Attachment> OtherFinalReports;
    public boolean xMeetEnabled;
    public String extVideoLink;
    public String syncID;
    public String timelinePrincipals;
    public boolean timelineShowDayNumber;
    public boolean timelineTimeRight;
    /**
     * After parsing, entries with isGuest are moved out of meeting2Principals into
     * meeting2PrincipalsGuests, so the two lists never share an entry.
     */
    public List<Meeting2Principal> meeting2Principals;
    public List<Meeting2Principal> meeting2PrincipalsGuests;
    public List<Principal> principals;
    public List<MeetingPoint> meetingPoints;
    public AttachmentFolder AttachmentFolders;
    public List<Attachment> Attachments;

    // VARIABILI ELABORATE
    public Date effectiveStartDate;
    /**
     * fromJSON sets neither this nor effectiveStartDate; both stay null until other code assigns
     * them.
     */
    public Date effectiveEndDate;

    public Meeting() {}

    /**
     * Stores the id as given, not upper-cased like ids read by fromJSON.
     */
    public Meeting(String mID) {
        mid = mID;
    }

    /**
     * Returns null for a null array, or when any element fails to read as an object, which drops
     * the whole list; an empty array gives an empty list. The surviving meetings are then ordered
     * with MeetingStartDateComparator.
     */
    public static ArrayList<Meeting> fromJSON(JSONArray jsonObjects) {
        if (jsonObjects == null) return null;
        ArrayList<Meeting> users = new ArrayList<>();
        Meeting meeting;
        try {
            if (jsonObjects.length() > 0) {
                for (int i = 0; i < jsonObjects.length(); i++) {
                    meeting = Meeting.fromJSON(jsonObjects.getJSONObject(i));
                    if (meeting != null) {
                        users.add(meeting);
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("CDALOG", "Error deserializing Meeting list");
            return null;
        }
        Collections.sort(users, new MeetingStartDateComparator());
        return users;
    }

    /**
     * Reports whether any element has isNewFeed set. The element type is taken from the first
     * element alone, so the list must hold one type; a null or empty list, or a list of any other
     * type, returns false.
     */
    public <T> boolean anyNews(List<T> elements) {
        if (elements != null && elements.size() != 0) {
            if (elements.get(0) instanceof Votazione) {
                for (Votazione v : (List<Votazione>)elements) if (v.isNewFeed) return true;
            }
            else if (elements.get(0) instanceof Attachment) {
                for (Attachment a : (List<Attachment>)elements) if (a.isNewFeed) return true;
            }
            else if (elements.get(0) instanceof Meeting2Principal) {
                for (Meeting2Principal m2p : (List<Meeting2Principal>)elements) if (m2p.isNewFeed) return true;
            }
            else if (elements.get(0) instanceof Principal) {
                for (Principal p : (List<Principal>)elements) if (p.isNewFeed) return true;
            }
        }
        return false;
    }

    /**
     * Returns null only for null input. Otherwise exceptions are caught, and a partly filled
     * object is returned when a step outside the per-field guards fails.
     */
    public static Meeting fromJSON(JSONObject jsonObject) {
        if (jsonObject == null) return null;
        Meeting u = new Meeting();
        try {
            // Ids are upper-cased here and in Meeting2Principal, so ids from both models compare
            // equal by value.
            try {u.mid               = jsonObject.getString("MID").toUpperCase();}               catch(Exception e) {u.mid = "";}
            try {u.cpid              = jsonObject.getString("CPID").toUpperCase();}              catch(Exception e) {u.cpid = "";}
            try {u.subject           = jsonObject.getString("Subject");}                         catch(Exception e) {u.subject = "";}
            try {u.descr             = jsonObject.getString("Descr");}                           catch(Exception e) {u.descr = "";}
            try {u.companyName       = jsonObject.getString("CompanyName");}                     catch(Exception e) {u.companyName = "";}
            try {u.creatorID         = jsonObject.getString("CreatorID").toUpperCase();}         catch(Exception e) {u.creatorID = "";}
            try {u.descr             = jsonObject.getString("Descr");}                           catch(Exception e) {u.descr = "";}
            try {u.status            = jsonObject.getInt("Status");}                             catch(Exception e) {u.status = 0;}
            try {u.catid             = jsonObject.getString("CatID").toUpperCase();}             catch(Exception e) {u.catid = "";}
            try {u.categoryName      = jsonObject.getString("CategoryName");}                    catch(Exception e) {u.categoryName = "";}
            try {u.locationid        = jsonObject.getString("LocationID").toUpperCase();}        catch(Exception e) {u.locationid = "";}
            try {u.locationName      = jsonObject.getString("Location");}                        catch(Exception e) {u.locationName = "";}
            try {u.locationAddress   = jsonObject.getString("LocationAddress");}                 catch(Exception e) {u.locationAddress = "";}
            try {u.locationCity      = jsonObject.getString("LocationCity");}                    catch(Exception e) {u.locationCity = "";}
            try {u.locationCountry   = jsonObject.getString("LocationCountry");}                 catch(Exception e) {u.locationCountry = "";}
            try {u.locationRegion    = jsonObject.getString("LocationRegion");}                  catch(Exception e) {u.locationRegion = "";}
            try {u.locationNominalCapacity    = jsonObject.getInt("LocationNominalCapacity");}   catch(Exception e) {u.locationNominalCapacity = 0;}
            try {u.locationZipCode   = jsonObject.getString("LocationZipCode");}                 catch(Exception e) {u.locationZipCode = "";}
            try {u.modifiedBy        = jsonObject.getString("ModifiedBy");}                  catch(Exception e) {u.modifiedBy = "";}
            // A bad or missing StartDate leaves startDate null, and getDate returns that value
            // when status is 10.
            try {u.startDate         = DateUtils.parseIsoDate(jsonObject.getString("StartDate"));}catch(Exception e) {u.startDate = null;}
            // ClosingDate takes precedence when present and non-empty; an empty ClosingDate falls
            // back to EndDate. This block has no local guard, so an exception here jumps to the
            // outer catch and every field read after it keeps its default.
            if (jsonObject.has("ClosingDate") && !jsonObject.getString("ClosingDate").isEmpty()) {
                u.endDate       = DateUtils.parseIsoDate(jsonObject.getString("ClosingDate"));
            }
            else if (jsonObject.has("EndDate")) {
                u.endDate       = DateUtils.parseIsoDate(jsonObject.getString("EndDate"));
            }
            else u.endDate = null;
            try {u.creationDate      = DateUtils.parseIsoDate(jsonObject.getString("CreationDate"));}catch(Exception e) {u.creationDate = null;}
            try {u.modifiedDate      = DateUtils.parseIsoDate(jsonObject.getString("ModifiedDate"));}catch(Exception e) {u.modifiedDate = null;}
            try {
                // The offline flag carries over only if the stored copy was marked and the
                // server's modified time is less than 60000 ms past the stored one. Example:
                // stored 10:00:00, server 10:00:30, difference 30000, so it stays marked; server
                // 10:02:00 gives 120000 and the flag stays false. A null date on either side
                // throws, and the empty catch leaves it false.
                Meeting msOffline = MeetingDataSource.getMeetingById(u.mid);
                if (msOffline != null) {
                    if (msOffline.isMarkedForUseOffline)
                        u.isMarkedForUseOffline = (u.modifiedDate.getTime() - msOffline.modifiedDate.getTime() < 60000) ? true:false;  // 1 minuto di tolleranza
                }
            }
            catch(Exception e) {}
            try {u.openingDate      = DateUtils.parseIsoDate(jsonObject.getString("OpeningDate"));}catch(Exception e) {u.openingDate = null;}
            try {u.presenceCollect      = jsonObject.getBoolean("PresenceCollect");}catch(Exception e) {u.presenceCollect = false;}
            try {u.isTentative      = jsonObject.getBoolean("IsTentative");}    catch (Exception e) {u.isTentative = false;}
            try {u.langName        = jsonObject.getString("LANGNAME");}                    catch (Exception ex) {u.langName = null;}
            try {u.clientCanUploadAttachment  = jsonObject.getBoolean("ClientCanUploadAttachment");} catch (Exception ex) {u.clientCanUploadAttachment = false;}
            try {u.speechToTextEnabled = jsonObject.getBoolean("SpeechToTextEnabled");} catch (Exception ex) {u.speechToTextEnabled = false;}
            try {u.canAdmin = jsonObject.getBoolean("UserCanAdmin");} catch (Exception ex) {u.canAdmin = false;}
            try {u.isNewFeed = jsonObject.getBoolean("IsNewFeed");} catch (Exception ex) {u.isNewFeed = false;}
            try {u.subjectIsNewFeed = jsonObject.getBoolean("SubjectIsNewFeed");} catch (Exception ex) {u.subjectIsNewFeed = false;}
            try {u.descriptionIsNewFeed = jsonObject.getBoolean("DescriptionIsNewFeed");} catch (Exception ex) {u.descriptionIsNewFeed = false;}
            try {u.locationIsNewFeed = jsonObject.getBoolean("LocationIsNewFeed");} catch (Exception ex) {u.locationIsNewFeed = false;}
            try {u.categoryIsNewFeed = jsonObject.getBoolean("CategoryIsNewFeed");} catch (Exception ex) {u.categoryIsNewFeed = false;}
            try {u.companyIsNewFeed = jsonObject.getBoolean("CompanyIsNewFeed");} catch (Exception ex) {u.companyIsNewFeed = false;}
            try {u.startTimeIsNewFeed = jsonObject.getBoolean("StartTimeIsNewFeed");} catch (Exception ex) {u.startTimeIsNewFeed = false;}
            try {u.endDateIsNewFeed = jsonObject.getBoolean("EndDateIsNewFeed");} catch (Exception ex) {u.endDateIsNewFeed = false;}
            // A missing key, or a null result from Attachment.fromJSON, makes this line throw, and
            // the catch leaves draftReport null; finalReport below behaves the same way.
            try {u.draftReport = Attachment.fromJSON(jsonObject.getJSONObject("DraftReport")); u.draftReport.isDraft = true;} catch  (Exception ex) {u.draftReport = null;}
            try {u.finalReport = Attachment.fromJSON(jsonObject.getJSONObject("FinalReport")); u.finalReport.isFinal = true;} catch (Exception ex) {u.finalReport = null;}
            try {u.xMeetEnabled = jsonObject.getBoolean("XMeetEnabled");} catch (Exception ex) {u.xMeetEnabled = false;}
            try {u.extVideoLink = jsonObject.getString("ExtVideoLink");} catch (Exception ex) {u.extVideoLink = "";}

            JSONArray jsonPartecipants;
            // When Partecipants is absent, principals, meeting2Principals and
            // meeting2PrincipalsGuests all stay null rather than empty.
            if (jsonObject.has("Partecipants")) {
                jsonPartecipants = jsonObject.getJSONArray("Partecipants");
                u.principals = Principal.fromJSON(jsonPartecipants);
                u.meeting2Principals = Meeting2Principal.fromJSON(jsonPartecipants);
                u.meeting2PrincipalsGuests = new ArrayList<>();
                if (u.meeting2Principals != null && u.meeting2Principals.size() > 0) {
                    Iterator<Meeting2Principal> it = u.meeting2Principals.iterator();
                    Meeting2Principal m2p;
                    // Iterator.remove is used because removing inside a for-each loop would throw
                    // ConcurrentModificationException. Example: [A, guest G, B] leaves [A, B] and
                    // moves G to the guests list, with order kept.
                    while (it.hasNext()) {
                        m2p = it.next();
                        if (m2p.isGuest) {
                            u.meeting2PrincipalsGuests.add(m2p);
                            it.remove();
                        }
                    }
                }
            }

            // Each absent key leaves its field null: meetingPoints, AttachmentFolders, Attachments
            // and the two Other report lists.
            if (jsonObject.has("MeetingPoints")) {
                u.meetingPoints = MeetingPoint.fromJSON(jsonObject.getJSONArray("MeetingPoints"));
            }

            if (jsonObject.has("AttachmentFolders")) u.AttachmentFolders = AttachmentFolder.fromJSON(jsonObject.getJSONObject("AttachmentFolders"), null);

            if (jsonObject.has("Attachments")) u.Attachments = Attachment.fromJSON(jsonObject.getJSONArray("Attachments"));

            if (jsonObject.has("OtherDraftReport")) u.OtherDraftReports = Attachment.fromJSON(jsonObject.getJSONArray("OtherDraftReport"));

            if (jsonObject.has("OtherFinalReport")) u.OtherFinalReports = Attachment.fromJSON(jsonObject.getJSONArray("OtherFinalReport"));
        }

        catch (Exception ex) {
            // Only failures outside the per-field guards reach this point, such as the end-date
            // block or a nested parser throwing; u is still returned.
            Log.e("CDALOG", "Error deserializing Meeting");
        }
        return u;
    }

    /**
     * Returns true once any agenda point has at least one voting entry, and false when
     * meetingPoints is null or every votazioni list is empty.
     */
    public boolean hasVotazioni() {
        if (meetingPoints != null) {
            for (MeetingPoint mp : meetingPoints) if (mp.votazioni.size() > 0) return true;
        }
        return false;
    }

    /**
     * Unlike the array fromJSON, a failing element is logged and skipped, so the others are kept;
     * a null array gives an empty list, and the result is not sorted.
     */
    public static List<Meeting> getDeleted(JSONArray jsonArray) {
        List<Meeting> obj = new ArrayList<>();
        Meeting meeting;
        if (jsonArray == null) return obj;
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                meeting = Meeting.fromJSON(jsonArray.getJSONObject(i));
                if (meeting != null) {
                    obj.add(meeting);
                }
            }
            catch (Exception ex) {
                Log.e("CDALOG", "Error parsing deleted Meeting");
            }
        }

        return obj;
    }

    /**
     * Serialises only the isNewFeed flag, for example {"NewFeed":true}, and returns null if
     * building the JSON fails.
     */
    @Override
    public String getOtherInfo() {
        JSONObject jsonObj   = new JSONObject();
        try {
            jsonObj.put("NewFeed", isNewFeed);
        }
        catch (JSONException jex) {
            Log.e(Attachment.class.getSimpleName(), "Errore creazione JSON: " + jex.getMessage());
            return null;
        }
        return jsonObj.toString();
    }

    /**
     * Joins company and category as "X - Y"; a null field prints as the text null.
     */
    @Override
    public String getDesctiption() {
        return String.format("%s - %s", this.companyName, this.categoryName);
    }

    @Override
    public int getIdIcon() {
        return R.drawable.ic_meetings_dark;
    }

    @Override
    public String getId() { return mid;}

    @Override
    public String getTitle() { return subject; }

    /**
     * Status 10 selects startDate; any other status uses endDate, which may be null.
     */
    @Override
    public Date getDate() {
        return (status == 10) ? startDate:endDate;
    }
}
