package com.dornetix.cda;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dornetix.cda.Activity.MainActivity;
import com.dornetix.cda.Activity.PrepareDocumentActivity;
import com.dornetix.cda.Activity.ProfileActivity;
import com.dornetix.cda.DataSource.AttachmentDataSource;
import com.dornetix.cda.DataSource.DocStatDataSource;
import com.dornetix.cda.DataSource.NewsDataSource;
import com.dornetix.cda.Dialog.LocalSearchDialog;
import com.dornetix.cda.Dialog.TokenExpiredDialog;
import com.dornetix.cda.Fragment.MeetingListFragment;
import com.dornetix.cda.Fragment.SingleMeetingFragment;
import com.dornetix.cda.Models.Company;
import com.dornetix.cda.Services.RequestService;
import com.dornetix.cda.Services.UpdateUserStatsService;
import com.dornetix.cda.Services.UpdateUserStatusService;
import com.dornetix.cda.Services.UserSurveysService;
import com.dornetix.cda.Utils.ServiceManager;
import com.dornetix.cda3.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeJobsTest extends JobTest {

    /**
     * Runs the app's requests and uploads (and handles their answers) until the condition holds. The app's delayed
     * updates (badges, refreshes) run as time passes. A whole sync can take a while on a busy machine.
     */
    private static void sync(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            deliverServices(RequestService.class, UpdateUserStatsService.class, UserSurveysService.class);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The texts the view and its visible children show, each followed by '|'. */
    private static String texts(View v) {
        StringBuilder b = new StringBuilder();
        if (v == null || v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    private static String text(View root, int id) {
        TextView v = root.findViewById(id);
        return v == null ? "" : v.getText().toString();
    }

    private static void assertShows(String shown, String part) {
        assertTrue("'" + part + "' not in: " + shown, shown.contains(part));
    }

    /** Clicks the row of the list that shows the text. */
    private static void click(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).contains(text)) {
                list.getChildAt(i).performClick();
                idle();
                return;
            }
        throw new AssertionError("no row '" + text + "' in: " + texts(list));
    }

    /** Opens a Home tab of the phone's bottom bar; returns the texts of its list. */
    private static String tab(MainActivity main, int item) {
        ((BottomNavigationView) main.findViewById(R.id.homeBottomNavBar)).setSelectedItemId(item);
        idle();
        return texts(main.findViewById(R.id.rvWidget));
    }

    private static boolean synced(MainActivity main) {
        return text(main.getWindow().getDecorView(), R.id.tvHomeLastSync).matches("Last sync: .*\\d.*");
    }

    /** Logs in and lets Home finish its refresh with the server. */
    private MainActivity home() {
        MainActivity main = login("anna.rossi", "Board#2024");
        sync("the home refresh", () -> synced(main));
        return main;
    }

    /** Leaves Home for the documents and opens it again from the drawer, as the user does. */
    private static void reopenHome(MainActivity main) {
        main.findViewById(R.id.bDocuments).performClick();
        idle();
        main.findViewById(R.id.bHome).performClick();
        sync("Home again", () -> main.findViewById(R.id.tvHomeLastSync) != null);
    }

    /** Opening Home fetches the deleted objects, then syncs everything; the last sync time is shown. */
    @Test
    public void homeRefreshesItsDataWhenItOpens() {
        MainActivity main = login("anna.rossi", "Board#2024");
        sync("Home", () -> main.findViewById(R.id.tvHomeLastSync) != null);
        assertEquals("Last sync: Not available", text(main.getWindow().getDecorView(), R.id.tvHomeLastSync));
        sync("the home refresh", () -> synced(main));
        assertShows(tab(main, R.id.homeWidget1), "Board meeting Q2|");
    }

    /** On a phone: the dashboard buttons, the drawer and the Home tabs with what the server holds. */
    @Test
    public void homeDashboardShowsTheTabs() {
        MainActivity main = home();
        assertEquals("Welcome Anna Rossi", text(main.getWindow().getDecorView(), R.id.toolbarTitle).trim());
        assertEquals("Meetings|Search|Documents|Favorites|", texts(main.findViewById(R.id.toolbarDashboard)));
        assertShows(texts(main.findViewById(R.id.navigation_drawer)), "|Home|Meetings|Documents|Web portal|Advanced search|");
        // no meeting left today: the next meetings list shows its empty picture
        assertEquals(View.VISIBLE, main.findViewById(R.id.ivNoMeetings).getVisibility());
        assertNotNull(((android.widget.ImageView) main.findViewById(R.id.bHome).findViewById(R.id.ivIconButtonMenu)).getDrawable());
        assertShows(tab(main, R.id.homeWidget1), "Board meeting Q2|Acme Holding S.p.A. - Board of Directors|");
        assertShows(tab(main, R.id.homeWidget2), "Audit committee|");
        assertShows(tab(main, R.id.homeWidget3), "Code of conduct|Acme Holding S.p.A.|");
    }

    /** On a tablet: the widget cards and the next meeting box in the toolbar. */
    @Test
    @Config(qualifiers = "sw600dp")
    public void homeDashboardShowsWidgetsOnTablets() {
        MainActivity main = home();
        View widgets = main.findViewById(R.id.homeFragmentContainderWidgets);
        sync("the widgets", () -> texts(widgets).contains("Audit committee"));
        assertShows(texts(widgets), "Past meetings|");
        assertShows(texts(widgets), "Board meeting Q2|");
        assertShows(texts(widgets), "Preview meetings|Audit committee|");
        assertShows(texts(widgets), "Latest documents|");
        assertEquals(View.GONE, main.findViewById(R.id.homeBottomNavBar).getVisibility());
        assertShows(texts(main.findViewById(R.id.toolbarMainContainerNextMeeting)), "Next meeting|Board meeting Q3|");
    }

    /** Pulling Home down syncs again: a document withdrawn meanwhile on the web portal leaves the latest documents. */
    @Test
    public void pullToRefreshSyncsAgain() throws Exception {
        MainActivity main = home();
        assertShows(tab(main, R.id.homeWidget3), "Code of conduct|");
        post("DeleteAttachment", "\"ATID\":\"AT-POLICY\"");
        pullDown(main.findViewById(R.id.swipe_container));
        sync("the refresh", () -> !((SwipeRefreshLayout) main.findViewById(R.id.swipe_container)).isRefreshing() && !tab(main, R.id.homeWidget3).contains("Code of conduct"));
    }

    /**
     * The user's pull-down gesture. SwipeRefreshLayout tells its listener at the end of its spinner animation, which
     * needs the screen drawn: Robolectric does not draw, so once the gesture has set the spinner refreshing, the test
     * passes on that notification.
     */
    static void pullDown(SwipeRefreshLayout swipe) throws Exception {
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int y = 80; y <= 900; y += 30)
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, 900, 0));
        assertTrue(swipe.isRefreshing());
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** What the user did while the server was down (a favourite marked, an image viewed) is uploaded when Home opens again. */
    @Test
    public void uploadsEverythingPending() throws Exception {
        MainActivity main = home();
        post("SetMeetingStatus", "\"meetingID\":\"M-BOARD-Q3\",\"statusCode\":30"); // the chair opens the meeting: its documents are valid
        PrepareDocumentActivity prepare = Robolectric.buildActivity(PrepareDocumentActivity.class,
                new Intent(main, PrepareDocumentActivity.class).putExtra("ATTACHMENTID", "AT-CHART")).setup().get();
        sync("the image viewer", () -> shadowOf(prepare).peekNextStartedActivity() != null);
        org.robolectric.android.controller.ActivityController<com.dornetix.cda.Activity.ImageViewActivity> image =
                Robolectric.buildActivity(com.dornetix.cda.Activity.ImageViewActivity.class, shadowOf(prepare).getNextStartedActivity()).setup();
        settle();
        int port = server.port();
        server.stop();
        image.get().onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_document_dialog));
        click(image.get().findViewById(R.id.imageViewInfoContainer), R.id.ivDocumentInfoFavourite);
        image.pause().stop().destroy();
        settle();
        assertTrue(!AttachmentDataSource.getStarChangedAttachments().isEmpty() && !DocStatDataSource.getAllDocStat().isEmpty());
        restartServer(port);
        reopenHome(main);
        sync("the uploads", () -> DocStatDataSource.getAllDocStat().isEmpty() && AttachmentDataSource.getStarChangedAttachments().isEmpty());
        assertNotNull(server.record("Statistics", "ATID", "AT-CHART"));
        assertShows(server.record("Users", "UserName", "anna.rossi"), "AT-CHART");
    }

    /** A document opens from the latest documents, a past meeting from its tab. */
    @Test
    public void opensItemsFromHome() {
        MainActivity main = home();
        tab(main, R.id.homeWidget3);
        click(main.findViewById(R.id.rvWidget), "Code of conduct");
        sync("the document", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(PrepareDocumentActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        tab(main, R.id.homeWidget1);
        click(main.findViewById(R.id.rvWidget), "Board meeting Q2");
        sync("the past meeting", () -> main.getCurrentFragment() instanceof SingleMeetingFragment);
        assertEquals("Board meeting Q2", text(main.getWindow().getDecorView(), R.id.toolbarTitle));
    }

    /** On a tablet: the next meeting box opens that meeting; a widget's title opens its whole list. */
    @Test
    @Config(qualifiers = "sw600dp")
    public void opensItemsFromTheTabletHome() {
        MainActivity main = home();
        main.findViewById(R.id.toolbarMainContainerNextMeeting).performClick();
        sync("the next meeting", () -> main.getCurrentFragment() instanceof SingleMeetingFragment);
        assertEquals("Board meeting Q3", text(main.getWindow().getDecorView(), R.id.toolbarTitle));
        main.findViewById(R.id.bHome).performClick();
        // a widget's view id is its type's code: 101 for the preview meetings
        sync("Home", () -> main.findViewById(101) != null);
        main.findViewById(101).findViewById(R.id.widgetViewHeader).performClick();
        sync("the preview meetings", () -> main.getCurrentFragment() instanceof MeetingListFragment);
        assertEquals("Meetings", text(main.getWindow().getDecorView(), R.id.toolbarTitle));
    }

    /** Choosing a company in the drawer shows that company's next meeting; "All" shows every company's. */
    @Test
    @Config(qualifiers = "sw600dp")
    public void filtersHomeByCompany() {
        MainActivity main = home();
        // The refreshes the sync started are over, as when the user picks a company after a look at Home (a later one
        // would write the next meeting of all companies over the company's).
        sync("Home's refreshes", () -> Thread.getAllStackTraces().values().stream().map(java.util.Arrays::toString).noneMatch(stack -> stack.contains("HomeFragment$")));
        Spinner companies = main.findViewById(R.id.sCompanies);
        assertEquals("All", ((Company) companies.getItemAtPosition(0)).companyName);
        for (int i = 0; i < companies.getCount(); i++)
            if (((Company) companies.getItemAtPosition(i)).companyName.startsWith("Nord"))
                companies.setSelection(i);
        sync("the company's next meeting", () -> "Shareholders meeting".equals(text(main.getWindow().getDecorView(), R.id.toolbarNameNextMeeting)));
        companies.setSelection(0);
        sync("all companies", () -> !"Shareholders meeting".equals(text(main.getWindow().getDecorView(), R.id.toolbarNameNextMeeting)));
        assertNull(App.getInstance().state.currentCompany);
    }

    /** The drawer's search looks through the stored meetings and documents. */
    @Test
    public void searchesOffline() {
        MainActivity main = home();
        EditText search = main.findViewById(R.id.etSearchOffline);
        search.setText("Budget");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        View results = dialog(main, LocalSearchDialog.class).getDialog().getWindow().getDecorView();
        sync("the results", () -> texts(results).contains("Budget 2025.pdf"));
        assertShows(texts(results), "MEETING DOCUMENTS|");
        search.setText("Board meeting");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        View meetings = dialog(main, LocalSearchDialog.class).getDialog().getWindow().getDecorView();
        sync("the meetings", () -> texts(meetings).contains("Board meeting Q3"));
    }

    /** The badges count unread news, documents to sign, pending invitations and surveys to fill in. */
    @Test
    public void showsBadges() {
        MainActivity main = home();
        reopenHome(main);
        // anna has unread news, a document to sign (Budget 2025), an invitation (audit committee) and a survey to fill in
        sync("the badges", () -> badge(main, R.id.action_news).equals(NewsDataSource.countUnreadNews() + "|")
                && badge(main, R.id.action_signature_document).equals("1|") && badge(main, R.id.action_pending_invite).equals("1|"));
        assertTrue(NewsDataSource.countUnreadNews() > 0);
        assertShows(texts(main.findViewById(R.id.bSurvey)), "1|Surveys|");
    }

    private static String badge(MainActivity main, int item) {
        return texts(main.optionsMenu.findItem(item).getActionView());
    }

    /** While the main screen is in front the app reports the user online; leaving it stops the reports. */
    @Test
    public void reportsOnlinePresence() {
        MainActivity main = home();
        ServiceController<UpdateUserStatusService> status = heartbeat();
        sync("the heartbeat", () -> server.seen("P-ANNA") != null);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        assertTrue(!ServiceManager.getInstance().runningServices.containsKey(ServiceManager.ServiceType.UPDATE_USER_STATUS_SERVICE));
        Intent stopped;
        do stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        while (!stopped.getComponent().getClassName().equals(UpdateUserStatusService.class.getName()));
        status.destroy();
    }

    /** Starts the heartbeat service the main screen asked for when it came to the front, as the system would. */
    private static ServiceController<UpdateUserStatusService> heartbeat() {
        Intent intent = ServiceManager.getInstance().runningServices.get(ServiceManager.ServiceType.UPDATE_USER_STATUS_SERVICE);
        assertNotNull(intent);
        return Robolectric.buildService(UpdateUserStatusService.class, intent).create().startCommand(0, 1);
    }

    /** Objects deleted on the server are removed from the device when Home opens; the others stay. */
    @Test
    public void removesDeletedObjects() throws Exception {
        MainActivity main = home();
        assertNotNull(AttachmentDataSource.getAttachmentById("AT-POLICY", false));
        post("DeleteAttachment", "\"ATID\":\"AT-POLICY\"");
        reopenHome(main);
        sync("the deletion", () -> AttachmentDataSource.getAttachmentById("AT-POLICY", false) == null && synced(main));
        assertNotNull(AttachmentDataSource.getAttachmentById("AT-REMARKS", false));
    }

    /** The profile loads the time zones and cultures the first time it opens. */
    @Test
    public void loadsReferenceTables() {
        MainActivity main = home();
        assertEquals(0, com.dornetix.cda.DataSource.TimeZoneDataSource.getTimeZones().size());
        main.findViewById(R.id.profileBox).performClick();
        ProfileActivity profile = next(main, ProfileActivity.class);
        sync("the profile", () -> profile.findViewById(R.id.sTimeZoneProfile) != null);
        Spinner zones = profile.findViewById(R.id.sTimeZoneProfile), cultures = profile.findViewById(R.id.sDateFormatProfile);
        sync("the reference tables", () -> zones.getCount() > 0 && cultures.getCount() > 0);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < zones.getCount(); i++) shown.append(((com.dornetix.cda.Models.TimeZone) zones.getItemAtPosition(i)).DisplayName).append('|');
        assertShows(shown.toString(), "(UTC) Coordinated Universal Time|");
    }

    /** The heartbeat meets a password changed on another device: the app tells the user the session expired. */
    @Test
    public void heartbeatWithStaleCredentialsEndsTheSession() throws Exception {
        MainActivity main = home();
        post("ChangePassword", "\"newPwd\":\"Board#2025x\"");
        ServiceController<UpdateUserStatusService> status = heartbeat();
        sync("the session expired notice", () -> main.getSupportFragmentManager().findFragmentByTag("token_expired") instanceof TokenExpiredDialog);
        status.destroy();
    }

    /** Logged in offline, Home shows what the device stored without asking the server; pulling down is refused. */
    @Test
    public void offlineHomeShowsStoredDataAndRefusesToRefresh() throws Exception {
        MainActivity main = home();
        com.dornetix.cda.Activity.LoginActivity login = next(logout(main), com.dornetix.cda.Activity.LoginActivity.class);
        shadowOf((android.net.ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        View root = login.getWindow().getDecorView();
        type(root, R.id.etUsername, "anna.rossi");
        type(root, R.id.etPassword, "Board#2024");
        click(root, R.id.bOffline);
        MainActivity offline = next(login, MainActivity.class);
        idleUntil("Home", () -> offline.findViewById(R.id.homeBottomNavBar) != null);
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            assertTrue(started.toString(), !started.getComponent().getClassName().equals(RequestService.class.getName()));
        assertShows(tab(offline, R.id.homeWidget1), "Board meeting Q2|");
        pullDown(offline.findViewById(R.id.swipe_container));
        assertEquals("Refresh is available only online", ShadowToast.getTextOfLatestToast());
        assertTrue(!((SwipeRefreshLayout) offline.findViewById(R.id.swipe_container)).isRefreshing());
    }

    /** An empty search only tells the user so. */
    @Test
    public void emptySearchIsRefused() {
        MainActivity main = home();
        EditText search = main.findViewById(R.id.etSearchOffline);
        search.setText("  ");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        assertEquals("Ricerca vuota", ShadowToast.getTextOfLatestToast());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("ricercaOffline"));
    }
}
