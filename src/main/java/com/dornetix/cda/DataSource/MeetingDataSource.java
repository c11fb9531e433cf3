/*
 * Reads and writes rows of the Meeting table in the shared CDADataSource.database through static
 * methods. Cursor rows become Meeting objects via MeetingTable.cursorToMeeting, and objects go
 * back as ContentValues with every date written as yyyy-MM-dd HH:mm:ss text. Most methods first
 * check that the shared database is non-null and fall back to false, 0, null, -1 or an empty list
 * when it is not. Range queries filter by company and status in SQL, then pick meetings by
 * comparing their Date fields in Java. Insert and update write the meeting row first and only then
 * its related data, deleteMeeting removes related rows before the meeting row, and fillMeeting
 * loads related data back subject to capability checks.
 */
package com.dornetix.cda.DataSource;

import android.content.ContentValues;
import android.util.Log;

import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda.Models.Attachment;
import com.dornetix.cda.Models.AttachmentFolder;
import com.dornetix.cda.Models.Company;
import com.dornetix.cda.Models.Meeting;
import com.dornetix.cda.Tables.MeetingTable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class MeetingDataSource {
    /**
     * Returned by deleteOldMeetings when there is no database, so callers can tell that case apart
     * from a count of zero deleted meetings.
     */
    private static final int DB_ERROR = -1;

    /**
     * Verify if user can upload public documents
     *
     * @param mid Meeting Id
     * @return TRUE if the user can upload documents, FALSE otherwise
     */
    public static boolean canUploadPublicDocuments(String mid) {
        if (CDADataSource.database == null) return false;
        // An unknown id gives a null meeting and so false; the answer comes from the stored
        // meeting's clientCanUploadAttachment flag, which insertMeeting and updateMeeting write to
        // CANUPLOADPUBLICATTACHEMENT, not from a capability check.
        Meeting meeting = getMeetingById(mid);
        if (meeting != null && meeting.clientCanUploadAttachment) return true;
        return false;
    }

    public static boolean deleteAllMeeting() {
        if (CDADataSource.database == null) return false;
        // Removes every row of the Meeting table with no where clause; rows in the other tables
        // that deleteMeeting clears are not touched here, and the result is true whenever the
        // database exists, even if nothing was deleted.
        CDADataSource.database.delete("Meeting", null, new String[]{});
        return true;
    }

    public static boolean deleteMeeting(String mid) {
        if (CDADataSource.database == null) return false;
        // Related rows go first, while the meeting id still names them: points, the attachment
        // folder, plain attachments, the draft and final reports, participant links and
        // point-speaker links. They are removed even when no Meeting row with this id exists, and
        // their return values are not checked.
        MeetingPointDataSource.deleteMeetingPointList(MeetingPointDataSource.getMeetingPointByMeetingId(mid));

        AttachmentFolder attachmentFolder = AttachmentFolderDataSource.getMeetingAttachmentFolder(mid);
        if (attachmentFolder != null) {
            AttachmentFolderDataSource.deleteAttachmentFolder(attachmentFolder.fid);
        }
        AttachmentDataSource.deleteAttachmentList(AttachmentDataSource.getAttachmentsOfMeeting(mid, ""));
        Attachment draftReport = AttachmentDataSource.getMeetingDraftReport(mid, false);
        if (draftReport != null) {
            AttachmentDataSource.deleteAttachment(draftReport.atid);
        }
        Attachment finalReport = AttachmentDataSource.getMeetingFinalReport(mid, false);
        if (finalReport != null) {
            AttachmentDataSource.deleteAttachment(finalReport.atid);
        }

        Meeting2PrincipalDataSource.deleteMeeting2PrincipalList(Meeting2PrincipalDataSource.getAllMeeting2PrincipalsByMeetingId(mid));
        MeetingPoint2SpeakerDataSource.deleteMeetingPoint2SpeakerList(MeetingPoint2SpeakerDataSource.getAllMeetingPoint2SpeakersByMeetingId(mid));

        // The result reflects only the Meeting row: true when at least one row with this MID was
        // deleted.
        boolean result = CDADataSource.database.delete("Meeting", "MID = ?", new String[]{String.valueOf(mid)}) != 0;
        return result;
    }

    public static int deleteMeetingList(List<Meeting> list) {
        // Null or empty lists and a missing database give 0; otherwise each meeting goes through
        // deleteMeeting one after another, with no surrounding transaction, and only those whose
        // Meeting row was actually removed are counted.
        if (list == null || list.size() == 0) return 0;
        if (CDADataSource.database == null) return 0;
        int count = 0;
        for (int i = 0; i < list.size(); i++) {

            if (deleteMeeting(list.get(i).mid)) count++;
        }
        return count;
    }

    /**
     * Delete old meetings (older than 90 days) if the user didn't mark them for use offline
     *
     * @return the number of deleted meetings
     */
    public static int deleteOldMeetings() {
        if (CDADataSource.database == null) return DB_ERROR;
        // The cutoff uses the same pattern insertMeeting writes to STARTDATE, so the SQL text
        // comparison follows time order: with today as day 100 the threshold is day 10 at the
        // current clock time, and an unmarked meeting starting on day 9 qualifies while one on day
        // 11 stays.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", LocaleManager.locale);
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -90);
        Date threshold = calendar.getTime();
        List<Meeting> list = new ArrayList<>();
        // OFFLINEUSE = 0 spares meetings marked through markMeetingForOfflineUse, whose true value
        // is stored as 1; rows with a null STARTDATE never satisfy the comparison and are kept.
        try (Cursor cursor = CDADataSource.database.query("Meeting", MeetingTable.ALL_COLUMNS, "OFFLINEUSE =? AND STARTDATE < ? ", new String[]{"0", formatter.format(threshold)}, null, null, null, null)) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Meeting element = MeetingTable.cursorToMeeting(cursor);
                // Rows that cursorToMeeting cannot turn into a meeting are skipped rather than
                // deleted.
                if (element != null) list.add(element);
                cursor.moveToNext();
            }
        }

        // Goes through deleteMeetingList so each meeting's related rows are removed as well; the
        // result counts Meeting rows actually deleted, 0 when none qualified.
        return MeetingDataSource.deleteMeetingList(list);
    }

    public static Meeting fillMeeting(Meeting meeting) {
        // Loads related data into the same object and returns it; null comes back unchanged. It
        // does not check the database itself, so getFilledMeetingById and getNextMeeting check it
        // before calling.
        if (meeting == null) return meeting;

        // Participant links and principals are loaded only when CanViewParticipants is granted for
        // the meeting's cpid; without it the links are cleared to null, but principals keeps
        // whatever value it already had.
        if (CapabilityDataSource.canUserPerformAction("CanViewParticipants", meeting.cpid)) {
            meeting.meeting2Principals = Meeting2PrincipalDataSource.getMeeting2PrincipalsByMeetingId(meeting.mid, false, true);
            meeting.principals = PrincipalDataSource.getMeetingsParticipants(meeting.mid);
        } else {
            meeting.meeting2Principals = null;
        }

        // Guest links need CanViewGuests; the CanViewHiddenGuests result for the same cpid is
        // passed along as the third argument of the guest query.
        if (CapabilityDataSource.canUserPerformAction("CanViewGuests", meeting.cpid)) {
            meeting.meeting2PrincipalsGuests = Meeting2PrincipalDataSource.getMeeting2PrincipalsByMeetingId(meeting.mid, true, CapabilityDataSource.canUserPerformAction("CanViewHiddenGuests", meeting.cpid));
        } else {
            meeting.meeting2PrincipalsGuests = null;
        }

        // Each meeting point is filled in place by FillMeetingPoint, so point-level data is loaded
        // too; a null or empty list skips the loop.
        meeting.meetingPoints = MeetingPointDataSource.getMeetingPointByMeetingId(meeting.mid);
        if (meeting.meetingPoints != null && meeting.meetingPoints.size() > 0) {
            for (int i = 0; i < meeting.meetingPoints.size(); i++) {
                MeetingPointDataSource.FillMeetingPoint(meeting.meetingPoints.get(i));
            }
        }
        // Reports, attachments and folders load with no capability check; the false and
        // empty-string arguments match those deleteMeeting uses, so the same sets are loaded here
        // as are removed there.
        meeting.draftReport = AttachmentDataSource.getMeetingDraftReport(meeting.mid, false);
        meeting.finalReport = AttachmentDataSource.getMeetingFinalReport(meeting.mid, false);
        meeting.Attachments = AttachmentDataSource.getAttachmentsOfMeeting(meeting.mid, "");
        meeting.AttachmentFolders = AttachmentFolderDataSource.getMeetingAttachmentFolder(meeting.mid);
        meeting.OtherDraftReports = AttachmentDataSource.getMeetingOtherDraftReport(meeting.mid);
        meeting.OtherFinalReports = AttachmentDataSource.getMeetingOtherFinalReport(meeting.mid);

        return meeting;
    }

    public static List<Meeting> getAllMeeting() {
        List<Meeting> list = new ArrayList<>();
        if (CDADataSource.database == null) return list;
        // Every meeting regardless of company or status, earliest start first, with end and then
        // creation date breaking ties.
        try (Cursor cursor = CDADataSource.database.query("Meeting", MeetingTable.ALL_COLUMNS, null, null, null, null, "STARTDATE ASC, ENDDATE ASC, CREATIONDATE ASC ")) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Meeting m = MeetingTable.cursorToMeeting(cursor);
                list.add(m);
                cursor.moveToNext();
            }
        }
        return list;
    }

    public static ArrayList<Meeting> getAllMeetingAndAllPreviewsBetween(Date startDate, Date endDate, Company currentCompany) {
        ArrayList<Meeting> meetings = new ArrayList<>();
        if (CDADataSource.database == null) return meetings;
        // Null bounds give an empty list, since the day filter below is built from startDate.
        if (startDate == null || endDate == null) return meetings;

        // Only the calendar day of startDate reaches SQL: LIKE %yyyy-MM-dd% matches stored
        // STARTDATE text on that day, so meetings on later days of a longer range are not
        // candidates; the Java check then narrows the day's rows to the range.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", LocaleManager.locale);
        String formattedStartDate = formatter.format(startDate);
        // A null company, or one with a null or empty CPID, drops the company filter; every method
        // here that takes a Company uses this same rule.
        try (Cursor cursor = currentCompany == null || currentCompany.CPID == null || currentCompany.CPID.isEmpty() ?
                CDADataSource.database.query("Meeting", MeetingTable.ALL_COLUMNS, "STARTDATE LIKE ? ", new String[]{"%" + formattedStartDate + "%"}, null, null, "STARTDATE ASC, ENDDATE ASC, CREATIONDATE ASC ") :
                CDADataSource.database.query("Meeting", MeetingTable.ALL_COLUMNS, "STARTDATE LIKE ? AND CPID =? ", new String[]{"%" + formattedStartDate + "%", String.valueOf(currentCompany.CPID)}, null, null, "STARTDATE ASC, ENDDATE ASC, CREATIONDATE ASC ")) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Meeting meeting = MeetingTable.cursorToMeeting(cursor);
                // Both ends are strict: with range 09:00 to 18:00 a meeting starting at 09:00 is
                // dropped and one at 09:01 kept. No status filter is applied, so every status on
                // that day can appear.
                if (meeting.startDate != null && meeting.startDate.after(startDate) && meeting.startDate.before(endDate))
                    meetings.add(meeting);
                cursor.moveToNext();
            }
        }
        return meetings;
    }

    public static ArrayList<Meeting> getAllMeetingBetweenNoPreview(Date startDate, Date endDate, Company currentCompany) {
        ArrayList<Meeting> meetings = new ArrayList<>();
        if (CDADataSource.database == null) return meetings;

        // No status filter in SQL; status 10 rows are dropped in the loop instead.
        try (Cursor cursor = currentCompany == null || currentCompany.CPID == null || currentCompany.CPID.isEmpty() ?
                CDADataSource.database.query("Meeting", MeetingTable.ALL_COLUMNS, null, null, null, null, "STARTDATE ASC, ENDDATE ASC, CREATIONDATE ASC ") :
                CDADataSource.database.query("Meeting", MeetingTable.ALL_COLUMNS, "CPID =? ", new String[]{String.valueOf(currentCompany.CPID)}, null, null, "STARTDATE ASC, ENDDATE ASC, CREATIONDATE ASC ")) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // timelinePrincipals is filled only for kept meetings, at the cost of one
                // getMeetingParticipantsList query each.
                Meeting meeting = MeetingTable.cursorToMeeting(cursor);
                // Status 10 is the only status excluded by this method.
                if (meeting.status == 10) {
                    cursor.moveToNext();
                    continue;
                }
                // Kept when both dates are known, the meeting is neither wholly before startDate
                // nor wholly after endDate, and it started at most 30 minutes (1,800,000 ms)
                // before startDate or any time after it. Range from 10:00: a 09:45-10:30 meeting
                // gives 15 minutes and is kept; a 09:00-10:30 meeting gives 60 minutes, fails here
                // and the next branch too, so it is dropped.
                if (meeting.startDate != null && meeting.endDate != null
                        && !(meeting.startDate.before(startDate) && meeting.endDate.before(startDate))
                        && !(meeting.startDate.after(endDate) && meeting.endDate.after(endDate))
                        && (startDate.getTime() - meeting.startDate.getTime()) <= (30 * 60 * 1000)) {
                    /* overlapping meeting that started at most 30 minutes before the range start */
                    meeting.timelinePrincipals = MeetingDataSource.getMeetingParticipantsList(meeting);
                    meetings.add(meeting);
                } else if (meeting.startDate != null && meeting.startDate.after(startDate) && meeting.startDate.before(endDate)) {
                    meeting.timelinePrincipals = MeetingDataSource.getMeetingParticipantsList(meeting);
                    meetings.add(meeting);
                } else if (meeting.startDate == null && meeting.endDate == null) {
                    meeting.timelinePrincipals = MeetingDataSource.getMeetingParticipantsList(meeting);
                    meetings.add(meeting);
                }
                cursor.moveToNext();
            }
        }
        return meetings;
    }

    public static List<Meeting> getAllMeetingByCompanyId(String cpid) {
        List<Meeting> list = new ArrayList<>();
        if (CDADataSource.database == null) return list;
        // A null cpid returns an empty list without querying.
        if (cpid == null) return list;
        try (Cursor cursor = CDADataSource.database.query("Meeting", MeetingTable.ALL_COLUMNS, "CPID =? ", new String[]{cpid}, null, null, "STARTDATE ASC, ENDDATE ASC, CREATIONDATE ASC ")) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Meeting m = MeetingTable.cursorToMeeting(cursor);
                list.add(m);
                cursor.moveToNext();
            }
        }
        return list;
    }

    public static ArrayList<Meeting> getCalendarAllMeetingBetween(Date startDate, Date endDate, Company currentCompany) {
        ArrayList<Meeting> meetings = new ArrayList<>();
        if (CDADataSource.database == null) return meetings;

        // No status filter, unlike getCalendarPreviewMeetingBetween, which returns only the status
        // 10 rows.
        try (Cursor cursor = currentCompany == null || currentCompany.CPID == null || currentCompany.CPID.isEmpty() ?
                CDADataSource.database.query("Meeting", MeetingTable.ALL_COLUMNS, null, null, null, null, "STARTDATE ASC, ENDDATE ASC, CREATIONDATE ASC ") :
                CDADataSource.database.query("Meeting", MeetingTable.ALL_COLUMNS, "CPID =? ", new String[]{currentCompany.CPID}, null, null, "STARTDATE ASC, ENDDATE ASC, CREATIONDATE ASC ")) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Meeting meeting = MeetingTable.cursorToMeeting(cursor);
                // Meetings without a start cannot be placed in the range and are skipped; the end
                // date plays no part here.
                if (meeting.startDate == null) {
                    cursor.moveToNext();
                    continue;
                }
                // Strict on both ends: a meeting starting exactly at startDate or endDate is left
                // out.
                if (meeting.startDate.after(startDate) && meeting.startDate.before(endDate))
                    meetings.add(meeting);
                cursor.moveToNext();
            }
        }
        return meetings;
    }

    public static ArrayList<Meeting> getCalendarPreviewMeetingBetween(Date startDate, Date endDate, Company currentCompany) {
        ArrayList<Meeting> meetings = new ArrayList<>();
        if (CDADataSource.database == null) return meetings;
        // Same strict start-inside-range check as getCalendarAllMeetingBetween, applied only to
        // status 10 rows.
        try (Cursor cursor = currentCompany == null || currentCompany.CPID == null || currentCompany.CPID.isEmpty() ?
                CDADataSource.database.query("Meeting", MeetingTable.ALL_COLUMNS, "STATUS =? ", new String[]{String.valueOf(10)}, null, null, "STARTDATE ASC, ENDDATE ASC, CREATIONDATE ASC ") :
                CDADataSource.database.query("Meeting", MeetingTable.ALL_COLUMNS, "STATUS =? AND CPID =? ", new String[]{String.valueOf(10), String.valueOf(currentCompany.CPID)}, null, null, "STARTDATE ASC, ENDDATE ASC, CREATIONDATE ASC ")) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Meeting meeting = MeetingTable.cursorToMeeting(cursor);
                if (meeting.startDate == null) {
                    cursor.moveToNext();
                    continue;
                }
                if (meeting.startDate.after(startDate) && meeting.startDate.before(endDate))
                    meetings.add(meeting);
                cursor.moveToNext();
            }
        }
        return meetings;
    }

    public static Meeting getFilledMeetingById(String mid) {
        if (CDADataSource.database == null) return null;

        Meeting meeting = null;
        // Same single-row lookup as getMeetingById followed by fillMeeting; if several rows share
        // the MID, whichever the cursor returns first is used.
        try (Cursor cursor = CDADataSource.database.query("Meeting", MeetingTable.ALL_COLUMNS, "MID=?", new String[]{String.valueOf(mid)}, null, null, null)) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                meeting = MeetingTable.cursorToMeeting(cursor);
                // A row that cannot be converted is returned as null without filling;
                // try-with-resources still closes the cursor on this early return.
                if (meeting == null) return meeting;
                fillMeeting(meeting);
            }
        }
        return meeting;
    }

    public static Date getLastSyncDate() {
        if (CDADataSource.database == null) return null;

        Date lastSync = null;
        // SQLite sorts NULL lowest, so in descending order rows without LASTSYNCDATE come last;
        // the loop returns the first converted meeting whose lastSyncDate is set, the latest sync
        // across all meetings, or null if none has one.
        try (Cursor cursor = CDADataSource.database.query("Meeting", MeetingTable.ALL_COLUMNS, null, null, null, null, "LASTSYNCDATE DESC ")) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Meeting meeting = MeetingTable.cursorToMeeting(cursor);
                if (meeting == null) {
                    cursor.moveToNext();
                    continue;
                }
                if (meeting.lastSyncDate != null) {
                    lastSync = meeting.lastSyncDate;
                    break;
                }
                cursor.moveToNext();
            }
        }
        return lastSync;
    }

    /**
     * Retrieval of the meeting with the given id
     *
     * @param mid Meeting id
     * @return the meeting, or null if it is not found
     */
    public static Meeting getMeetingById(String mid) {
        if (CDADataSource.database == null) return null;
        Meeting meeting = null;
        // String.valueOf turns a null id into the text null, which matches only a row whose MID
        // holds that text; with several matching rows the first returned wins.
        try (Cursor cursor = CDADataSource.database.query("Meeting", MeetingTable.ALL_COLUMNS, "MID=?", new String[]{String.valueOf(mid)}, null, null, null)) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                meeting = MeetingTable.cursorToMeeting(cursor);
            }
        }
        return meeting;
    }

    public static List<Meeting> getMeetingCleanupList(String syncid, Date threshold, Date firstDate, Date lastDate) {
        ArrayList<Meeting> list = new ArrayList<>();
        if (CDADataSource.database == null) return list;
        // Equal firstDate and lastDate give an empty list before any query; both must be non-null,
        // since compareTo is called on firstDate and lastDate is its argument.
        if (firstDate.compareTo(lastDate) == 0) return list;

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", LocaleManager.locale);

        // SQL keeps meetings not marked for offline use, with this sync id and last synced before
        // threshold; LASTSYNCDATE uses the same text pattern, so the comparison follows time order
        // and null sync dates never match.
        try (Cursor cursor = CDADataSource.database.query("Meeting", MeetingTable.ALL_COLUMNS, "OFFLINEUSE =? AND SYNCID =? AND LASTSYNCDATE < ? ", new String[]{"0", syncid, formatter.format(threshold)}, null, null, null)) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Meeting meeting = MeetingTable.cursorToMeeting(cursor);
                // The start must then fall strictly between firstDate and lastDate, so a meeting
                // without a start date is never listed. The list is only returned; nothing is
                // deleted here.
                if (meeting.startDate != null && meeting.startDate.after(firstDate) && meeting.startDate.before(lastDate))
                    list.add(meeting);
                cursor.moveToNext();
            }
        }
        return list;
    }

    public static String getMeetingParticipantsList(Meeting meeting) {
        StringBuilder list = new StringBuilder();

        if (CDADataSource.database == null) return list.toString();

        if (meeting == null) return list.toString();
        boolean first = false;
        // Names of non-guest principals (ISGUEST = 0) linked to the meeting, ordered by last name
        // then first name; a null meeting or missing database gives an empty string.
        String query_str = "SELECT P. title , P.lastName , P.firstName FROM Principal P  WHERE P.PID IN ( SELECT MP.PID FROM Meeting2Principal MP  WHERE MP.MID LIKE ?  AND MP.ISGUEST =0  ) ORDER BY P.lastName ASC, P.firstName ASC ";
        try (Cursor cursor = CDADataSource.database.rawQuery(query_str, new String[]{String.valueOf(meeting.mid)})) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // first is false only while the first row is handled; after that each name is
                // preceded by a comma and a space.
                if (first) list.append(", ");
                first = true;
                // Each name is the title, then the last name with no space between them, then a
                // space and the first name if anything came before: title T, last name L, first
                // name F gives TL F, and only F gives F. A row with all three null adds an empty
                // entry between commas.
                String format = "";
                String title = cursor.getString(cursor.getColumnIndex("title"));
                if (title != null && !title.isEmpty()) format += title;
                String lastName = cursor.getString(cursor.getColumnIndex("lastName"));
                if (lastName != null) format += lastName;
                String firstName = cursor.getString(cursor.getColumnIndex("firstName"));
                if (firstName != null) {
                    if (format.length() > 0) format += " ";
                    format += firstName;
                }
                list.append(format);
                cursor.moveToNext();
            }
        }
        return list.toString();
    }

    public static Meeting getNextMeeting(Company currentCompany) {
        // Unlike most methods here, this one also requires the database to be open.
        if (CDADataSource.database == null || !CDADataSource.database.isOpen()) {
            return null;
        }

        Meeting meeting = null;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", LocaleManager.locale);
        // The cutoff is now minus 30 minutes, so a meeting that began up to half an hour ago still
        // counts as next: at 14:00 the cutoff is 13:30 and a meeting starting 13:40 is returned
        // ahead of one at 15:00. Only rows with status 20 or 30 qualify.
        try (Cursor cursor = currentCompany == null || currentCompany.CPID == null || currentCompany.CPID.isEmpty() ?
                CDADataSource.database.query("Meeting", MeetingTable.ALL_COLUMNS
                        , "STARTDATE > ? AND ( STATUS =? OR STATUS =? ) "
                        , new String[]{formatter.format(new Date(new Date().getTime() + -1 * (30 * 60 * 1000))), String.valueOf(20), String.valueOf(30)}, null, null, "STARTDATE ASC, ENDDATE ASC, CREATIONDATE ASC ") :
                CDADataSource.database.query("Meeting", MeetingTable.ALL_COLUMNS
                        , "CPID =? AND STARTDATE > ? AND ( STATUS =? OR STATUS =? ) "
                        , new String[]{String.valueOf(currentCompany.CPID), formatter.format(new Date(new Date().getTime() + -1 * (30 * 60 * 1000))), String.valueOf(20), String.valueOf(30)}, null, null, "STARTDATE ASC, ENDDATE ASC, CREATIONDATE ASC ")
        ) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Meeting found = MeetingTable.cursorToMeeting(cursor);
                // The first convertible row in start order is taken; rows cursorToMeeting cannot
                // convert are passed over.
                if (found != null) {
                    meeting = found;
                    break;
                }
                cursor.moveToNext();
            }
        }
        // Filling runs after the cursor is closed, and fillMeeting issues its own queries on the
        // same database.
        if (meeting != null) fillMeeting(meeting);
        return meeting;
    }

    public static List<Meeting> getPreviewMeeting() {
        List<Meeting> list = new ArrayList<>();
        if (CDADataSource.database == null) return list;
        // Status 10 rows from every company, newest start first, the reverse of the order used
        // elsewhere in this class.
        try (Cursor cursor = CDADataSource.database.query("Meeting", MeetingTable.ALL_COLUMNS, "STATUS =? ", new String[]{String.valueOf(10)}, null, null, "STARTDATE DESC, ENDDATE DESC, CREATIONDATE DESC ")) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Meeting m = MeetingTable.cursorToMeeting(cursor);
                list.add(m);
                cursor.moveToNext();
            }
        }
        return list;
    }

    public static ArrayList<Meeting> getPreviewMeetingBetween(Date startDate, Date endDate, Company currentCompany) {
        ArrayList<Meeting> meetings = new ArrayList<>();
        if (CDADataSource.database == null) return meetings;

        try (Cursor cursor = currentCompany == null || currentCompany.CPID == null || currentCompany.CPID.isEmpty() ?
                CDADataSource.database.query("Meeting", MeetingTable.ALL_COLUMNS, "STATUS =? ", new String[]{String.valueOf(10)}, null, null, "STARTDATE ASC, ENDDATE ASC, CREATIONDATE ASC ") :
                CDADataSource.database.query("Meeting", MeetingTable.ALL_COLUMNS, "STATUS =? AND CPID =? ", new String[]{String.valueOf(10), String.valueOf(currentCompany.CPID)}, null, null, "STARTDATE ASC, ENDDATE ASC, CREATIONDATE ASC ")) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Meeting meeting = MeetingTable.cursorToMeeting(cursor);
                // Three ways in: the meeting overlaps the range, it has a start but no end and
                // starts strictly inside, or it has no dates at all. Unlike
                // getAllMeetingBetweenNoPreview there is no 30-minute limit: for a 10:00-12:00
                // range a 09:00-10:30 meeting is kept here, while 08:00-09:00 is not.
                if (
                        meeting.startDate != null && meeting.endDate != null
                                && !(meeting.startDate.before(startDate)
                                && meeting.endDate.before(startDate))
                                &&
                                !(meeting.startDate.after(endDate) && meeting.endDate.after(endDate))
                        ) {
                    meetings.add(meeting);
                } else if (meeting.startDate != null && meeting.startDate.after(startDate) && meeting.startDate.before(endDate)) {
                    meetings.add(meeting);
                } else if (meeting.startDate == null && meeting.endDate == null) {
                    meetings.add(meeting);
                }
                cursor.moveToNext();
            }
        }
        return meetings;
    }

    public static ArrayList<Meeting> getTimelineAllMeetingBetween(Date startDate, Date endDate, Company currentCompany) {
        ArrayList<Meeting> meetings = new ArrayList<>();
        // Requires an open database; no status filter is applied, so status 10 rows are included,
        // unlike getAllMeetingBetweenNoPreview.
        if (CDADataSource.database == null || !CDADataSource.database.isOpen()) return meetings;

        try (Cursor cursor = currentCompany == null || currentCompany.CPID == null || currentCompany.CPID.isEmpty() ?
                CDADataSource.database.query("Meeting", MeetingTable.ALL_COLUMNS, null, null, null, null, "STARTDATE ASC, ENDDATE ASC, CREATIONDATE ASC ") :
                CDADataSource.database.query("Meeting", MeetingTable.ALL_COLUMNS, "CPID =? ", new String[]{String.valueOf(currentCompany.CPID)}, null, null, "STARTDATE ASC, ENDDATE ASC, CREATIONDATE ASC ")) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Meeting meeting = MeetingTable.cursorToMeeting(cursor);
                // Same overlap, start-inside and no-dates filter as getPreviewMeetingBetween,
                // without loading participants.
                if (
                        meeting.startDate != null && meeting.endDate != null
                                && !(meeting.startDate.before(startDate)
                                && meeting.endDate.before(startDate))
                                &&
                                !(meeting.startDate.after(endDate) && meeting.endDate.after(endDate))
                        ) {
                    meetings.add(meeting);
                } else if (meeting.startDate != null && meeting.startDate.after(startDate) && meeting.startDate.before(endDate)) {
                    meetings.add(meeting);
                } else if (meeting.startDate == null && meeting.endDate == null) {
                    meetings.add(meeting);
                }
                cursor.moveToNext();
            }
        }
        return meetings;
    }

    public static ArrayList<Meeting> getTimelinePreviewMeetingBetween(Date startDate, Date endDate, Company currentCompany) {
        ArrayList<Meeting> meetings = new ArrayList<>();
        if (CDADataSource.database == null) return meetings;

        try (Cursor cursor = currentCompany == null || currentCompany.CPID == null || currentCompany.CPID.isEmpty() ?
                CDADataSource.database.query("Meeting", MeetingTable.ALL_COLUMNS, "STATUS =? ", new String[]{String.valueOf(10)}, null, null, "STARTDATE ASC, ENDDATE ASC, CREATIONDATE ASC ") :
                CDADataSource.database.query("Meeting", MeetingTable.ALL_COLUMNS, "STATUS =? AND CPID =? ", new String[]{String.valueOf(10), String.valueOf(currentCompany.CPID)}, null, null, "STARTDATE ASC, ENDDATE ASC, CREATIONDATE ASC ")) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Meeting meeting = MeetingTable.cursorToMeeting(cursor);
                // Same filter as getPreviewMeetingBetween over status 10 rows; each kept meeting
                // also gets its participant string, one extra query per meeting.
                if (
                        meeting.startDate != null && meeting.endDate != null
                                && !(meeting.startDate.before(startDate)
                                && meeting.endDate.before(startDate))
                                &&
                                !(meeting.startDate.after(endDate) && meeting.endDate.after(endDate))
                        ) {
                    meeting.timelinePrincipals = MeetingDataSource.getMeetingParticipantsList(meeting);
                    meetings.add(meeting);
                } else if (meeting.startDate != null && meeting.startDate.after(startDate) && meeting.startDate.before(endDate)) {
                    meeting.timelinePrincipals = MeetingDataSource.getMeetingParticipantsList(meeting);
                    meetings.add(meeting);
                } else if (meeting.startDate == null && meeting.endDate == null) {
                    meeting.timelinePrincipals = MeetingDataSource.getMeetingParticipantsList(meeting);
                    meetings.add(meeting);
                }
                cursor.moveToNext();
            }
        }
        return meetings;
    }

    public static boolean insertMeeting(Meeting meeting) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", LocaleManager.locale);

        if (meeting == null) return false;
        if (CDADataSource.database == null) return false;
        // MID is written only here; updateMeeting leaves it out and matches on it. OFFLINEUSE is
        // not written, so a new row gets whatever default the table defines.
        ContentValues values = new ContentValues();
        values.put("MID", meeting.mid);
        values.put("CPID", meeting.cpid);
        values.put("COMPANYNAME", meeting.companyName);
        values.put("SUBJECT", meeting.subject);
        values.put("DESCR", meeting.descr);

        // Each date goes in as yyyy-MM-dd HH:mm:ss text, the pattern all queries here compare
        // against; a missing date is stored as explicit SQL NULL.
        if (meeting.effectiveEndDate != null)
            values.put("EFFECTIVEENDDATE", formatter.format(meeting.effectiveEndDate));
        else
            values.putNull("EFFECTIVEENDDATE");
        if (meeting.effectiveStartDate != null)
            values.put("EFFECTIVESTARTDATE", formatter.format(meeting.effectiveStartDate));
        else
            values.putNull("EFFECTIVESTARTDATE");
        if (meeting.endDate != null)
            values.put("ENDDATE", formatter.format(meeting.endDate));
        else
            values.putNull("ENDDATE");
        if (meeting.lastSyncDate != null)
            values.put("LASTSYNCDATE", formatter.format(meeting.lastSyncDate));
        else
            values.putNull("LASTSYNCDATE");
        values.put("LOCATIONADDRESS", meeting.locationAddress);
        values.put("LOCATIONCITY", meeting.locationCity);
        values.put("LOCATIONCOUNTRY", meeting.locationCountry);
        values.put("LOCATIONNAME", meeting.locationName);
        values.put("LOCATIONNOMINALCAPACITY", meeting.locationNominalCapacity);
        values.put("LOCATIONREGION", meeting.locationRegion);
        values.put("LOCATIONZIPCODE", meeting.locationZipCode);
        values.put("CATID", meeting.catid);
        values.put("CATEGORYNAME", meeting.categoryName);
        values.put("LOCATIONID", meeting.locationid);
        values.put("MODIFIED_BY", meeting.modifiedBy);

        if (meeting.startDate != null)
            values.put("STARTDATE", formatter.format(meeting.startDate));
        else
            values.putNull("STARTDATE");
        if (meeting.creationDate != null)
            values.put("CREATIONDATE", formatter.format(meeting.creationDate));
        else
            values.putNull("CREATIONDATE");
        if (meeting.modifiedDate != null)
            values.put("MODIFIEDDATE", formatter.format(meeting.modifiedDate));
        else
            values.putNull("MODIFIEDDATE");
        if (meeting.openingDate != null)
            values.put("OPENINGDATE", formatter.format(meeting.openingDate));
        else
            values.putNull("OPENINGDATE");

        values.put("STATUS", meeting.status);
        values.put("CREATORID", meeting.creatorID);
        values.put("SYNCID", meeting.syncID);
        // NEEDUPDATE is set to true on every insert, whatever meeting.needUpdate holds;
        // updateMeeting writes the field's own value, and only for meetings marked for offline
        // use.
        values.put("NEEDUPDATE", true);
        values.put("PRESENCECOLLECT", meeting.presenceCollect);
        if (meeting.langName != null)
            values.put("LANGNAME", meeting.langName);
        else
            values.putNull("LANGNAME");
        values.put("CANUPLOADPUBLICATTACHEMENT", meeting.clientCanUploadAttachment);
        values.put("SPEECHTOTEXTENABLED", meeting.speechToTextEnabled);
        values.put("CANADMIN", meeting.canAdmin);
        values.put("IS_TENTATIVE", meeting.isTentative);
        values.put("ISNEWFEED", meeting.isNewFeed);
        values.put("SUBJECTISNEWFEED", meeting.subjectIsNewFeed);
        values.put("DESCRIPTIONISNEWFEED", meeting.descriptionIsNewFeed);
        values.put("LOCATIONISNEWFEED", meeting.locationIsNewFeed);
        values.put("CATEGORYISNEWFEED", meeting.categoryIsNewFeed);
        values.put("COMPANYISNEWFEED", meeting.companyIsNewFeed);
        values.put("STARTTIMEISNEWFEED", meeting.startTimeIsNewFeed);
        values.put("ENDTIMEISNEWFEED", meeting.endDateIsNewFeed);
        values.put("XMEETENABLED", meeting.xMeetEnabled);
        values.put("EXTVIDEOLINK", meeting.extVideoLink);

        // SQLiteDatabase.insert returns -1 on failure; related data below is written only when the
        // meeting row went in.
        long cid = CDADataSource.database.insert("Meeting", null, values);
        boolean result = cid != -1;

        if (result) {
            /* Draft report insertion */
            if (meeting.draftReport != null)
                AttachmentDataSource.insertOrUpdateAttachment(meeting.draftReport, true);

            /* Final report insertion */
            if (meeting.finalReport != null)
                AttachmentDataSource.insertOrUpdateAttachment(meeting.finalReport, true);

            /* Meeting Points insertion */
            if (meeting.meetingPoints != null && meeting.meetingPoints.size() > 0) {
                // Reports, points, folders and attachments are upserted, so rows already stored
                // under the same ids are updated rather than duplicated by the called data
                // sources.
                MeetingPointDataSource.insertOrUpdateMeetingPointList(meeting.meetingPoints);
            }

            /* Attachment Folders insertion */
            if (meeting.AttachmentFolders != null)
                AttachmentFolderDataSource.insertOrUpdateAttachmentFolder(meeting.AttachmentFolders);

            /* Attachments insertion (Insert all other unspecified attachments) */
            if (meeting.Attachments != null && meeting.Attachments.size() > 0)
                AttachmentDataSource.insertOrUpdateAttachmentList(meeting.Attachments, true);
            if (meeting.OtherDraftReports != null && meeting.OtherDraftReports.size() > 0)
                AttachmentDataSource.insertOrUpdateAttachmentList(meeting.OtherDraftReports, true);
            if (meeting.OtherFinalReports != null && meeting.OtherFinalReports.size() > 0)
                AttachmentDataSource.insertOrUpdateAttachmentList(meeting.OtherFinalReports, true);

            // Principals are written before the links that refer to them.
            if (meeting.principals != null && meeting.principals.size() > 0)
                PrincipalDataSource.insertOrUpdatePrincipalList(meeting.principals);

            // If either participant list has entries, all existing links for this meeting are
            // deleted first, so the stored set matches the object instead of growing; a failure
            // there is logged and swallowed and the inserts still run. When both lists are null or
            // empty, existing links stay as they are.
            if (
                    (meeting.meeting2Principals != null && meeting.meeting2Principals.size() > 0)
                            ||
                            (meeting.meeting2PrincipalsGuests != null && meeting.meeting2PrincipalsGuests.size() > 0)
            ) {
                try {
                    Meeting2PrincipalDataSource.deleteMeeting2PrincipalList(Meeting2PrincipalDataSource.getAllMeeting2PrincipalsByMeetingId(meeting.mid));
                } catch (Exception e) {
                    Log.e("CDALOG", "error cleaning meeting partecipants");
                }
            }
            if (meeting.meeting2Principals != null && meeting.meeting2Principals.size() > 0) {
                Meeting2PrincipalDataSource.insertOrUpdateMeeting2PrincipalList(meeting.meeting2Principals);
            }
            if (meeting.meeting2PrincipalsGuests != null && meeting.meeting2PrincipalsGuests.size() > 0)
                Meeting2PrincipalDataSource.insertOrUpdateMeeting2PrincipalList(meeting.meeting2PrincipalsGuests);
        }

        return result;
    }

    public static int insertMeetingList(List<Meeting> list) {
        if (list == null || list.size() == 0) return 0;
        if (CDADataSource.database == null) return 0;

        int count = 0;
        // One transaction around the whole list: setTransactionSuccessful runs only if no
        // exception escapes the loop, and endTransaction in finally then commits, or rolls back if
        // anything threw. An insert returning false does not abort the batch; it is simply not
        // counted.
        CDADataSource.database.beginTransaction();
        try {
            for (int i = 0; i < list.size(); i++) {
                if (insertMeeting(list.get(i))) count++;
            }
            CDADataSource.database.setTransactionSuccessful();
        } finally {
            CDADataSource.database.endTransaction();
        }
        return count;
    }

    public static boolean insertOrUpdateMeeting(Meeting meeting) {
        if (meeting == null) return false;
        if (CDADataSource.database == null) return false;
        boolean result = false;
        // Existence means any row with this MID; the cursor stays open during the write and is
        // closed by try-with-resources afterwards.
        try (Cursor cursor = CDADataSource.database.query("Meeting", MeetingTable.ALL_COLUMNS, "MID=?", new String[]{String.valueOf(meeting.mid)}, null, null, null)) {
            int count = cursor.getCount();
            if (count > 0) {
                result = updateMeeting(meeting);
            } else {
                result = insertMeeting(meeting);
            }
        }
        return result;
    }

    public static int insertOrUpdateMeetingList(List<Meeting> list) {
        if (list == null || list.size() == 0) return 0;
        if (CDADataSource.database == null) return 0;

        int count = 0;
        // Same transaction handling as insertMeetingList, with each meeting routed to update or
        // insert.
        CDADataSource.database.beginTransaction();
        try {
            for (int i = 0; i < list.size(); i++) {
                if (insertOrUpdateMeeting(list.get(i))) count++;
            }
            CDADataSource.database.setTransactionSuccessful();
        } finally {
            CDADataSource.database.endTransaction();
        }
        return count;
    }

    public static boolean isMeetingLockedOrDeleted(String mid) {
        if (CDADataSource.database == null)
            return false;

        boolean result = false;
        // True when a row with this MID has status 90 or 50; an unknown id or a missing database
        // gives false. The cursor is closed explicitly in finally.
        android.database.Cursor cursor = CDADataSource.database.query("Meeting", MeetingTable.ALL_COLUMNS, "MID =? AND ( STATUS =? OR STATUS =? )", new String[]{mid, String.valueOf(90), String.valueOf(50)}, null, null, null, null);
        try {
            cursor.moveToFirst();
            int count = cursor.getCount();
            result = count > 0;
        } finally {
            cursor.close();
        }
        return result;
    }

    public static boolean markMeetingForOfflineUse(String mid, boolean offlineUseMark) {
        if (CDADataSource.database == null) return false;
        boolean result = false;
        ContentValues values = new ContentValues();
        // Stored as 1 or 0, which is what the OFFLINEUSE = 0 filters in deleteOldMeetings and
        // getMeetingCleanupList test, so marked meetings are skipped by both.
        values.put("OFFLINEUSE", offlineUseMark);
        int updatedRows = CDADataSource.database.update("Meeting", values, "MID =? ", new String[]{mid});
        // True only when exactly one row changed: an unknown id gives zero, and more than one
        // matching row also gives false.
        result = updatedRows == 1;
        return result;
    }

    public static boolean updateMeeting(Meeting meeting) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", LocaleManager.locale);

        if (meeting == null) return false;
        if (CDADataSource.database == null) return false;
        ContentValues values = new ContentValues();

        // MID appears only in the where clause, so the id never changes; OFFLINEUSE is not written
        // either, so the offline mark survives updates.
        values.put("CPID", meeting.cpid);
        values.put("COMPANYNAME", meeting.companyName);
        values.put("SUBJECT", meeting.subject);
        values.put("DESCR", meeting.descr);
        if (meeting.effectiveEndDate != null)
            values.put("EFFECTIVEENDDATE", formatter.format(meeting.effectiveEndDate));
        else
            values.putNull("EFFECTIVEENDDATE");
        if (meeting.effectiveStartDate != null)
            values.put("EFFECTIVESTARTDATE", formatter.format(meeting.effectiveStartDate));
        else
            values.putNull("EFFECTIVESTARTDATE");
        if (meeting.endDate != null)
            values.put("ENDDATE", formatter.format(meeting.endDate));
        else
            values.putNull("ENDDATE");
        if (meeting.lastSyncDate != null)
            values.put("LASTSYNCDATE", formatter.format(meeting.lastSyncDate));
        else
            values.putNull("LASTSYNCDATE");
        values.put("LOCATIONADDRESS", meeting.locationAddress);
        values.put("LOCATIONCITY", meeting.locationCity);
        values.put("LOCATIONCOUNTRY", meeting.locationCountry);
        values.put("LOCATIONNAME", meeting.locationName);
        values.put("LOCATIONNOMINALCAPACITY", meeting.locationNominalCapacity);
        values.put("LOCATIONREGION", meeting.locationRegion);
        values.put("LOCATIONZIPCODE", meeting.locationZipCode);
        values.put("CATID", meeting.catid);
        values.put("CATEGORYNAME", meeting.categoryName);
        values.put("LOCATIONID", meeting.locationid);
        values.put("MODIFIED_BY", meeting.modifiedBy);

        if (meeting.startDate != null)
            values.put("STARTDATE", formatter.format(meeting.startDate));
        else
            values.putNull("STARTDATE");
        if (meeting.creationDate != null)
            values.put("CREATIONDATE", formatter.format(meeting.creationDate));
        else
            values.putNull("CREATIONDATE");
        if (meeting.modifiedDate != null)
            values.put("MODIFIEDDATE", formatter.format(meeting.modifiedDate));
        else
            values.putNull("MODIFIEDDATE");
        if (meeting.openingDate != null)
            values.put("OPENINGDATE", formatter.format(meeting.openingDate));
        else
            values.putNull("OPENINGDATE");

        values.put("STATUS", meeting.status);
        values.put("CREATORID", meeting.creatorID);
        values.put("SYNCID", meeting.syncID);
        // NEEDUPDATE is written only for meetings marked for offline use; otherwise the stored
        // value is left as it was.
        if (meeting.isMarkedForUseOffline)
            values.put("NEEDUPDATE", meeting.needUpdate);
        values.put("PRESENCECOLLECT", meeting.presenceCollect);
        if (meeting.langName != null)
            values.put("LANGNAME", meeting.langName);
        else
            values.putNull("LANGNAME");
        values.put("CANUPLOADPUBLICATTACHEMENT", meeting.clientCanUploadAttachment);
        values.put("SPEECHTOTEXTENABLED", meeting.speechToTextEnabled);
        values.put("CANADMIN", meeting.canAdmin);
        values.put("IS_TENTATIVE", meeting.isTentative);
        values.put("ISNEWFEED", meeting.isNewFeed);
        values.put("SUBJECTISNEWFEED", meeting.subjectIsNewFeed);
        values.put("DESCRIPTIONISNEWFEED", meeting.descriptionIsNewFeed);
        values.put("LOCATIONISNEWFEED", meeting.locationIsNewFeed);
        values.put("CATEGORYISNEWFEED", meeting.categoryIsNewFeed);
        values.put("COMPANYISNEWFEED", meeting.companyIsNewFeed);
        values.put("STARTTIMEISNEWFEED", meeting.startTimeIsNewFeed);
        values.put("ENDTIMEISNEWFEED", meeting.endDateIsNewFeed);
        values.put("XMEETENABLED", meeting.xMeetEnabled);
        values.put("EXTVIDEOLINK", meeting.extVideoLink);

        // A meeting with no stored row updates nothing and returns false, and then none of its
        // related data is written; insertOrUpdateMeeting is the path that falls back to insert.
        int updatedRows = CDADataSource.database.update("Meeting", values, "MID=?", new String[]{String.valueOf(meeting.mid)});
        boolean result = updatedRows != 0;

        // Related data follows the same order and participant-link replacement rule as
        // insertMeeting.
        if (result) {
            /* Draft report insertion */
            if (meeting.draftReport != null)
                AttachmentDataSource.insertOrUpdateAttachment(meeting.draftReport, true);

            /* Final report insertion */
            if (meeting.finalReport != null)
                AttachmentDataSource.insertOrUpdateAttachment(meeting.finalReport, true);

            /* Meeting Points insertion */
            if (meeting.meetingPoints != null && meeting.meetingPoints.size() > 0)
                MeetingPointDataSource.insertOrUpdateMeetingPointList(meeting.meetingPoints);

            /* Attachment Folders insertion */
            if (meeting.AttachmentFolders != null)
                AttachmentFolderDataSource.insertOrUpdateAttachmentFolder(meeting.AttachmentFolders);

            /* Attachments insertion (Insert all other unspecified attachments) */
            if (meeting.Attachments != null && meeting.Attachments.size() > 0)
                AttachmentDataSource.insertOrUpdateAttachmentList(meeting.Attachments, true);
            if (meeting.OtherDraftReports != null && meeting.OtherDraftReports.size() > 0)
                AttachmentDataSource.insertOrUpdateAttachmentList(meeting.OtherDraftReports, true);
            if (meeting.OtherFinalReports != null && meeting.OtherFinalReports.size() > 0)
                AttachmentDataSource.insertOrUpdateAttachmentList(meeting.OtherFinalReports, true);

            if (meeting.principals != null && meeting.principals.size() > 0)
                PrincipalDataSource.insertOrUpdatePrincipalList(meeting.principals);

            // Existing links are replaced only when at least one new participant or guest list has
            // entries.
            if (
                    (meeting.meeting2Principals != null && meeting.meeting2Principals.size() > 0)
                            ||
                            (meeting.meeting2PrincipalsGuests != null && meeting.meeting2PrincipalsGuests.size() > 0)
            ) {
                try {
                    Meeting2PrincipalDataSource.deleteMeeting2PrincipalList(Meeting2PrincipalDataSource.getAllMeeting2PrincipalsByMeetingId(meeting.mid));
                } catch (Exception e) {
                    Log.e("CDALOG", "error cleaning meeting partecipants");
                }
            }
            if (meeting.meeting2Principals != null && meeting.meeting2Principals.size() > 0) {
                Meeting2PrincipalDataSource.insertOrUpdateMeeting2PrincipalList(meeting.meeting2Principals);
            }
            if (meeting.meeting2PrincipalsGuests != null && meeting.meeting2PrincipalsGuests.size() > 0)
                Meeting2PrincipalDataSource.insertOrUpdateMeeting2PrincipalList(meeting.meeting2PrincipalsGuests);
        }
        return result;
    }

    public static int updateMeetingList(List<Meeting> list) {
        // Null or empty lists give 0. There is no transaction here, unlike insertMeetingList and
        // insertOrUpdateMeetingList, so unless the caller opened one each update stands on its own
        // even if a later one throws.
        if (list == null || list.size() == 0) return 0;
        if (CDADataSource.database == null) return 0;

        int count = 0;
        for (int i = 0; i < list.size(); i++) {
            boolean update = updateMeeting(list.get(i));
            if (update) count++;
        }
        return count;
    }

}
