package com.dornetix.cda;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.preference.PreferenceManager;
import android.widget.Spinner;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.dornetix.cda.Activity.MainActivity;
import com.dornetix.cda.Activity.ProfileActivity;
import com.dornetix.cda.Activity.SettingsActivity;
import com.dornetix.cda.Dialog.HelperDialog;
import com.dornetix.cda.DataSource.NewsDataSource;
import com.dornetix.cda.Dialog.NewsDialog;
import com.dornetix.cda.Fragment.ConversationListFragment;
import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda.Fragment.NewsFragment;
import com.dornetix.cda.Fragment.SurveyListFragment;
import com.dornetix.cda.Services.RequestService;
import com.dornetix.cda.Services.UserSurveysService;
import com.dornetix.cda3.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SocialJobsTest extends JobTest {
    /** Runs the request services the app started, as the system would, while waiting for the condition; the clock goes on. */
    static void serveUntil(String what, BooleanSupplier condition) {
        idleUntil(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent i;
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                String name = i.getComponent().getClassName();
                if (name.equals(RequestService.class.getName())) Robolectric.buildIntentService(RequestService.class, i).handleIntent();
                else if (name.equals(UserSurveysService.class.getName())) Robolectric.buildIntentService(UserSurveysService.class, i).handleIntent();
            }
            return condition.getAsBoolean();
        });
    }

    /** The texts shown under the view, joined by '|'. */
    static String texts(View v) {
        StringBuilder b = new StringBuilder();
        if (v instanceof TextView && v.isShown()) b.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup)
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) b.append(texts(((ViewGroup) v).getChildAt(k)));
        return b.toString();
    }

    /** Taps the first clickable view of the list's item. */
    static void tapItem(RecyclerView list, int position) {
        clickable(list.findViewHolderForAdapterPosition(position).itemView).performClick();
        idle();
    }

    static View clickable(View v) {
        if (v.hasOnClickListeners()) return v;
        for (int k = 0; v instanceof ViewGroup && k < ((ViewGroup) v).getChildCount(); k++) {
            View c = clickable(((ViewGroup) v).getChildAt(k));
            if (c != null) return c;
        }
        return null;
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

    static RecyclerView filled(View root, int id) {
        RecyclerView list = root.findViewById(id);
        serveUntil("a list", () -> list.isShown() && list.getAdapter() != null && list.getAdapter().getItemCount() > 0
                && list.findViewHolderForAdapterPosition(0) != null);
        return list;
    }

    MainActivity discussions() {
        MainActivity main = login("anna.rossi", "Board#2024");
        click(main.getWindow().getDecorView(), R.id.bDiscussions);
        assertTrue(main.getCurrentFragment() instanceof ConversationListFragment);
        return main;
    }

    /** Opens the first discussion of the list in the right drawer and its topic; returns the drawer. */
    View openDiscussion(MainActivity main) {
        RecyclerView list = filled(main.getWindow().getDecorView(), R.id.rvConversationList);
        tapItem(list, 0);
        frames(main);
        View drawer = main.findViewById(R.id.conversation_drawer);
        tapItem(filled(drawer, R.id.rvTopicContainer), 0);
        serveUntil("the messages", () -> texts(drawer).contains("It includes the new warehouse, see page 2."));
        return drawer;
    }

    /** H1, H2: the discussions list; a discussion opens in the right drawer, its topic shows the messages. */
    @Test
    public void listsDiscussionsAndOpensOne() {
        MainActivity main = discussions();
        RecyclerView list = filled(main.getWindow().getDecorView(), R.id.rvConversationList);
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(texts(list), texts(list).contains("Questions on the budget|"));
        View drawer = openDiscussion(main);
        assertTrue(main.isRightDrawerOpen());
        assertTrue(texts(drawer).contains("Why is capex higher than last year?"));
    }

    /** H4: a message typed under the open topic shows at once and reaches the server. */
    @Test
    public void sendsChatMessage() {
        MainActivity main = discussions();
        View drawer = openDiscussion(main);
        type(drawer, R.id.etConversationNew, "Thanks, clear now.");
        click(drawer, R.id.ibConversationNewSave);
        assertTrue(texts(drawer).contains("Thanks, clear now."));
        serveUntil("the message at the server", () -> server.record("Conversations", "Id", "C-BUDGET").contains("Thanks, clear now."));
    }

    /** H6: the FAQ of the first company with FAQ; a question opens its answer. */
    @Test
    public void readsFaq() {
        MainActivity main = login("anna.rossi", "Board#2024");
        click(main.getWindow().getDecorView(), R.id.bFaq);
        RecyclerView list = filled(main.getWindow().getDecorView(), R.id.rvFaq);
        System.out.println("FAQ " + texts(list));
        assertTrue(texts(list), texts(list).contains("Offline use|How do I keep documents offline?|"));
        click(list, R.id.tvQaQuestion);
        frames(main);
        assertTrue(texts(list), texts(list).contains("Open the meeting and choose Download for offline use."));
    }

    /** I1: the news button of Home lists the news; one opens in detail and back; "show all" opens the news screen. */
    @Test
    public void readsNews() {
        MainActivity main = login("anna.rossi", "Board#2024");
        serveUntil("the news button", () -> main.findViewById(R.id.ib_news) != null && main.findViewById(R.id.ib_news).isShown()
                && NewsDataSource.countUnreadNews() > 0);
        click(main.getWindow().getDecorView(), R.id.ib_news);
        View popup = dialog(main, NewsDialog.class).getDialog().getWindow().getDecorView();
        RecyclerView list = filled(popup, R.id.rvNewsContainer);
        System.out.println("NEWS " + texts(popup));
        assertTrue(texts(popup), texts(popup).contains("New code of conduct|"));
        tapItem(list, 0);
        frames(main);
        System.out.println("NEWS2 " + texts(popup));
        click(popup, R.id.ivArrowBackDialogNews);
        System.out.println("NEWS3 " + texts(popup));
        click(popup, R.id.tvNewsShowAll);
        idleUntil("the news screen", () -> main.getCurrentFragment() instanceof NewsFragment);
        RecyclerView all = filled(main.getWindow().getDecorView(), R.id.rvNewsContainer);
        tapItem(all, 0);
        System.out.println("NEWS4 " + texts(main.getCurrentFragment().getView()));
    }

    /** J1, J2: the communications list; one opens with its text. */
    @Test
    public void readsCommunications() {
        MainActivity main = login("anna.rossi", "Board#2024");
        click(main.getWindow().getDecorView(), R.id.bComunications);
        RecyclerView list = filled(main.getWindow().getDecorView(), R.id.rvSurveyListToComplete);
        System.out.println("COMM " + texts(list));
        tapItem(list, 1);
        serveUntil("detail", () -> main.findViewById(R.id.communicationFragmentBackgorundViewDetail).isShown());
        System.out.println("COMM2 " + texts(main.getCurrentFragment().getView()));
    }

    /** K1: the minutes list; the final minutes open in the document viewer. */
    @Test
    public void searchesMinutes() {
        MainActivity main = login("anna.rossi", "Board#2024");
        click(main.getWindow().getDecorView(), R.id.bMinutes);
        RecyclerView list = filled(main.getWindow().getDecorView(), R.id.rvMinutes);
        System.out.println("MIN " + texts(list));
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvMeetingMinutesFinal).performClick();
        serveUntil("the viewer", () -> shadowOf(main).peekNextStartedActivity() != null);
        System.out.println("MIN2 " + shadowOf(main).peekNextStartedActivity());
    }

    /** L1: the advanced search. */
    @Test
    public void searches() {
        MainActivity main = login("anna.rossi", "Board#2024");
        click(main.getWindow().getDecorView(), R.id.bAdvancedSearch);
        type(main.getWindow().getDecorView(), R.id.etSearchText, "policy");
        click(main.getWindow().getDecorView(), R.id.llStartSearch);
        RecyclerView list = filled(main.getWindow().getDecorView(), R.id.rvSearchResult);
        System.out.println("SEARCH " + texts(list));
        View c = clickable(list.findViewHolderForAdapterPosition(0).itemView);
        System.out.println("SEARCHTAG " + c + " " + c.getTag());
        tapItem(list, 0);
        serveUntil("the viewer", () -> shadowOf(main).peekNextStartedActivity() != null);
        System.out.println("SEARCH2 " + shadowOf(main).peekNextStartedActivity() + " " + shadowOf(main).peekNextStartedActivity().getExtras());
    }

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

    /** M3, M1, M2: the pending-survey count after login; the survey list; a survey opens in the viewer, which the server answers. */
    @Test
    public void surveys() throws Exception {
        MainActivity main = login("anna.rossi", "Board#2024");
        View survey = main.findViewById(R.id.bSurvey);
        serveUntil("the survey count", () -> "1".equals(((TextView) survey.findViewById(R.id.tvCounterButtonMenu)).getText().toString()));
        click(main.getWindow().getDecorView(), R.id.bSurvey);
        RecyclerView list = filled(main.getWindow().getDecorView(), R.id.rvSurveyListToComplete);
        assertTrue(texts(list), texts(list).startsWith("To complete|1|Board evaluation|Acme Holding S.p.A.|"));
        tapItem(list, 0);
        WebView web = main.findViewById(R.id.wvBrowser);
        PostingWebView host = Shadow.extract(web);
        assertEquals(server.baseUrl() + "/SurveyMobileViewer", host.postedUrl);
        assertTrue(host.posted, host.posted.startsWith("userName=anna.rossi&") && host.posted.endsWith("&SURHISTID=SV-ANNA"));
        HttpURLConnection c = (HttpURLConnection) new URL(host.postedUrl).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(host.posted.getBytes(StandardCharsets.UTF_8));
        String page = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(page, page.contains("How effective was the board this year?"));
        // the viewer's page starts the survey: the app leaves the viewer
        host.getWebViewClient().shouldInterceptRequest(web, server.baseUrl() + "/SurveyActivation");
        idle();
        assertTrue(main.getCurrentFragment() instanceof SurveyListFragment);
    }

    /** N1: the profile opens from the drawer; an added e-mail address is saved at the server. */
    @Test
    public void editsProfile() {
        MainActivity main = login("anna.rossi", "Board#2024");
        click(main.getWindow().getDecorView(), R.id.profileBox);
        ProfileActivity profile = next(main, ProfileActivity.class);
        serveUntil("the profile", () -> profile.findViewById(R.id.tvUsernameProfile) != null);
        Spinner zones = profile.findViewById(R.id.sTimeZoneProfile);
        serveUntil("the time zones", () -> zones.getAdapter() != null && zones.getAdapter().getCount() > 0);
        System.out.println("PROF " + texts(profile.getWindow().getDecorView()));
        menu(profile, R.id.action_modify);
        click(profile.getWindow().getDecorView(), R.id.tvAddSecondaryEmailProfile);
        frames(profile);
        type(profile.findViewById(R.id.llListSecondaryEmailProfile), R.id.etItemEditSecondaryInfoProfile, "anna@rossi.example");
        shadowOf(profile).setCurrentFocus(profile.getWindow().getDecorView().findFocus()); // the field the app focused
        menu(profile, R.id.action_save);
        serveUntil("the saved profile", () -> server.record("Users", "UserName", "anna.rossi").contains("\"OtherEmails\":[\"anna@rossi.example\"]"));
        serveUntil("the profile shown", () -> texts(profile.getWindow().getDecorView()).contains("|anna@rossi.example|"));
        System.out.println("PROF2 " + texts(profile.getWindow().getDecorView()));
    }

    ProfileActivity profile() {
        MainActivity main = login("anna.rossi", "Board#2024");
        click(main.getWindow().getDecorView(), R.id.profileBox);
        ProfileActivity profile = next(main, ProfileActivity.class);
        serveUntil("the profile", () -> profile.findViewById(R.id.tvUsernameProfile) != null);
        Spinner zones = profile.findViewById(R.id.sTimeZoneProfile);
        serveUntil("the time zones", () -> zones.getAdapter() != null && zones.getAdapter().getCount() > 0);
        return profile;
    }

    /** N2: a new photo from the camera, cropped, is saved at the server. */
    @Test
    public void changesProfilePhoto() {
        ProfileActivity profile = profile();
        menu(profile, R.id.action_modify);
        click(profile.getWindow().getDecorView(), R.id.avatarProfile);
        frames(profile);
        click(profile.getWindow().getDecorView(), R.id.ivChangePictureProfile);
        System.out.println("PHOTO " + shadowOf(profile).getLastRequestedPermission());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        profile.onRequestPermissionsResult(9, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent chooser = shadowOf(profile).getNextStartedActivityForResult().intent;
        System.out.println("PHOTO2 " + chooser + " " + chooser.getExtras());
        Bitmap shot = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.RED);
        shadowOf(profile).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("data", shot));
        Intent crop = shadowOf(profile).getNextStartedActivityForResult().intent;
        System.out.println("PHOTO3 " + crop + " " + crop.getExtras());
        shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", shot));
        frames(profile);
        menu(profile, R.id.action_save);
        serveUntil("the saved photo", () -> server.record("Users", "UserName", "anna.rossi").contains("picture-P-ANNA"));
    }

    /** Taps the preference at the position of the settings list and the entry of the dialog it opens. */
    static void choose(SettingsActivity settings, int position, int entry) {
        ListView list = settings.findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        idle();
    }

    /** N4: the settings screen from the profile: inactivity time and language; back after a language change reopens the main screen. */
    @Test
    public void changesSettings() {
        ProfileActivity profile = profile();
        menu(profile, R.id.action_settings);
        SettingsActivity settings = next(profile, SettingsActivity.class);
        frames(settings);
        choose(settings, 0, 3);
        assertEquals("30", PreferenceManager.getDefaultSharedPreferences(settings).getString("key_inactivity_logout_time", null));
        assertEquals(30, App.getInstance().sessionTimeoutMinutes);
        assertTrue(texts(settings.getWindow().getDecorView()), texts(settings.getWindow().getDecorView()).contains("|Log out after 30 minutes of inactivity|"));
        choose(settings, 1, 1);
        assertEquals("it", LocaleManager.language);
        SettingsActivity again = next(settings, SettingsActivity.class);
        again.onBackPressed();
        Intent main = shadowOf(again).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, main.getFlags());
    }

    /** N5, N6: the in-app browser opens an address; the help dialog shows the version. */
    @Test
    public void browsesAndShowsHelp() {
        MainActivity main = login("anna.rossi", "Board#2024");
        click(main.getWindow().getDecorView(), R.id.bBrowser);
        type(main.getWindow().getDecorView(), R.id.etURL, "127.0.0.1:1/portal");
        click(main.getWindow().getDecorView(), R.id.iGoToWebBrowser);
        WebView web = main.findViewById(R.id.wvBrowser);
        System.out.println("WEB " + shadowOf(web).getLastLoadedUrl());
        click(main.getWindow().getDecorView(), R.id.bHelper);
        View help = dialog(main, HelperDialog.class).getDialog().getWindow().getDecorView();
        System.out.println("HELP " + texts(help));
    }
}
