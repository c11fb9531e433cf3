/*
 * Drives the profile, settings, in-app browser and help screens through Robolectric against the
 * stub server, checking what each screen shows and what reaches the server. Most tests start from
 * profile(), which logs in, opens the profile from the drawer and waits until the profile and both
 * of its spinners are filled. Edits are saved through the toolbar menu and confirmed by polling
 * the server's user record through user(). Waiting, drawing, menu taps and text reading come from
 * SocialJobsTest's static helpers, and serveUntil has to run so the services the app started can
 * answer before any check on server data.
 */
package com.dornetix.cda;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.dornetix.cda.Activity.MainActivity;
import com.dornetix.cda.Activity.ProfileActivity;
import com.dornetix.cda.Activity.SettingsActivity;
import com.dornetix.cda.Dialog.HelperDialog;
import com.dornetix.cda.Fragment.WebBrowserFragment;
import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda3.R;
import com.woxthebox.draglistview.DragListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static com.dornetix.cda.SocialJobsTest.frames;
import static com.dornetix.cda.SocialJobsTest.menu;
import static com.dornetix.cda.SocialJobsTest.root;
import static com.dornetix.cda.SocialJobsTest.serveUntil;
import static com.dornetix.cda.SocialJobsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Profile, settings, browser, help. */
public class ProfileJobsTest extends JobTest {
    /** Opens the profile from the drawer, as loaded from the server (with the time zones and date formats). */
    ProfileActivity profile() {
        MainActivity main = login("anna.rossi", "Board#2024");
        click(root(main), R.id.profileBox);
        ProfileActivity profile = next(main, ProfileActivity.class);
        // The username view appears only once the profile has arrived, so this polls for it while
        // serveUntil runs the services the app started.
        serveUntil("the profile", () -> profile.findViewById(R.id.tvUsernameProfile) != null);
        Spinner zones = profile.findViewById(R.id.sTimeZoneProfile), formats = profile.findViewById(R.id.sDateFormatProfile);
        // Each spinner fills on its own after the profile view exists; waiting for a non-empty
        // adapter keeps the later text checks from seeing an empty Time zone or Date format row.
        serveUntil("the time zones", () -> zones.getAdapter() != null && zones.getAdapter().getCount() > 0);
        serveUntil("the date formats", () -> formats.getAdapter() != null && formats.getAdapter().getCount() > 0);
        return profile;
    }

    String user() {
        // Returns the server's stored record for the user as a string, so tests check saved fields
        // by substring, e.g. "\"OtherEmails\":[...]".
        return server.record("Users", "UserName", "anna.rossi");
    }

    /** In edit mode, adds an e-mail field and types the address into it (the field the app focused). */
    static void addEmail(ProfileActivity profile, String address) {
        // The add link is shown only in edit mode, so modify is tapped first.
        menu(profile, R.id.action_modify);
        click(root(profile), R.id.tvAddSecondaryEmailProfile);
        // Drawing frames lets the new e-mail row be laid out before type looks for its edit text
        // inside the list.
        frames(profile);
        type(profile.findViewById(R.id.llListSecondaryEmailProfile), R.id.etItemEditSecondaryInfoProfile, address);
        // Sets the activity's current focus to the view that holds focus under the decor view.
        shadowOf(profile).setCurrentFocus(root(profile).findFocus());
    }

    /** The profile from the drawer shows the user's data; an added e-mail address is saved at the server. */
    @Test
    public void editsProfile() {
        ProfileActivity profile = profile();
        // texts joins every shown text with '|', so the pattern asserts that label and value sit
        // next to each other on screen; the message argument prints the whole text on failure.
        assertTrue(texts(root(profile)), texts(root(profile)).contains("|Username|anna.rossi|E-mail|anna.rossi@example.com|"));
        assertTrue(texts(root(profile)).contains("|Time zone|(UTC+01:00) Amsterdam, Berlin, Rome, Vienna|Date format|Italiano (Italia)|"));
        addEmail(profile, "anna@rossi.example");
        menu(profile, R.id.action_save);
        // Polls first until the server's record holds the new address, then until the screen shows
        // it under Other e-mail addresses.
        serveUntil("the saved profile", () -> user().contains("\"OtherEmails\":[\"anna@rossi.example\"]"));
        serveUntil("the profile shown", () -> texts(root(profile)).contains("|Other e-mail addresses|anna@rossi.example|"));
    }

    /** The profile's check: an invalid e-mail address is refused with a note and the profile stays in edit mode. */
    @Test
    public void refusesInvalidEmail() {
        ProfileActivity profile = profile();
        addEmail(profile, "not an address");
        menu(profile, R.id.action_save);
        // No serveUntil comes before this check, so the refusal has to come straight from the menu
        // tap.
        assertEquals("Fill in all the fields", ShadowToast.getTextOfLatestToast());
        // The add link and the row's error icon both still being shown proves edit mode was kept
        // and the bad row was marked.
        assertTrue(profile.findViewById(R.id.tvAddSecondaryEmailProfile).isShown());
        assertTrue(profile.findViewById(R.id.ivErrorSecondaryInfoProfile).isShown());
    }

    /** A photo from the camera, after the crop step, is shown and saved at the server. */
    @Test
    public void changesProfilePhoto() {
        ProfileActivity profile = profile();
        menu(profile, R.id.action_modify);
        click(root(profile), R.id.avatarProfile);
        frames(profile);
        click(root(profile), R.id.ivChangePictureProfile);
        // Tapping change picture first requests the camera permission; the test grants it in the
        // shadow application and then delivers the permission result itself.
        assertEquals(Manifest.permission.CAMERA, shadowOf(profile).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA); // the user allows it
        profile.onRequestPermissionsResult(9, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent chooser = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // A 64 by 64 red bitmap is returned under the "data" extra for both the chooser and the
        // crop step.
        Bitmap shot = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.RED);
        shadowOf(profile).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("data", shot)); // the camera's picture
        // Accepting the picture must start the crop activity next; its result carries the same
        // bitmap.
        Intent crop = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", shot));
        frames(profile);
        menu(profile, R.id.action_save);
        // The saved record names the picture file by its expected path.
        serveUntil("the saved photo", () -> user().contains("\"_Picture\":\"files/picture-P-ANNA.png\""));
    }

    /** In edit mode the first Home widget is dragged below the others; the new order is saved at the server. */
    @Test
    public void reordersHomeWidgets() {
        ProfileActivity profile = profile();
        menu(profile, R.id.action_modify);
        frames(profile);
        DragListView widgets = profile.findViewById(R.id.dlvWidgetSort);
        // The three widgets as shown from top to bottom before the drag.
        assertEquals("Past meetings|Preview meetings|Latest documents|", texts(widgets));
        RecyclerView rows = widgets.getRecyclerView();
        View first = rows.getChildAt(0), last = rows.getChildAt(2);
        // The drag begins at the middle of the first row.
        float x = first.getWidth() / 2f, y = first.getTop() + first.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        widgets.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moves in 8-pixel steps down to the third row's bottom, drawing frames after each step so
        // the list can move the rows; with 100-pixel rows, going from y 50 to bottom 300 takes 32
        // moves.
        for (float to = y; to < last.getBottom(); to += 8) {
            widgets.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, to, 0));
            frames(profile);
        }
        // Releasing 2 pixels above the last row's bottom keeps the drop inside the list, so the
        // first widget ends up last.
        widgets.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, last.getBottom() - 2, 0));
        frames(profile);
        assertEquals("Preview meetings|Latest documents|Past meetings|", texts(widgets));
        menu(profile, R.id.action_save);
        // The order is saved with server keys, Past meetings being LastUserMeetings at the end.
        serveUntil("the saved order", () -> user().contains("\"HomePageWidgetsPosition\":[\"PreviewMeetings\",\"LastDocumentsViewed\",\"LastUserMeetings\"]"));
    }

    /** Taps the preference at the position of the settings list and the entry of the dialog it opens. */
    static void choose(SettingsActivity settings, int position, int entry) {
        // The preferences are the ListView of the fragment in android.R.id.content; position picks
        // a visible child, so the row must be on screen.
        ListView list = settings.getFragmentManager().findFragmentById(android.R.id.content).getView().findViewById(android.R.id.list);
        // The position is passed as the item id as well.
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
        // Picks the entry by its index in the list dialog that the preference opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        idle();
    }

    /** The settings from the profile: the inactivity time and the language; back after a language change reopens the main screen. */
    @Test
    public void changesSettings() {
        ProfileActivity profile = profile();
        menu(profile, R.id.action_settings);
        SettingsActivity settings = next(profile, SettingsActivity.class);
        frames(settings);
        PreferenceFragment prefs = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        // The fingerprint option stays disabled because no fingerprint is associated.
        assertFalse(prefs.findPreference("key_enable_fingerprint_authentication").isEnabled()); // no fingerprint associated
        // Row 0 is the inactivity time and entry 3 gives 30 minutes, checked in the stored
        // preference, the app's session timeout and the shown summary.
        choose(settings, 0, 3);
        assertEquals("30", PreferenceManager.getDefaultSharedPreferences(settings).getString("key_inactivity_logout_time", null));
        assertEquals(30, App.getInstance().sessionTimeoutMinutes);
        assertTrue(texts(root(settings)).contains("|Log out after 30 minutes of inactivity|"));
        // Row 1 is the language; entry 1 sets Italian, and the settings screen is then started
        // again.
        choose(settings, 1, 1);
        assertEquals("it", LocaleManager.language);
        // next fetches the SettingsActivity that the language change started.
        SettingsActivity again = next(settings, SettingsActivity.class);
        again.onBackPressed();
        Intent main = shadowOf(again).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Back after that change must launch MainActivity with only the CLEAR_TOP flag.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, main.getFlags());
    }

    /** The in-app browser loads a typed address; the help dialog shows the app's version. */
    @Test
    public void browsesAndShowsHelp() {
        MainActivity main = login("anna.rossi", "Board#2024");
        click(root(main), R.id.bBrowser);
        assertTrue(main.getCurrentFragment() instanceof WebBrowserFragment);
        type(root(main), R.id.etURL, "127.0.0.1:1/portal");
        click(root(main), R.id.iGoToWebBrowser);
        assertEquals("http://127.0.0.1:1/portal", shadowOf((WebView) main.findViewById(R.id.wvBrowser)).getLastLoadedUrl());
        click(root(main), R.id.bHelper);
        // The help text is read from the dialog's own window, which is separate from the
        // activity's decor view.
        View help = dialog(main, HelperDialog.class).getDialog().getWindow().getDecorView();
        assertTrue(texts(help), texts(help).contains("|CDA ON BOARD  v. 1.0|"));
    }
}
