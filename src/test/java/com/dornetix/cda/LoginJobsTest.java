/*
 * Drives the app's start, server and login screens as a user would, through real activities on the
 * base class's fresh process and stub server. Each test builds LoginActivity itself or uses the
 * inherited login helpers, then follows each started activity with next(), which also checks its
 * class. Views are found from a window's decor view by id or by tags whose suffix is the row's
 * position, as the checks on rows 0 and 1 of the server list show. Results are checked on screen,
 * in the app's state and in the device's database list.
 */
package com.dornetix.cda;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import com.dornetix.cda.Activity.LoginActivity;
import com.dornetix.cda.Activity.MainActivity;
import com.dornetix.cda.Activity.ProfileActivity;
import com.dornetix.cda.Activity.ServerSelectionActivity;
import com.dornetix.cda.Dialog.GenericDialog;
import com.dornetix.cda.Fragment.Home.HomeFragment;
import com.dornetix.cda.Models.Company;
import com.dornetix.cda.Services.RequestService;
import com.dornetix.cda3.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, servers, log in. */
public class LoginJobsTest extends JobTest {

    /**
     * Throws ClassCastException if the id's view is not a TextView, and NullPointerException if no
     * view under root has the id.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The activity's decor view holds its own layout only; a dialog has its own window, hence the
     * Dialog overload below.
     */
    private static View decor(android.app.Activity activity) {
        return activity.getWindow().getDecorView();
    }

    private static View decor(android.app.Dialog dialog) {
        return dialog.getWindow().getDecorView();
    }

    /** A new user's login screen asks for a server and leads to the server screen. */
    @Test
    public void loginScreenLeadsNewUserToServerScreen() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // In a fresh process no server is stored yet, so the server name box shows the "please
        // create a server" text.
        assertEquals(login.getString(R.string.please_create_a_server), text(decor(login), R.id.tvDisplayServerName));
        assertEquals(View.VISIBLE, decor(login).findViewById(R.id.bLogin).getVisibility());
        ServerSelectionActivity servers = next(login, ServerSelectionActivity.class);
        // The login screen finishes itself once it has started the server screen.
        assertTrue(login.isFinishing());
        // No rows yet: the data folder of this process holds no server.
        assertEquals(0, ((RecyclerView) servers.findViewById(R.id.rvServerAddress)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, servers.findViewById(R.id.ibServerPlus).getVisibility());
    }

    /** The server's address, typed without scheme and "/ap", is stored as the app's base address. */
    @Test
    public void addsServer() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ServerSelectionActivity servers = next(login, ServerSelectionActivity.class);
        addServer(servers, "Board", server.baseUrl().replace("http://", "").replace("/ap", ""));
        View row = decor(servers).findViewWithTag("SELECT:0");
        assertEquals("Board", text(row, R.id.tvServerLabel));
        assertEquals(server.baseUrl(), text(row, R.id.tvServerAddress));
    }

    /** The login screen's server box opens the server screen; a renamed server is selected and shown. */
    @Test
    public void editsAndSelectsServer() {
        LoginActivity login = addServer();
        assertEquals(server.baseUrl(), text(decor(login), R.id.tvDisplayServerURL));
        // The box showing the server's address is the way from the login screen back to the server
        // screen.
        click(decor(login), R.id.rlDisplayServerURL);
        ServerSelectionActivity servers = next(login, ServerSelectionActivity.class);
        // Edit mode turns each row's label into a field tagged "EDITLABEL:" plus its position.
        click(decor(servers), R.id.ibEditServer);
        ((TextView) decor(servers).findViewWithTag("EDITLABEL:0")).setText("Board room");
        click(decor(servers), R.id.ibSaveModifyServer);
        // Selecting the row starts a new LoginActivity, read by next() below.
        decor(servers).findViewWithTag("SELECT:0").performClick();
        idle();
        login = next(servers, LoginActivity.class);
        assertEquals("Board room", text(decor(login), R.id.tvDisplayServerName));
        assertEquals(server.baseUrl(), text(decor(login), R.id.tvDisplayServerURL));
    }

    /** Logged in on a second server, the profile's server list deletes the first one with its database (the active one stays). */
    @Test
    public void deletesServerFromProfile() {
        MainActivity first = login("anna.rossi", "Board#2024");
        // The first server's guid, looked for in the database names to see that its database
        // survives the switch and goes with the delete.
        String board = App.getInstance().state.serverInfo.guid;
        LoginActivity login = next(logout(first), LoginActivity.class);
        click(decor(login), R.id.rlDisplayServerURL);
        ServerSelectionActivity servers = next(login, ServerSelectionActivity.class);
        click(decor(servers), R.id.ibEditServer);
        // The second entry reaches the same stub server by "localhost" and its port, so the same
        // user and password log in there too.
        addServer(servers, "Spare", "localhost:" + server.port());
        decor(servers).findViewWithTag("SELECT:1").performClick();
        idle();
        MainActivity main = login(next(servers, LoginActivity.class), "anna.rossi", "Board#2024");
        // Logging in on the second server leaves the first server's database in place.
        assertTrue(java.util.Arrays.toString(main.databaseList()).contains(board));
        main.findViewById(R.id.profileBox).performClick();
        ProfileActivity profile = next(main, ProfileActivity.class);
        // The profile's spinners fill only from requests done by RequestService, which Robolectric
        // runs only when delivered, so each poll delivers the started services first.
        idleUntil("the profile and its lists", () -> {
            deliverServices(RequestService.class);
            Spinner zones = profile.findViewById(R.id.sTimeZoneProfile), formats = profile.findViewById(R.id.sDateFormatProfile);
            return zones != null && zones.getCount() > 0 && formats.getCount() > 0;
        });
        click(decor(profile), R.id.action_modify);
        click(decor(profile), R.id.rlContainerServersListProfile);
        servers = next(profile, ServerSelectionActivity.class);
        click(decor(servers), R.id.ibEditServer);
        // The server in use is row 1; in edit mode it has no delete button, so no view carries its
        // delete tag.
        assertNull(decor(servers).findViewWithTag("DELETE:1"));
        decor(servers).findViewWithTag("DELETE:0").performClick();
        idle();
        RecyclerView list = servers.findViewById(R.id.rvServerAddress);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Spare", text(list.getChildAt(0), R.id.tvServerLabel));
        // Deleting row 0 also removed the database whose name holds its guid.
        assertTrue(!java.util.Arrays.toString(main.databaseList()).contains(board));
    }

    /** MainActivity opens on Home with the data set's companies and, after its sync, its meetings. */
    @Test
    public void logsInToHome() {
        MainActivity main = login("anna.rossi", "Board#2024");
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
        Spinner companies = main.findViewById(R.id.sCompanies);
        StringBuilder names = new StringBuilder();
        // The spinner's items are Company models; their names are joined with '|' so a failing
        // check prints them all.
        for (int i = 0; i < companies.getCount(); i++) names.append(((Company) companies.getItemAtPosition(i)).companyName).append('|');
        assertTrue(names.toString(), names.toString().contains("Acme Holding") && names.toString().contains("Nord Energia"));
        // The last sync label shows a digit only after Home's sync, whose requests need
        // RequestService delivered on each poll.
        idleUntil("Home's sync", () -> {
            deliverServices(RequestService.class);
            return text(main.findViewById(R.id.container), R.id.tvHomeLastSync).matches(".*\\d.*");
        });
        ((BottomNavigationView) main.findViewById(R.id.homeBottomNavBar)).setSelectedItemId(R.id.homeWidget1);
        idle();
        assertTrue(texts(main.findViewById(R.id.rvWidget)).contains("Board meeting Q2"));
    }

    /**
     * Collects depth-first the text of each shown TextView, each followed by '|'; isShown leaves
     * out views of hidden tabs.
     */
    private static String texts(View v) {
        StringBuilder b = new StringBuilder();
        if (v instanceof TextView && v.isShown()) b.append(((TextView) v).getText()).append('|');
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) b.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /** A wrong password is refused with the app's message; the login screen stays. */
    @Test
    public void refusesWrongPassword() {
        LoginActivity login = addServer();
        // A password other than the one the other tests log in with.
        enterCredentials(login, "anna.rossi", "Board#2023");
        // The app shows its error dialog under the tag "genericError"; the wait covers the
        // server's answer.
        idleUntil("the error", () -> login.getSupportFragmentManager().findFragmentByTag("genericError") != null);
        GenericDialog error = (GenericDialog) login.getSupportFragmentManager().findFragmentByTag("genericError");
        assertEquals(login.getString(R.string.error_message_username_not_found), text(decor(error.getDialog()), R.id.tvMessageGenericDialog));
        // No activity was started, so the user stays on the login screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
