/*
 * Runs the meeting features end to end on a phone-sized screen, some tests on tablet qualifiers:
 * the meeting list in its modes, filters and dates, the meeting screen and its dialogs, status
 * changes, presences, polls, notes, recordings, offline use, sharing and the web portal. Each test
 * logs in through the base class, waits for Home's sync to store the meetings, opens the meetings
 * section and taps a meeting, whose detail then comes from the stub server. Progress is driven by
 * until(), which moves the main looper's clock on, delivers the IntentServices the app started and
 * checks the condition again, so timers and background requests both advance. Results are checked
 * on screen and in the stub server's records through server.record, while server.administer
 * changes the server's data during a test.
 */
package com.dornetix.cda;

import android.app.DatePickerDialog;
import android.app.IntentService;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dornetix.cda.Activity.AttachmentDialogActivity;
import com.dornetix.cda.Activity.DocumentActivity;
import com.dornetix.cda.Activity.MainActivity;
import com.dornetix.cda.Activity.PrepareDocumentActivity;
import com.dornetix.cda.Activity.TextualNoteActivity;
import com.dornetix.cda.DataSource.AudioChunkDataSource;
import com.dornetix.cda.DataSource.MeetingDataSource;
import com.dornetix.cda.DataSource.NoteDataSource;
import com.dornetix.cda.Dialog.AudioNoteDialog;
import com.dornetix.cda.Dialog.CategoriesFilterDialog;
import com.dornetix.cda.Dialog.CollectPresenceDialog;
import com.dornetix.cda.Dialog.GenericDialog;
import com.dornetix.cda.Dialog.MasterCodeDialog;
import com.dornetix.cda.Dialog.MeetingPointInfoDialog;
import com.dornetix.cda.Dialog.MeetingsDayDialog;
import com.dornetix.cda.Dialog.MinutesDialog;
import com.dornetix.cda.Dialog.NotesDialog;
import com.dornetix.cda.Dialog.ParticipantsDialog;
import com.dornetix.cda.Dialog.PendingInvitesDialog;
import com.dornetix.cda.Dialog.PollDialog;
import com.dornetix.cda.Dialog.ShareAttachmentDialog;
import com.dornetix.cda.Dialog.SpeakersDetailDialog;
import com.dornetix.cda.Fragment.CalendarMeetingFragment;
import com.dornetix.cda.Fragment.ListMeetingFragment;
import com.dornetix.cda.Fragment.MeetingListFragment;
import com.dornetix.cda.Fragment.SingleMeetingFragment;
import com.dornetix.cda.Fragment.TimelineMeetingFragment;
import com.dornetix.cda.Fragment.WebBrowserFragment;
import com.dornetix.cda.Helpers.LocalFileManager;
import com.dornetix.cda.Models.Attachment;
import com.dornetix.cda.Utils.DatePickerFragment;
import com.dornetix.cda3.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** C: the meeting jobs, on a phone of today's size. */
@Config(qualifiers = "w411dp-h891dp")
public class MeetingJobsTest extends JobTest {
    /** Delivers the services the app started, as the system would, and runs the main looper. */
    @SuppressWarnings("unchecked")
    private static void runServices() {
        // Drains the queue of started services; a service run here may start others, which the
        // same loop then takes.
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                // The class comes from the intent's component, so an intent without one ends in a
                // NullPointerException.
                Class<? extends Service> c = (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
                // Only IntentService subclasses are run; every other started service is taken off
                // the queue and dropped.
                if (IntentService.class.isAssignableFrom(c))
                    Robolectric.buildIntentService((Class<? extends IntentService>) c, i).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                // A started service whose class cannot be loaded fails the test rather than being
                // skipped.
                throw new AssertionError(e);
            }
        }
        idle();
    }

    /** Waits for the condition as time goes by, delivering the services the app starts meanwhile. */
    private static void until(String what, BooleanSupplier condition) {
        idleUntil(what, () -> {
            // idleFor moves the looper's clock on by 50 ms, so delayed posts such as the app's
            // timers run; a plain idle() would run only tasks already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The app's requests are done by IntentServices that Robolectric never runs on its
            // own, so each poll delivers the ones started meanwhile.
            runServices();
            return condition.getAsBoolean();
        });
    }

    /**
     * Unlike LoginJobsTest's helper, every TextView counts, shown or not, and the texts come as a
     * list so tests match whole strings with contains.
     */
    private static List<String> texts(View root) {
        List<String> r = new ArrayList<>();
        if (root instanceof TextView) r.add(((TextView) root).getText().toString());
        if (root instanceof android.view.ViewGroup)
            for (int k = 0; k < ((android.view.ViewGroup) root).getChildCount(); k++) r.addAll(texts(((android.view.ViewGroup) root).getChildAt(k)));
        return r;
    }

    /** Logs in and lets Home's sync (deleted data, then everything) store the meetings. */
    private MainActivity home() {
        MainActivity main = login("anna.rossi", "Board#2024");
        // The meeting M-BOARD-Q3 being in the local database is taken as the end of Home's sync.
        until("the home sync", () -> MeetingDataSource.getMeetingById("M-BOARD-Q3") != null);
        return main;
    }

    private MainActivity meetings() {
        MainActivity main = home();
        // The meetings button lives in the drawer.
        click(main.getWindow().getDecorView(), R.id.bMeetings);
        // the drawer slides shut (no frames are drawn here, so its animation is ended at once)
        ((DrawerLayout) main.findViewById(R.id.activity_background)).closeDrawer(GravityCompat.START, false);
        // The list fills after a request, so the wait needs both the fragment and a known
        // meeting's subject among its texts.
        until("the meeting list", () -> main.getCurrentFragment() instanceof MeetingListFragment
                && texts(main.getCurrentFragment().getView()).contains("Board meeting Q3"));
        return main;
    }

    /** Taps a meeting in the list; the detail comes from the server. */
    private SingleMeetingFragment open(MainActivity main, String mid) {
        // Each list row carries the tag "MID:" plus the meeting's id; the wait covers a list that
        // is still being filled.
        until("the meeting " + mid + " in the list", () -> main.getCurrentFragment().getView().findViewWithTag("MID:" + mid) != null);
        main.getCurrentFragment().getView().findViewWithTag("MID:" + mid).performClick();
        // An agenda with an adapter means the meeting's detail has arrived from the server and
        // been bound.
        until("the meeting screen", () -> main.getCurrentFragment() instanceof SingleMeetingFragment
                && ((RecyclerView) main.getCurrentFragment().getView().findViewById(R.id.rvSingleMeetingPoints)).getAdapter() != null);
        return (SingleMeetingFragment) main.getCurrentFragment();
    }

    /** Taps the option with the text in a filter popup, which then closes. */
    private static void option(CategoriesFilterDialog d, String text) {
        // Every option row whose texts contain the text gets its rlOption tapped, so two rows with
        // the same text would both be tapped.
        android.view.ViewGroup box = d.getView().findViewById(R.id.llMeetingsFilterContainer);
        for (int k = 0; k < box.getChildCount(); k++)
            if (texts(box.getChildAt(k)).contains(text)) box.getChildAt(k).findViewById(R.id.rlOption).performClick();
        // Dismissing and idling removes the popup from the fragment manager, so the next dialog()
        // lookup for the same class finds the new popup and not this one.
        d.dismiss();
        idle();
    }

    /**
     * Always answers false, so inside an until() condition it only scrolls and the wait goes on
     * polling.
     */
    private static boolean scrolled(RecyclerView list, int row) {
        list.scrollToPosition(row);
        return false;
    }

    /** The calendar cell of a day with more meetings, scrolled into view. */
    private static View day(MainActivity main) {
        // The calendar grid sits in the child fragment shown by the meeting list.
        android.widget.GridView g = childOf(main).getView().findViewById(R.id.gvCalendarMLC);
        for (int k = 0; k < g.getCount(); k++) {
            com.dornetix.cda.Models.CalendarDay d = (com.dornetix.cda.Models.CalendarDay) g.getItemAtPosition(k);
            // The first day with more than one meeting is chosen; null items and days without
            // meetings are skipped.
            if (d != null && d.meetings != null && d.meetings.size() > 1) {
                // setSelection brings the cell into view and the 50 ms of looper time lets the
                // grid lay it out, so the tag "MEETINGDAY:" plus its position can be found.
                g.setSelection(k);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                return g.findViewWithTag("MEETINGDAY:" + k);
            }
        }
        // No such day yet; the caller's until() asks again.
        return null;
    }

    private static Fragment childOf(MainActivity main) {
        // The meeting list shows its current mode (timeline, list or calendar) as a child fragment
        // in MeetingListViews.
        return main.getCurrentFragment().getChildFragmentManager().findFragmentById(R.id.MeetingListViews);
    }

    /**
     * A dialog may be shown from the fragment's child manager or from its parent's, so both are
     * searched, the child's first; calls with an activity still reach JobTest.dialog.
     */
    private static <T extends DialogFragment> T dialog(Fragment host, Class<T> type) {
        idle();
        for (FragmentManager fm : new FragmentManager[]{host.getChildFragmentManager(), host.getParentFragmentManager()})
            for (Fragment f : fm.getFragments()) if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    private static View header(MainActivity main) {
        return main.getActiveToolbarView();
    }

    private static View tagged(SingleMeetingFragment f, String tag) {
        RecyclerView list = f.getView().findViewById(R.id.rvSingleMeetingPoints);
        // The row index lives in an array so the lambda can advance it.
        int[] row = {0};
        // The user scrolls the agenda until the point's button shows.
        until(tag, () -> list.findViewWithTag(tag) != null || list.getAdapter() != null && list.getAdapter().getItemCount() > 0
                && scrolled(list, row[0]++ % list.getAdapter().getItemCount()));
        // The wait above ends once the tag is found; until then, once rows exist, each poll
        // scrolls to the next row modulo their count, e.g. with 3 points rows 0, 1, 2, 0 and so
        // on, until the point's button is bound.
        return list.findViewWithTag(tag);
    }

    private static void menu(MainActivity main, int id) {
        // The menu item must be visible, so a test fails if the app would hide the action from the
        // user.
        MenuItem item = main.optionsMenu.findItem(id);
        assertTrue(item.getTitle() + " shown", item.isVisible());
        // The item is handed to onOptionsItemSelected directly, as a tap on it would be.
        main.onOptionsItemSelected(item);
        idle();
    }

    /**
     * The confirmation dialog's button is found by the tag the caller gives, such as
     * "CONFIRMCLOSE:MEETING".
     */
    private static void confirm(SingleMeetingFragment f, String tag) {
        GenericDialog d = dialog(f, GenericDialog.class);
        View ok = d.getView().findViewWithTag(tag);
        ok.performClick();
        idle();
    }

    private JsonObject serverMeeting(String mid) {
        // server.record gives the JSON of the Meetings record whose MID matches, read here to
        // check what the app sent.
        return JsonParser.parseString(server.record("Meetings", "MID", mid)).getAsJsonObject();
    }

    /**
     * Only rows laid out now are searched, so callers wait in until() for a row scrolled or loaded
     * later.
     */
    private static View row(RecyclerView list, String text) {
        for (int k = 0; k < list.getChildCount(); k++) if (texts(list.getChildAt(k)).contains(text)) return list.getChildAt(k);
        return null;
    }

    private static String message(GenericDialog d) {
        return ((TextView) d.getView().findViewById(R.id.tvMessageGenericDialog)).getText().toString();
    }

    @Test
    public void meetingListInThreeModes() {
        MainActivity main = meetings();
        View bar = main.getActiveToolbarView();
        // Switching to list mode replaces the child fragment; a meeting of the other company in
        // its texts shows the list loaded.
        click(bar, R.id.tvListMeetingList);
        until("the list", () -> childOf(main) instanceof ListMeetingFragment && texts(childOf(main).getView()).contains("Shareholders meeting"));
        click(bar, R.id.tvCalendarMeetingList);
        until("the calendar", () -> childOf(main) instanceof CalendarMeetingFragment && texts(childOf(main).getView()).contains("Board meeting Q3"));
    }

    /** Filters: one company's meetings, then none of its categories. */
    @Test
    public void filterByCompanyAndCategory() {
        MainActivity main = meetings();
        click(main.getActiveToolbarView(), R.id.tvCompaniesMeetingList);
        // The company popup hangs off the meeting list fragment; after choosing, the timeline
        // shows that company's meetings and not the other's.
        option(dialog(main.getCurrentFragment(), CategoriesFilterDialog.class), "Nord Energia S.r.l.");
        until("the company's meetings", () -> childOf(main) instanceof TimelineMeetingFragment && texts(childOf(main).getView()).contains("Shareholders meeting")
                && !texts(childOf(main).getView()).contains("Board meeting Q3"));
        click(main.getActiveToolbarView(), R.id.tvCategoriesMeetingList);
        // That company's meetings all fall outside the chosen category, so the list is left empty.
        option(dialog(main.getCurrentFragment(), CategoriesFilterDialog.class), "Shareholders");
        until("no meetings", () -> texts(main.getCurrentFragment().getView()).contains(main.getString(R.string.label_empty_meeting)));
    }

    /** Dates: moving From back asks the server for the new range: a meeting added within it comes, one before it does not. */
    @Test
    public void dateRange() {
        MainActivity main = meetings();
        // Two copies of the Q2 meeting are added at the server, 25 and 45 days back, with relative
        // dates in the same form as the data set's.
        server.administer(root -> {
            JsonObject q2 = null;
            for (com.google.gson.JsonElement e : root.getAsJsonArray("Meetings"))
                if (e.getAsJsonObject().get("MID").getAsString().equals("M-BOARD-Q2")) q2 = e.getAsJsonObject();
            for (String[] added : new String[][]{{"M-BOARD-EXTRA", "Extraordinary board", "-25d"}, {"M-BOARD-OLD", "Old board", "-45d"}}) {
                // deepCopy keeps the copies from sharing Q2's nested JSON, so changing one leaves
                // Q2 as it was.
                JsonObject m = q2.deepCopy();
                m.addProperty("MID", added[0]);
                m.addProperty("Subject", added[1]);
                m.addProperty("StartDate", added[2] + " 09:00");
                m.addProperty("EndDate", added[2] + " 12:00");
                m.addProperty("ModifiedDate", "+1d");
                root.getAsJsonArray("Meetings").add(m);
            }
        });
        click(main.getActiveToolbarView(), R.id.tvFromDateMeetingList);
        DatePickerDialog picker = (DatePickerDialog) dialog(main.getCurrentFragment(), DatePickerFragment.class).getDialog();
        java.util.Calendar from = java.util.Calendar.getInstance();
        // From is moved 30 days back: the meeting 25 days back falls inside the new range, the one
        // 45 days back outside.
        from.add(java.util.Calendar.DAY_OF_MONTH, -30);
        picker.updateDate(from.get(java.util.Calendar.YEAR), from.get(java.util.Calendar.MONTH), from.get(java.util.Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until("the earlier meeting", () -> texts(main.getCurrentFragment().getView()).contains("Extraordinary board"));
        // The meeting outside the range was never stored, so the app asked the server for the
        // chosen range only.
        assertNull(MeetingDataSource.getMeetingById("M-BOARD-OLD"));
        // From moved to the To day: the range is one day, To stays.
        TextView to = main.getActiveToolbarView().findViewById(R.id.tvToDateMeetingList);
        // The To text before the change, compared at the end.
        String toShown = to.getText().toString();
        click(main.getActiveToolbarView(), R.id.tvToDateMeetingList);
        DatePickerFragment toPicker = dialog(main.getCurrentFragment(), DatePickerFragment.class);
        android.widget.DatePicker toDay = ((DatePickerDialog) toPicker.getDialog()).getDatePicker();
        // The To picker's date is read and the picker closed without choosing, leaving To as it
        // was.
        int year = toDay.getYear(), month = toDay.getMonth(), day = toDay.getDayOfMonth();
        toPicker.dismiss();
        idle();
        click(main.getActiveToolbarView(), R.id.tvFromDateMeetingList);
        picker = (DatePickerDialog) dialog(main.getCurrentFragment(), DatePickerFragment.class).getDialog();
        // From is set to the same day as To.
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // To kept its text, so a From equal to To gives a one-day range.
        assertEquals(toShown, to.getText().toString());
    }

    /** A calendar day with two meetings lists both; picking one opens it. */
    @Test
    public void meetingsOfOneDay() {
        MainActivity main = meetings();
        click(main.getActiveToolbarView(), R.id.tvCalendarMeetingList);
        until("the calendar", () -> childOf(main) instanceof CalendarMeetingFragment && ((android.widget.GridView) childOf(main).getView().findViewById(R.id.gvCalendarMLC)).getAdapter() != null);
        // The day three days from now; when it falls in the next month, e.g. the 2nd after a 29th
        // in a 30-day month, the calendar is moved on a month.
        java.util.Calendar in3 = java.util.Calendar.getInstance();
        in3.add(java.util.Calendar.DAY_OF_MONTH, 3);
        if (in3.get(java.util.Calendar.MONTH) != java.util.Calendar.getInstance().get(java.util.Calendar.MONTH))
            click(childOf(main).getView(), R.id.tvNextMonthMLC);
        until("a day with two meetings", () -> day(main) != null);
        // The cell is searched again, since the view found during the wait is not kept.
        day(main).performClick();
        MeetingsDayDialog d = dialog((MeetingListFragment) main.getCurrentFragment(), MeetingsDayDialog.class);
        until("the day's meetings", () -> texts(d.getView()).containsAll(java.util.Arrays.asList("Board meeting Q3", "Shareholders meeting")));
        // The day dialog's rows carry the same "MID:" tags as the list; tapping M-NORD-1 opens
        // that meeting and makes it the current one.
        d.getView().findViewWithTag("MID:M-NORD-1").performClick();
        until("the meeting screen", () -> main.getCurrentFragment() instanceof SingleMeetingFragment);
        assertEquals("Shareholders meeting", App.getInstance().state.currentMeeting.subject);
    }

    /** The meeting's header and agenda. */
    @Test
    public void openMeeting() {
        MainActivity main = meetings();
        SingleMeetingFragment f = open(main, "M-BOARD-Q3");
        // Texts of the whole window, so the header shown in the toolbar is included.
        List<String> shown = texts(main.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("Quarterly meeting of the board"));
    }

    /** While the meeting is open, another user changes it; the next check tells the user, who reloads it. */
    @Test
    public void meetingChanged() {
        MainActivity main = meetings();
        SingleMeetingFragment f = open(main, "M-BOARD-Q3");
        // At the server the meeting gets a new description and a newer modified date while it is
        // open on the device.
        server.administer(root -> {
            for (com.google.gson.JsonElement m : root.getAsJsonArray("Meetings"))
                if (m.getAsJsonObject().get("MID").getAsString().equals("M-BOARD-Q3")) {
                    m.getAsJsonObject().addProperty("Descr", "Quarterly meeting, moved to the big hall");
                    m.getAsJsonObject().addProperty("ModifiedDate", "-1h");
                }
        });
        // The looper's clock moves on 121 seconds so the app's timed check for changes comes due
        // without a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        until("the update notice", () -> main.optionsMenu.findItem(R.id.action_update_available).isVisible());
        // Tapping the update notice reloads the meeting, whose new description then shows in the
        // header.
        main.optionsMenu.findItem(R.id.action_update_available).getActionView().findViewById(R.id.rlUpdateAvailable).performClick();
        until("the changed meeting", () -> texts(header(main)).contains("Quarterly meeting, moved to the big hall"));
    }

    /** Participants of the meeting, then a tap on an address starts a mail to it. */
    @Test
    public void participantsAndMail() {
        MainActivity main = meetings();
        SingleMeetingFragment f = open(main, "M-BOARD-Q3");
        // The third header cell opens the participants.
        click(header(main), R.id.header_cell_3);
        ParticipantsDialog d = dialog(f, ParticipantsDialog.class);
        RecyclerView list = d.getView().findViewById(R.id.lvInvitesParticipantsDialog);
        until("the chair", () -> texts(list).containsAll(java.util.Arrays.asList("Rossi Anna", "Chair")));
        // Scrolling to row 1 makes the list bind the second participant.
        list.scrollToPosition(1);
        until("the director", () -> texts(list).containsAll(java.util.Arrays.asList("Bianchi Marco", "marco.bianchi@example.com")));
        list.findViewWithTag("MAILTO:marco.bianchi@example.com").performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The app starts a chooser; the mail intent it wraps is in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, send.getAction());
        // The address is in the mailto URI with '@' encoded as %40.
        assertEquals("mailto:marco.bianchi%40example.com", send.getDataString());
    }

    /** The speakers of an agenda point. */
    @Test
    public void speakers() {
        MainActivity main = meetings();
        SingleMeetingFragment f = open(main, "M-BOARD-Q3");
        // tagged() scrolls the agenda until point MP-Q3-2's speakers button is bound.
        tagged(f, "MPSPEAKERS:MP-Q3-2").performClick();
        SpeakersDetailDialog d = dialog(f, SpeakersDetailDialog.class);
        until("the speaker", () -> texts(d.getView()).toString().contains("Marco Bianchi"));
    }

    /** The extra information of a point, with its follow-ups. */
    @Test
    public void pointInfoAndFollowUps() {
        MainActivity main = meetings();
        SingleMeetingFragment f = open(main, "M-BOARD-Q3");
        tagged(f, "MPADDINFOS:MP-Q3-2").performClick();
        MeetingPointInfoDialog d = dialog(f, MeetingPointInfoDialog.class);
        until("the follow-up", () -> texts(d.getView()).containsAll(java.util.Arrays.asList("Sales report", "Sales plan for Q4")));
    }

    /** The meeting's report, fetched from the server, opens in the document screen. */
    @Test
    public void meetingReport() {
        MainActivity main = meetings();
        open(main, "M-BOARD-Q3");
        menu(main, R.id.action_get_meeting_report);
        // The report is fetched first; peek leaves the started activity for next() to take.
        until("the report", () -> shadowOf(main).peekNextStartedActivity() != null);
        next(main, PrepareDocumentActivity.class);
        Attachment report = App.getInstance().state.currentAttachment;
        // The report is held as an attachment whose id is the meeting's id.
        assertEquals("M-BOARD-Q3", report.atid);
        assertTrue(report.name, report.name.startsWith("Board_of_Directors_"));
        // ISO-8859-1 maps every byte to one char, so the file's first four bytes can be compared
        // with the PDF header.
        assertTrue(new String(LocalFileManager.readReport("M-BOARD-Q3"), java.nio.charset.StandardCharsets.ISO_8859_1).startsWith("%PDF"));
    }

    /** An older meeting (the date filter moved back) and its final minutes. */
    @Test
    public void minutes() {
        MainActivity main = meetings();
        MeetingListFragment list = (MeetingListFragment) main.getCurrentFragment();
        // The same 30-day move as in dateRange brings M-BOARD-Q2 into the range; open() waits for
        // its row.
        click(main.getActiveToolbarView(), R.id.tvFromDateMeetingList);
        DatePickerDialog picker = (DatePickerDialog) dialog(list, DatePickerFragment.class).getDialog();
        java.util.Calendar from = java.util.Calendar.getInstance();
        from.add(java.util.Calendar.DAY_OF_MONTH, -30);
        picker.updateDate(from.get(java.util.Calendar.YEAR), from.get(java.util.Calendar.MONTH), from.get(java.util.Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SingleMeetingFragment f = open(main, "M-BOARD-Q2");
        click(f.getView(), R.id.rlMinutesSingleMeeting);
        MinutesDialog d = dialog(f, MinutesDialog.class);
        // The final minutes entry fetches that document and starts PrepareDocumentActivity.
        click(d.getView(), R.id.llFinalMinuteDialog);
        until("the minutes", () -> shadowOf(main).peekNextStartedActivity() != null);
        next(main, PrepareDocumentActivity.class);
        assertEquals("AT-MINUTES", App.getInstance().state.currentAttachment.atid);
    }

    /** The meeting's documents in their popup screen. */
    @Test
    public void meetingAttachments() {
        MainActivity main = meetings();
        open(main, "M-BOARD-Q3");
        click(main.getCurrentFragment().getView(), R.id.rlAttachmentSingleMeeting);
        // The documents box starts AttachmentDialogActivity, which lists the meeting's documents.
        AttachmentDialogActivity a = next(main, AttachmentDialogActivity.class);
        until("the agenda", () -> texts(a.getWindow().getDecorView()).contains("Agenda"));
    }

    /** A point's link opens the document it refers to, at its page. */
    @Test
    public void pointLink() {
        MainActivity main = meetings();
        SingleMeetingFragment f = open(main, "M-BOARD-Q3");
        tagged(f, "MPLINK:MP-Q3-1").performClick();
        until("the document", () -> shadowOf(main).peekNextStartedActivity() != null);
        next(main, PrepareDocumentActivity.class);
        assertEquals("AT-BUDGET", App.getInstance().state.currentAttachment.atid);
        // The point's link opens the document at page 0.
        assertEquals(0, App.getInstance().state.currentPage);
    }

    /** The meeting's place opens in a map app. */
    @Test
    public void placeOnMap() {
        MainActivity main = meetings();
        open(main, "M-BOARD-Q3");
        click(header(main), R.id.header_cell_1);
        Intent map = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The place goes into a geo: URI with 0,0 and the address as a query, its spaces written
        // as '+'.
        assertEquals("geo:0,0?q=Via+Roma+1+Milano+20121+Lombardia+Italy", map.getDataString());
    }

    /** An opened meeting with an outside video link: the link opens in the browser. */
    @Test
    public void videoConference() {
        MainActivity main = meetings();
        // M-REM-1 is the meeting with a video link, so its header shows the video box.
        open(main, "M-REM-1");
        View video = header(main).findViewById(R.id.cvVideoConference);
        assertEquals(View.VISIBLE, video.getVisibility());
        video.performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://video.example.com/remuneration", web.getDataString());
    }

    /** On a tablet the chair closes the opened meeting, then brings it back to opened. */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp")
    public void closeAndReopen() {
        MainActivity main = meetings();
        // The status controls are checked on the tablet layout given by the test's qualifiers.
        SingleMeetingFragment f = open(main, "M-REM-1");
        TextView status = f.getView().findViewById(R.id.tvStatusState);
        String opened = main.getString(R.string.label_OPENED), closed = main.getString(R.string.label_CLOSED);
        assertEquals(opened, status.getText().toString());
        // The close button asks first; the screen changes only after the server has saved the new
        // status.
        click(f.getView(), R.id.llStatusChiudi);
        confirm(f, "CONFIRMCLOSE:MEETING");
        until("the closed meeting", () -> closed.equals(status.getText().toString()));
        // The server's record is read to see that the change was sent, not only shown.
        assertEquals(40, serverMeeting("M-REM-1").get("Status").getAsInt());
        click(f.getView(), R.id.rlStatusBackToPrevious);
        confirm(f, "CONFIRMOPEN:MEETING");
        until("the reopened meeting", () -> opened.equals(status.getText().toString()));
        assertEquals(30, serverMeeting("M-REM-1").get("Status").getAsInt());
    }

    /** The chair stops and starts the collection of presences. */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp")
    public void presenceCollection() {
        MainActivity main = meetings();
        SingleMeetingFragment f = open(main, "M-REM-1");
        // The same button toggles the collection: the first tap stops it, the second starts it
        // again.
        click(f.getView(), R.id.llStatusRaccoltaPresenze);
        confirm(f, "CONFIRMCOLLECT:PRESENCE");
        until("collection stopped", () -> !serverMeeting("M-REM-1").get("PresenceCollect").getAsBoolean());
        click(f.getView(), R.id.llStatusRaccoltaPresenze);
        confirm(f, "CONFIRMCOLLECT:PRESENCE");
        until("collection started", () -> serverMeeting("M-REM-1").get("PresenceCollect").getAsBoolean()
                && f.getView().findViewById(R.id.llStatoPresenza).getVisibility() == View.VISIBLE);
    }

    /** While presences are collected, the user declares how they take part. */
    @Test
    public void declarePresence() throws Exception {
        MainActivity main = meetings();
        SingleMeetingFragment f = open(main, "M-REM-1");
        TextView presence = f.getView().findViewById(R.id.tvStatoPresenza);
        assertEquals("Presence not confirmed", presence.getText().toString());
        // first with the server down: the dialog offers the plain choices, and the failed save is shown
        int port = server.port();
        server.stop();
        click(f.getView(), R.id.llStatoPresenza);
        CollectPresenceDialog down = dialog(f, CollectPresenceDialog.class);
        // With the server down the dialog cannot fetch the presence modes and offers its plain
        // choices instead.
        until("the plain choices", () -> down.getView().findViewById(R.id.radioUncollectPresence).getVisibility() == View.VISIBLE);
        click(down.getView(), R.id.tvConfirmCollectPresenceDialog);
        // The failed save shows the app's error dialog and leaves the presence text unchanged.
        until("the error", () -> main.getSupportFragmentManager().findFragmentByTag("genericError") != null);
        assertEquals("Presence not confirmed", presence.getText().toString());
        restartServer(port);
        click(f.getView(), R.id.llStatoPresenza);
        CollectPresenceDialog d = dialog(f, CollectPresenceDialog.class);
        until("the presence modes", () -> texts(d.getView()).contains("Video conference"));
        ((android.widget.RadioButton) d.getView().findViewWithTag("2")).setChecked(true);
        click(d.getView(), R.id.tvConfirmCollectPresenceDialog);
        until("the declared presence", () -> "Presence confirmed".equals(presence.getText().toString()));
        // Entry 0 of the meeting's _Participants is read as the logged-in user's.
        JsonObject me = serverMeeting("M-REM-1").getAsJsonArray("_Participants").get(0).getAsJsonObject();
        assertEquals("2", me.get("PresenceModeId").getAsString());
    }

    /** The user votes in the open poll of a point; the server counts the vote. */
    @Test
    public void votePoll() {
        MainActivity main = meetings();
        SingleMeetingFragment f = open(main, "M-BOARD-Q3");
        tagged(f, "MPPOLL:MP-Q3-1").performClick();
        PollDialog d = dialog(f, PollDialog.class);
        until("the poll", () -> d.getView() != null && texts(d.getView()).contains("Approve the 2025 budget?"));
        RecyclerView answers = d.getView().findViewById(R.id.rvMultiplePollResponses);
        // The answers list fills after the poll's detail arrives.
        until("the answers", () -> row(answers, "Yes") != null);
        row(answers, "Yes").performClick();
        click(d.getView(), R.id.tvPollSendResponse);
        // A toast with the poll-sent text marks the server's answer.
        until("the vote sent", () -> main.getString(R.string.label_poll_sent).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // The poll's record must hold the user's id paired with the chosen answer's id.
        assertTrue(server.record("Polls", "PollID", "PL-BUDGET"), server.record("Polls", "PollID", "PL-BUDGET").contains("{\"PID\":\"P-ANNA\",\"PDID\":\"PD-YES\""));
    }

    /** The notes of a point; a new text note is written and saved to the server. */
    @Test
    public void textNote() {
        MainActivity main = meetings();
        SingleMeetingFragment f = open(main, "M-BOARD-Q3");
        tagged(f, "MPNOTE:MP-Q3-1").performClick();
        NotesDialog d = dialog(f, NotesDialog.class);
        until("the note", () -> texts(d.getView()).toString().contains("Check the capex figures with the CFO."));
        // A new text note opens TextualNoteActivity; closing it asks whether to save, answered
        // with the SAVE:CLOSE button.
        click(d.getView(), R.id.llNewTextNotesDialog);
        TextualNoteActivity note = next(main, TextualNoteActivity.class);
        View root = note.getWindow().getDecorView();
        type(root, R.id.tvTypeWriteTextNoteDialog, "Ask about the dividend");
        root.findViewWithTag("CLOSE:CLOSE").performClick();
        dialog(note, GenericDialog.class).getView().findViewWithTag("SAVE:CLOSE").performClick();
        until("the saved note", () -> server.record("Notes", "Description", "Ask about the dividend") != null);
        // The saved note must be linked to the point it was written on.
        assertTrue(server.record("Notes", "Description", "Ask about the dividend").contains("\"MPID\":\"MP-Q3-1\""));
    }

    /** An audio note is recorded on a point and kept with the meeting. */
    @Test
    public void audioNote() {
        // The microphone is allowed before the meeting opens so recording is offered.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        MainActivity main = meetings();
        SingleMeetingFragment f = open(main, "M-BOARD-Q3");
        tagged(f, "MPNOTE:MP-Q3-2").performClick();
        click(dialog(f, NotesDialog.class).getView(), R.id.llNewAudioNotesDialog);
        AudioNoteDialog d = dialog(f, AudioNoteDialog.class);
        View box = d.getDialog().getWindow().getDecorView();
        box.findViewWithTag("RECORD:NOTE").performClick();
        // Two seconds of looper time pass between starting and stopping the recording.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        box.findViewWithTag("STOPRECORD:NOTE").performClick();
        box.findViewWithTag("CLOSE:NOTE").performClick();
        dialog(f, GenericDialog.class).getView().findViewWithTag("SAVE:CLOSE").performClick();
        // The point already had one note, so two notes mean the audio note was stored.
        until("the saved audio note", () -> NoteDataSource.getNotesOfMeetingPoint("MP-Q3-2", false).size() == 2);
        // The point's note count on the agenda is refreshed to match.
        until("the note count", () -> "2".equals(((TextView) ((View) tagged(f, "MPNOTE:MP-Q3-2").getParent())
                .findViewById(R.id.tvMeetingPointsNumNotes)).getText().toString()));
        com.dornetix.cda.Models.Note note = null;
        // The note whose noteType is 1 is taken as the recorded one.
        for (com.dornetix.cda.Models.Note n : NoteDataSource.getNotesOfMeetingPoint("MP-Q3-2", false)) if (n.noteType == 1) note = n;
        // The recording's file must be stored under the note's id.
        assertTrue(LocalFileManager.noteExists(note.noteID));
    }

    /** With the microphone allowed, the meeting's speech-to-text panel starts recording. */
    private SingleMeetingFragment startRecording() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        SingleMeetingFragment f = open(meetings(), "M-BOARD-Q3");
        View panel = f.getView().findViewById(R.id.llSttLayout);
        // The speech-to-text panel shows only after the meeting has loaded.
        until("the recording panel", () -> panel.getVisibility() == View.VISIBLE);
        click(panel, R.id.ivSttStartRecording);
        return f;
    }

    /** The meeting is recorded for speech to text, and the recording is given to a point. */
    @Test
    public void recordMeeting() {
        SingleMeetingFragment f = startRecording();
        View panel = f.getView().findViewById(R.id.llSttLayout);
        // the microphone reports its periods of sound as it records
        for (int k = 0; k < 5; k++) recordService.onPeriodicNotification(null);
        // Stopping sends the recording's end; the server's record then holds "Ended".
        click(panel, R.id.ivSttStopRecording);
        until("the recording at the server", () -> server.record("Recordings", "MID", "M-BOARD-Q3") != null
                && server.record("Recordings", "MID", "M-BOARD-Q3").contains("Ended"));
        RecyclerView points = f.getView().findViewById(R.id.rvSttAssignAudio);
        // After stopping, the panel lists the points to which the recording can be given.
        until("the points", () -> row(points, "Sales report") != null);
        row(points, "Sales report").performClick();
        // The point labelled "Sales report" is MP-Q3-2, so its id must now be in the recording's
        // record.
        until("the assigned recording", () -> server.record("Recordings", "MID", "M-BOARD-Q3").contains("\"MPID\":\"MP-Q3-2\""));
    }

    /** The session ends at the server while the user reads a point's document during the recording: the viewer asks
     *  for a new login, and the recording's audio is kept. */
    @Test
    public void recordingAsksForLoginInTheViewer() throws Exception {
        SingleMeetingFragment f = startRecording();
        MainActivity main = (MainActivity) f.getActivity();
        tagged(f, "MPLINK:MP-Q3-1").performClick();
        until("the document", () -> shadowOf(main).peekNextStartedActivity() != null);
        PrepareDocumentActivity prepare = next(main, PrepareDocumentActivity.class);
        // PrepareDocumentActivity starts the viewer once the document is ready.
        until("the viewer", () -> shadowOf(prepare).peekNextStartedActivity() != null);
        DocumentActivity doc = next(prepare, DocumentActivity.class);
        // Answers still in flight are handled first, so the later expired-session answer comes
        // only from the chunk sent after the password change.
        settle();
        // Another device changes the password at the server, so the credentials the app holds stop
        // working.
        post("ChangePassword", "\"newPwd\":\"Board#2025x\"");
        // One notification gives one chunk to send, which meets the changed password.
        recordService.onPeriodicNotification(null);
        until("the session expired notice", () -> doc.getSupportFragmentManager().findFragmentByTag("token_expired") != null);
        settle();
        // The unsent chunk stays in the local audio chunk table.
        assertEquals(1, AudioChunkDataSource.getAllAudioChunk().size()); // kept to be sent again
    }

    /** What the recording made while the device was offline stays on it; when the main screen starts again online it
     *  is sent, except the recording's last chunk, which waits for the others. (With the server down instead, the app takes
     *  the failed send as an error and drops the recording: RecordService.reportError.) */
    @Test
    public void retriesUnsentAudio() {
        SingleMeetingFragment f = startRecording();
        settle();
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) App.getInstance().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be brought back later.
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // No active network: the app holds its chunks instead of sending them.
        shadowOf(cm).setActiveNetworkInfo(null);
        recordService.onPeriodicNotification(null);
        click(f.getView().findViewById(R.id.llSttLayout), R.id.ivSttStopRecording);
        // One chunk from the notification and the last one from stopping are both kept.
        until("the chunks kept", () -> AudioChunkDataSource.getAllAudioChunk().size() == 2);
        // The home button leaves the meeting before the network comes back.
        click(f.getActivity().getWindow().getDecorView(), R.id.bHome);
        shadowOf(cm).setActiveNetworkInfo(network);
        Robolectric.buildActivity(MainActivity.class).setup(); // the main screen starts again, on Home
        // After the restart only the last chunk remains, so the other one was sent.
        until("the retry", () -> AudioChunkDataSource.getAllAudioChunk().size() == 1);
        assertTrue(AudioChunkDataSource.getAllAudioChunk().get(0).isLast);
        // The server counts one received chunk for this meeting's recording.
        assertTrue(server.record("Recordings", "MID", "M-BOARD-Q3").contains("\"Chunks\":1"));
    }

    /** The meeting with all its documents is stored for offline use. */
    @Test
    public void downloadForOffline() {
        MainActivity main = meetings();
        open(main, "M-BOARD-Q3");
        menu(main, R.id.action_download_offline);
        // The local meeting is flagged for offline use once the download is done.
        until("the stored meeting", () -> MeetingDataSource.getMeetingById("M-BOARD-Q3").isMarkedForUseOffline);
        for (String atid : new String[]{"AT-AGENDA", "AT-BUDGET", "AT-CHART"})
            assertTrue(atid, com.dornetix.cda.DataSource.AttachmentDataSource.getAttachmentById(atid, false).hasBeenDownloaded());
    }

    /** All documents of the meeting are handed to another app. */
    @Test
    public void shareDocuments() {
        // Nothing is changed at the server in between.
        Intent send = shareAll(() -> { });
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // One stream per document of the meeting.
        assertEquals(3, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    /** A document withdrawn at the server while the list is open is left out; the others are still handed over. */
    @Test
    public void shareLeavesOutAWithdrawnDocument() {
        Intent send = shareAll(() -> server.administer(data -> {
            com.google.gson.JsonArray all = data.getAsJsonArray("Attachments");
            // The loop runs from the end so removing an element does not shift the ones still to
            // be checked.
            for (int n = all.size() - 1; n >= 0; n--)
                if (all.get(n).getAsJsonObject().get("ATID").getAsString().equals("AT-CHART")) all.remove(n);
        }));
        // The withdrawn document is left out and the other two are still handed over.
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    /** Opens the meeting's share list, runs meanwhile once it shows the documents, then shares them all; the share intent. */
    private Intent shareAll(Runnable meanwhile) {
        MainActivity main = meetings();
        open(main, "M-BOARD-Q3");
        menu(main, R.id.action_share_meeting);
        // The share popup hangs off the activity, so JobTest.dialog finds it.
        ShareAttachmentDialog d = dialog(main, ShareAttachmentDialog.class);
        until("the documents", () -> texts(d.getView()).contains("Agenda"));
        // Runs only after the list shows, so a change made here happens while the popup is open.
        meanwhile.run();
        click(d.getView(), R.id.tvAttachmentShareSelectAll);
        click(d.getView(), R.id.tvAttachmentShare);
        until("the share", () -> shadowOf(main).peekNextStartedActivity() != null);
        // Unlike the peek in the wait, this takes the started intent off the queue.
        return shadowOf(main).getNextStartedActivity();
    }

    /** The meeting's administrator edits it on the web portal, signed in by the app. */
    @Test
    public void editOnPortal() {
        MainActivity main = meetings();
        open(main, "M-BOARD-Q3");
        menu(main, R.id.action_edit_meeting);
        // The portal opens in WebBrowserFragment inside the main screen.
        until("the portal", () -> main.getCurrentFragment() instanceof WebBrowserFragment);
        android.webkit.WebView web = main.getCurrentFragment().getView().findViewById(R.id.wvBrowser);
        // The WebView's shadow is a SocialJobsTest.PostingWebView, read here for the URL and body
        // the app posted.
        SocialJobsTest.PostingWebView host = Shadow.extract(web);
        assertEquals(server.baseUrl() + "/ExternalAuthenticatorMediator", host.postedUrl);
        // The form body starts with the user name and ends with the meeting id.
        assertTrue(host.posted, host.posted.startsWith("userName=anna.rossi&") && host.posted.endsWith("&MID=M-BOARD-Q3"));
    }

    /** The chair locks the participants' screens with the master code; the share server relays it. */
    @Test
    public void lockScreens() {
        MainActivity main = meetings();
        open(main, "M-BOARD-Q3");
        // The wait holds until the app's isDownloading state flag is set.
        until("the share server", () -> App.getInstance().state.isDownloading);
        // The menu is rebuilt so the lock item reflects the state reached during the wait.
        main.invalidateOptionsMenu();
        menu(main, R.id.action_lock_screen);
        MasterCodeDialog d = dialog(main, MasterCodeDialog.class);
        type(d.getView(), R.id.etMasterCode, "2468");
        click(d.getView(), R.id.bMasterCodeOk);
        // The server must have relayed a message whose MessageID is 144.
        until("the lock at the share server", () -> server.shareMessages().stream().anyMatch(m -> m.contains("\"MessageID\":144")));
    }

    /** From Home the user accepts a pending invitation; the meeting's participants show the presence confirmed. */
    @Test
    public void answerInvitation() {
        MainActivity main = home();
        // Home asks for the invitations when it opens: back to Home from the meetings
        click(main.getWindow().getDecorView(), R.id.bMeetings);
        click(main.getWindow().getDecorView(), R.id.bHome);
        // The badge on the invitations action shows one pending invitation.
        until("the invitation badge", () -> "1".equals(((TextView) main.optionsMenu.findItem(R.id.action_pending_invite).getActionView()
                .findViewById(R.id.tv_invite_number)).getText().toString()));
        click(main.optionsMenu.findItem(R.id.action_pending_invite).getActionView(), R.id.ib_invite);
        PendingInvitesDialog d = dialog(main, PendingInvitesDialog.class);
        RecyclerView list = d.getView().findViewById(R.id.rvPendingInvite);
        until("the invitation", () -> texts(list).contains("Audit committee"));
        // findViewById returns the first matching view, so the first invitation's accept button is
        // tapped.
        click(list, R.id.tvAcceptPendingInvite);
        // The server's invitation record holds the accept answer.
        until("the answer", () -> server.record("Invites", "InviteId", "INV-AUDIT-ANNA").contains("\"_Answer\":\"AcceptInvite\""));
        d.dismiss();
        click(main.getWindow().getDecorView(), R.id.bMeetings);
        ((DrawerLayout) main.findViewById(R.id.activity_background)).closeDrawer(GravityCompat.START, false);
        // The accepted invitation's meeting is opened from the list.
        SingleMeetingFragment f = open(main, "M-AUDIT-1");
        click(header(main), R.id.header_cell_3);
        RecyclerView people = dialog(f, ParticipantsDialog.class).getView().findViewById(R.id.lvInvitesParticipantsDialog);
        // The user's own row now shows the confirmed presence text.
        until("the confirmed presence", () -> texts(people).containsAll(java.util.Arrays.asList("Rossi Anna", main.getString(R.string.label_presence_confirmed))));
    }

    /** Items seen in the meeting are reported read when the user leaves it. */
    @Test
    public void markRead() {
        MainActivity main = meetings();
        open(main, "M-BOARD-Q3");
        click(main.getCurrentFragment().getView(), R.id.rlAttachmentSingleMeeting);
        AttachmentDialogActivity a = next(main, AttachmentDialogActivity.class);
        until("the agenda", () -> texts(a.getWindow().getDecorView()).contains("Agenda"));
        // The documents screen is closed and back is pressed, so the user leaves the meeting.
        a.finish();
        main.onBackPressed();
        // The user's record at the server must list the agenda document as read.
        until("the read marks", () -> server.record("Users", "PID", "P-ANNA").contains("\"AT-AGENDA\""));
    }

    /** A landscape tablet viewer shows the meeting, its general documents among them, beside the document. */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void meetingPanelInViewer() {
        MainActivity main = meetings();
        SingleMeetingFragment f = open(main, "M-BOARD-Q3");
        tagged(f, "MPLINK:MP-Q3-1").performClick();
        until("the document", () -> shadowOf(main).peekNextStartedActivity() != null);
        PrepareDocumentActivity prepare = next(main, PrepareDocumentActivity.class);
        until("the viewer", () -> shadowOf(prepare).peekNextStartedActivity() != null);
        DocumentActivity doc = next(prepare, DocumentActivity.class);
        // The viewer's meeting panel must be shown with the meeting's subject and its points.
        until("the meeting panel", () -> doc.findViewById(R.id.contentViewMeeting).getVisibility() == View.VISIBLE
                && texts(doc.findViewById(R.id.contentViewMeeting)).containsAll(java.util.Arrays.asList("Board meeting Q3", "Sales report")));
        RecyclerView general = doc.findViewById(R.id.rvMeetingPointListGeneralSmallView);
        // The row labelled with the attachments text opens the meeting's general documents.
        row(general, main.getString(R.string.label_Attachments)).performClick();
        until("the general documents", () -> texts(general).contains("Agenda"));
    }

    /** The 6-hour rule: a meeting far from its start can be neither opened nor have presences collected. */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp")
    public void statusChangesOnlyNearTheStart() {
        MainActivity main = meetings();
        SingleMeetingFragment f = open(main, "M-BOARD-Q3");
        // The open button of a meeting whose start is more than 6 hours away.
        click(f.getView(), R.id.llStatusApri);
        GenericDialog d = dialog(f, GenericDialog.class);
        assertEquals("This meeting can be opened only within 6 hours of its start time.", message(d));
        d.dismiss();
        // Nothing was sent: the server's status and the shown label both stay as published.
        assertEquals(20, serverMeeting("M-BOARD-Q3").get("Status").getAsInt());
        assertEquals(main.getString(R.string.label_PUBLISHED), ((TextView) f.getView().findViewById(R.id.tvStatusState)).getText().toString());
    }

    /** Offline: a stored meeting that needs an update opens after a warning; its report is not there. */
    @Test
    public void offlineMeetingAndReport() {
        MainActivity main = meetings();
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) main.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // No active network, so the meeting is taken from the local database.
        shadowOf(cm).setActiveNetworkInfo(null);
        // The row is tapped directly rather than through open(), which waits for a detail from the
        // server.
        main.getCurrentFragment().getView().findViewWithTag("MID:M-BOARD-Q3").performClick();
        GenericDialog warning = dialog(main, GenericDialog.class);
        assertEquals(main.getString(R.string.message_no_connection_meeting_partial_available), message(warning));
        // The warning's central button goes on to the stored meeting.
        click(warning.getView(), R.id.tvCentralButtonGenericDialog);
        until("the stored meeting", () -> main.getCurrentFragment() instanceof SingleMeetingFragment);
        SingleMeetingFragment f = (SingleMeetingFragment) main.getCurrentFragment();
        assertEquals("Board meeting Q3", App.getInstance().state.currentMeeting.subject);
        // the user closes the warnings about requests that could not be sent, and asks for the report
        until("the report warning", () -> {
            // Each poll dismisses any dialog that is not the report error, and only when none was
            // shown asks for the report from the menu; it ends once the cannot-print-report
            // message shows.
            boolean shown = false;
            for (FragmentManager fm : new FragmentManager[]{main.getSupportFragmentManager(), f.getChildFragmentManager()})
                for (Fragment x : fm.getFragments())
                    if (x instanceof GenericDialog && x.getView() != null) {
                        if (message((GenericDialog) x).equals(main.getString(R.string.error_cannot_print_report))) return true;
                        ((GenericDialog) x).dismiss();
                        shown = true;
                    }
            if (!shown) menu(main, R.id.action_get_meeting_report);
            return false;
        });
    }

    /** Error path: while another user records the meeting, the server refuses (702) and the user is told. */
    @Test
    public void recordingRefusedWhileAnotherUserRecords() throws Exception {
        // Marco records the meeting from his trusted tablet
        server.administer(root -> {
            // The other user's record gets a _TrustedDevices list holding the uuid sent by the
            // request below.
            for (com.google.gson.JsonElement u : root.getAsJsonArray("Users"))
                if (u.getAsJsonObject().get("UserName").getAsString().equals("marco.bianchi"))
                    u.getAsJsonObject().add("_TrustedDevices", JsonParser.parseString("[\"TABLET-MARCO\"]"));
        });
        // A recording request sent directly as the other user for the same meeting; a true result
        // means the server now has their recording running.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server.baseUrl() + "/RecordAudio").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("{\"userName\":\"marco.bianchi\",\"pwd\":\"Meeting#2024\",\"uuid\":\"TABLET-MARCO\",\"MID\":\"M-BOARD-Q3\",\"SRID\":\"S-MARCO\","
                + "\"AudioBase64\":\"AAAA\",\"PacketId\":\"P1\"}").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        assertTrue(new String(c.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).contains("\"result\":true"));
        // This user then starts recording the same meeting, and one notification makes the app
        // send a chunk.
        MainActivity main = (MainActivity) startRecording().getActivity();
        recordService.onPeriodicNotification(null);
        // The refusal shows as a dialog with the another-user-recording message.
        until("the refusal", () -> {
            for (Fragment x : main.getSupportFragmentManager().getFragments())
                if (x instanceof GenericDialog && x.getView() != null && message((GenericDialog) x).equals(main.getString(R.string.another_user_already_recording))) return true;
            return false;
        });
    }
}
