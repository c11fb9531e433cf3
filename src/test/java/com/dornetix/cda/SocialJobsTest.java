package com.dornetix.cda;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.dornetix.cda.Activity.MainActivity;
import com.dornetix.cda.Activity.PrepareDocumentActivity;
import com.dornetix.cda.DataSource.MeetingDataSource;
import com.dornetix.cda.DataSource.NewsDataSource;
import com.dornetix.cda.Dialog.NewsDialog;
import com.dornetix.cda.Fragment.ConversationListFragment;
import com.dornetix.cda.Fragment.FaqFragment;
import com.dornetix.cda.Fragment.NewsFragment;
import com.dornetix.cda.Fragment.SingleMeetingFragment;
import com.dornetix.cda.Fragment.SurveyListFragment;
import com.dornetix.cda.Services.ArchivesService;
import com.dornetix.cda.Services.RecordService;
import com.dornetix.cda.Services.RequestService;
import com.dornetix.cda.Services.UserSurveysService;
import com.dornetix.cda3.R;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Conversations, chat and FAQ; news, communications, minutes, search, surveys. */
public class SocialJobsTest extends JobTest {
    /** The WebView as the host shows it: records the form the app posts (set for all tests in robolectric.properties). */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        String postedUrl, posted;

        @Implementation
        protected void postUrl(String url, byte[] data) {
            postedUrl = url;
            posted = new String(data, StandardCharsets.UTF_8);
        }
    }

    /** Runs the services the app started, as the system would, while waiting for the condition; the clock goes on. */
    static void serveUntil(String what, BooleanSupplier condition) {
        idleUntil(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent i;
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                String name = i.getComponent().getClassName();
                if (name.equals(RequestService.class.getName())) Robolectric.buildIntentService(RequestService.class, i).handleIntent();
                else if (name.equals(UserSurveysService.class.getName())) Robolectric.buildIntentService(UserSurveysService.class, i).handleIntent();
                else if (name.equals(ArchivesService.class.getName())) Robolectric.buildIntentService(ArchivesService.class, i).handleIntent();
            }
            return condition.getAsBoolean();
        });
    }

    /** The texts shown under the view, each followed by '|'. */
    static String texts(View v) {
        StringBuilder b = new StringBuilder();
        if (v instanceof TextView && v.isShown()) b.append(((TextView) v).getText()).append('|');
        for (int k = 0; v instanceof ViewGroup && k < ((ViewGroup) v).getChildCount(); k++) b.append(texts(((ViewGroup) v).getChildAt(k)));
        return b.toString();
    }

    static View find(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) return v;
        for (int k = 0; v instanceof ViewGroup && k < ((ViewGroup) v).getChildCount(); k++) {
            View c = find(((ViewGroup) v).getChildAt(k), text);
            if (c != null) return c;
        }
        return null;
    }

    /** Taps the view showing the text, i.e. its nearest parent that takes clicks. */
    static void tapText(View root, String text) {
        View v = find(root, text);
        if (v == null) throw new AssertionError(text + " not in " + texts(root));
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    /** Waits until the view shows the text. */
    static void shows(View root, String text) {
        serveUntil(text, () -> find(root, text) != null);
    }

    /** Lets the screen draw its frames for a second (a drawer slides open while drawn). */
    static void frames(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int k = 0; k < 60; k++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(canvas);
        }
    }

    /** Taps the item of the activity's toolbar menu. */
    static void menu(Activity activity, int id) {
        ((Toolbar) activity.findViewById(R.id.toolbarMain)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** Restarts the server stand-in on a copy of the data set changed by the edit (before the app's first request). */
    void serverWith(UnaryOperator<String> edit) throws Exception {
        server.stop();
        Path from = Paths.get("stubs/server/data"), data = Files.createTempDirectory("stubserver");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = data.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(to);
                else Files.copy(p, to);
            }
        }
        Path json = data.resolve("data.json");
        Files.write(json, edit.apply(new String(Files.readAllBytes(json), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
        server = StubServer.start(0, json);
    }

    MainActivity discussions() {
        MainActivity main = login("anna.rossi", "Board#2024");
        click(root(main), R.id.bDiscussions);
        assertTrue(main.getCurrentFragment() instanceof ConversationListFragment);
        shows(root(main), "Questions on the budget");
        return main;
    }

    /** Opens the budget discussion of the list in the right drawer and its topic; returns the drawer. */
    static View openDiscussion(MainActivity main) {
        tapText(root(main), "Questions on the budget");
        frames(main);
        View drawer = main.findViewById(R.id.conversation_drawer);
        shows(drawer, "Questions on the budget");
        tapText(drawer, "Questions on the budget");
        shows(drawer, "It includes the new warehouse, see page 2.");
        return drawer;
    }

    /** The discussions list; a discussion opens in the right drawer and its topic shows the messages from the server. */
    @Test
    public void listsDiscussionsAndOpensOne() {
        MainActivity main = discussions();
        assertTrue(texts(root(main)).contains("|Gifts from suppliers|"));
        View drawer = openDiscussion(main);
        assertTrue(main.isRightDrawerOpen());
        assertTrue(texts(drawer).contains("|Why is capex higher than last year?|"));
    }

    /** The conversations button of a meeting opens the meeting's discussions in the right drawer. */
    @Test
    public void opensMeetingDiscussions() {
        Application a = RuntimeEnvironment.getApplication(); // the system binds the meeting screen's recorder
        shadowOf(a).setComponentNameAndServiceForBindService(new ComponentName(a, RecordService.class),
                Robolectric.buildService(RecordService.class).create().get().onBind(new Intent(a, RecordService.class)));
        MainActivity main = login("anna.rossi", "Board#2024");
        serveUntil("the home sync", () -> MeetingDataSource.getMeetingById("M-BOARD-Q3") != null);
        click(root(main), R.id.bMeetings);
        shows(root(main), "Board meeting Q3");
        tapText(main.getCurrentFragment().getView(), "Board meeting Q3");
        serveUntil("the meeting", () -> main.getCurrentFragment() instanceof SingleMeetingFragment && main.findViewById(R.id.ib_conversations) != null);
        click(root(main), R.id.ib_conversations);
        frames(main);
        assertTrue(main.isRightDrawerOpen());
        View drawer = main.findViewById(R.id.conversation_drawer);
        shows(drawer, "Questions on the budget");
        assertTrue(texts(drawer).startsWith("Board meeting Q3|"));
    }

    /** A message written under the open topic shows at once and reaches the server. */
    @Test
    public void sendsChatMessage() {
        View drawer = openDiscussion(discussions());
        type(drawer, R.id.etConversationNew, "Thanks, clear now.");
        click(drawer, R.id.ibConversationNewSave);
        assertTrue(texts(drawer).contains("|Thanks, clear now.|"));
        serveUntil("the message at the server", () -> server.record("Conversations", "Id", "C-BUDGET").contains("\"Message\":\"Thanks, clear now.\""));
    }

    /** The menu of a document opens its discussions, read from the server, in the right drawer. */
    @Test
    public void opensDocumentDiscussions() {
        MainActivity main = login("anna.rossi", "Board#2024");
        click(root(main), R.id.bDocuments);
        shows(root(main), "Acme Holding S.p.A.");
        tapText(main.getCurrentFragment().getView(), "Acme Holding S.p.A.");
        shows(root(main), "Policies");
        tapText(main.getCurrentFragment().getView(), "Policies");
        shows(root(main), "Code of conduct");
        View row = find(root(main), "Code of conduct");
        while (row.findViewById(R.id.llMoreIcon) == null) row = (View) row.getParent();
        row.findViewById(R.id.llMoreIcon).performClick();
        idle();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.docMenuConversations);
        frames(main);
        View drawer = main.findViewById(R.id.conversation_drawer);
        shows(drawer, "Gifts from suppliers");
        assertTrue(texts(drawer).startsWith("Code of conduct|"));
    }

    /** The FAQ of the first company with FAQ, from the server; a question opens its answer. */
    @Test
    public void readsFaq() {
        MainActivity main = login("anna.rossi", "Board#2024");
        click(root(main), R.id.bFaq);
        assertTrue(main.getCurrentFragment() instanceof FaqFragment);
        shows(root(main), "How do I keep documents offline?");
        assertTrue(texts(root(main)).contains("|Offline use|How do I keep documents offline?|"));
        tapText(root(main), "How do I keep documents offline?");
        frames(main);
        assertTrue(texts(root(main)).contains("|How do I keep documents offline?|Open the meeting and choose Download for offline use.|"));
    }

    /** Home's news button lists the news; one opens in detail and back; "show all" opens the news screen with its detail; a pull there brings news from the server. */
    @Test
    public void readsNews() throws Exception {
        MainActivity main = login("anna.rossi", "Board#2024");
        serveUntil("the news", () -> main.findViewById(R.id.ib_news) != null && main.findViewById(R.id.ib_news).isShown() && NewsDataSource.countUnreadNews() > 0);
        click(root(main), R.id.ib_news);
        View popup = dialog(main, NewsDialog.class).getDialog().getWindow().getDecorView();
        shows(popup, "New code of conduct");
        tapText(popup, "New code of conduct");
        frames(main);
        assertTrue(texts(popup), texts(popup).startsWith("New code of conduct|") && texts(popup).contains("|The updated code of conduct is in Policies.|"));
        click(popup, R.id.ivArrowBackDialogNews);
        assertTrue(texts(popup).startsWith("News|New code of conduct|"));
        click(popup, R.id.tvNewsShowAll);
        assertTrue(main.getCurrentFragment() instanceof NewsFragment);
        shows(root(main), "Welcome to the board portal");
        tapText(main.getCurrentFragment().getView(), "Welcome to the board portal");
        assertTrue(texts(main.findViewById(R.id.flContainerDetailNews)).contains("|All board documents are now available in the app.|"));
        server.administer(data -> data.getAsJsonArray("News").add(com.google.gson.JsonParser.parseString("{\"INID\": \"NW-NEW\", "
                + "\"ShortDescr\": \"Minutes approved\", \"InfoType\": 5, \"ValidityType\": 3, \"ValidityDate\": \"-1h\", \"CreatedOn\": \"-1h\", \"ModifiedOn\": \"-1h\"}")));
        HomeJobsTest.pullDown(main.getCurrentFragment().getView().findViewById(R.id.swipe_container)); // the news screen asks the server again
        shows(root(main), "Minutes approved");
    }

    /** News marked modal shows by itself after the sync; dismissing it marks it read. */
    @Test
    public void showsUnreadModalNews() throws Exception {
        serverWith(json -> json.replace("\"News\": [", "\"News\": [{\"INID\": \"NW-MODAL\", \"CPID\": \"CP-ACME\", \"ShortDescr\": \"Board meeting moved\", "
                + "\"LongDescr\": \"It starts at 10:00.\", \"InfoType\": 1, \"ValidityType\": 1, \"ValidityDate\": \"-1d 09:00\", \"ExpirationDate\": \"+10d\", "
                + "\"CreatedOn\": \"-1d 09:00\", \"ModifiedOn\": \"-1d 09:00\", \"IsModal\": true},"));
        MainActivity main = login("anna.rossi", "Board#2024");
        serveUntil("the modal news", () -> main.getSupportFragmentManager().findFragmentByTag("news_dialog") != null);
        NewsDialog popup = dialog(main, NewsDialog.class);
        shows(popup.getDialog().getWindow().getDecorView(), "Board meeting moved");
        popup.dismiss();
        idle();
        assertEquals(0, NewsDataSource.countUnreadModalNews());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("news_dialog"));
    }

    /** The communications list, grouped by kind; one opens with its text from the server. */
    @Test
    public void readsCommunications() {
        MainActivity main = login("anna.rossi", "Board#2024");
        click(root(main), R.id.bComunications);
        shows(root(main), "Meeting: Board meeting Q3");
        assertTrue(texts(root(main)).contains("|Invitations|1|Meeting: Board meeting Q3|"));
        tapText(root(main), "Meeting: Board meeting Q3");
        serveUntil("the communication", () -> main.findViewById(R.id.communicationFragmentBackgorundViewDetail).isShown());
        assertEquals("Invitation: Board meeting Q3", ((TextView) main.findViewById(R.id.communicationFragmentDetailName)).getText().toString());
        WebView body = main.findViewById(R.id.communicationFragmentContainerMessageBody);
        assertEquals("<p>You are invited to the <b>Board meeting Q3</b>.</p>", shadowOf(body).getLastLoadDataWithBaseURL().data);
    }

    /** The minutes list; the final minutes open in the document viewer. */
    @Test
    public void opensMinutes() {
        MainActivity main = login("anna.rossi", "Board#2024");
        click(root(main), R.id.bMinutes);
        shows(root(main), "Board meeting Q2");
        tapText(root(main), "Final minutes");
        serveUntil("the viewer", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(PrepareDocumentActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("AT-MINUTES", App.getInstance().state.currentAttachment.atid);
    }

    /** The advanced search finds a document at the server; the result opens in the document viewer. */
    @Test
    public void searchesAndOpensResult() {
        MainActivity main = login("anna.rossi", "Board#2024");
        click(root(main), R.id.bAdvancedSearch);
        type(root(main), R.id.etSearchText, "policy");
        click(root(main), R.id.llStartSearch);
        shows(root(main), "Code of conduct.pdf");
        assertTrue(texts(root(main)).contains("|DOCUMENTS|1|Code of conduct.pdf|"));
        tapText(root(main), "Code of conduct.pdf");
        serveUntil("the viewer", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals("AT-POLICY", shadowOf(main).getNextStartedActivity().getStringExtra("ATTACHMENTID"));
    }

    /** The toolbar's search box of the documents screen filters the list as the user types. */
    @Test
    public void quickSearchFilters() {
        MainActivity main = login("anna.rossi", "Board#2024");
        click(root(main), R.id.bDocuments);
        shows(root(main), "Nord Energia S.r.l.");
        menu(main, R.id.action_search);
        MaterialSearchView box = main.findViewById(R.id.toolbarSearchView);
        assertTrue(box.isSearchOpen() && box.isShown());
        ((TextView) box.getChildAt(0)).setText("Nord");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        frames(main);
        String shown = texts(main.getCurrentFragment().getView());
        assertTrue(shown, shown.contains("|Nord Energia S.r.l.|") && !shown.contains("Acme Holding S.p.A."));
    }

    /** The count of surveys to complete after login; the survey list; a survey opens in the viewer, which the server answers
     *  (the password holds characters that a form reserves); opened again, one reload follows each change of screens. */
    @Test
    public void fillsSurvey() throws Exception {
        post("ChangePassword", "\"newPwd\":\"Board&2024+\"");
        MainActivity main = login("anna.rossi", "Board&2024+");
        View survey = main.findViewById(R.id.bSurvey);
        serveUntil("the survey count", () -> "1".equals(((TextView) survey.findViewById(R.id.tvCounterButtonMenu)).getText().toString()));
        click(root(main), R.id.bSurvey);
        shows(root(main), "Board evaluation");
        assertTrue(texts(root(main)).contains("|To complete|1|Board evaluation|Acme Holding S.p.A.|"));
        tapText(root(main), "Board evaluation");
        WebView web = main.findViewById(R.id.wvBrowser);
        PostingWebView host = Shadow.extract(web);
        assertEquals(server.baseUrl() + "/SurveyMobileViewer", host.postedUrl);
        assertTrue(host.posted, host.posted.startsWith("userName=anna.rossi&") && host.posted.endsWith("&SURHISTID=SV-ANNA"));
        HttpURLConnection c = (HttpURLConnection) new URL(host.postedUrl).openConnection(); // the viewer loads the page
        c.setDoOutput(true);
        c.getOutputStream().write(host.posted.getBytes(StandardCharsets.UTF_8));
        assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("How effective was the board this year?"));
        host.getWebViewClient().shouldInterceptRequest(web, server.baseUrl() + "/SurveyActivation"); // the page starts the survey
        idle();
        assertTrue(main.getCurrentFragment() instanceof SurveyListFragment);
        tapText(root(main), "Board evaluation");
        main.getSupportFragmentManager().popBackStack();
        idle();
        assertEquals(4, ShadowLog.getLogsForTag("SurveyListFragment").stream().filter(l -> l.msg.equals("onBackStackChanged")).count());
    }

    /** The checks the chat and the search make: an empty message or search text is refused with a note and nothing is sent. */
    @Test
    public void refusesEmptyMessageAndSearch() {
        MainActivity main = discussions();
        View drawer = openDiscussion(main);
        click(drawer, R.id.ibConversationNewSave);
        assertEquals("Enter a message", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ((RecyclerView) drawer.findViewById(R.id.rvMessagesContainer)).getAdapter().getItemCount());
        click(root(main), R.id.bAdvancedSearch);
        click(root(main), R.id.llStartSearch);
        assertEquals("Enter a text to search", ShadowToast.getTextOfLatestToast());
        assertTrue(texts(root(main)).contains("|Enter a text and start the search|"));
    }

    /** The version gates of the drawer: a 3.5.0 server offers communications but no discussions, minutes or FAQ. */
    @Test
    public void olderServerHidesNewerSections() throws Exception {
        serverWith(json -> json.replace("\"CDA_API_VERSION\": \"5.0.0\"", "\"CDA_API_VERSION\": \"3.5.0\""));
        MainActivity main = login("anna.rossi", "Board#2024");
        assertTrue(main.findViewById(R.id.bComunications).getVisibility() == View.VISIBLE);
        for (int id : new int[] {R.id.bDiscussions, R.id.bMinutes, R.id.bFaq})
            assertEquals(View.GONE, main.findViewById(id).getVisibility());
    }
}
