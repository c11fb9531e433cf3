/*
 * Robolectric tests that drive the app's real activities and dialogs against a stub server. They
 * cover importing server settings, choosing a language, password recovery, two-step and offline
 * login, idle logout, token refresh, locked and wiped devices, fingerprint unlock, Okta and Azure
 * AD sign-on, and the offline PIN. A typical test first edits the server's data with serverWith,
 * then opens a screen, types and clicks in its views, and waits with idleUntil for the
 * asynchronous answer. Shadow classes replace the Okta, ADAL and Firebase entry points and keep
 * each call in static fields, which the tests read and answer. Before each test,
 * freshSignOnAndTimer clears those fields and the auto-logout helper's static state.
 */
package com.dornetix.cda;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.dornetix.cda.Activity.LoginActivity;
import com.dornetix.cda.Activity.MainActivity;
import com.dornetix.cda.Activity.PasswordRecoveryActivity;
import com.dornetix.cda.Activity.ProfileActivity;
import com.dornetix.cda.Activity.ServerSelectionActivity;
import com.dornetix.cda.Dialog.ChangePasswordDialog;
import com.dornetix.cda.Dialog.FingerprintAssociationDialog;
import com.dornetix.cda.Dialog.GenericDialog;
import com.dornetix.cda.Dialog.HelperDialog;
import com.dornetix.cda.Dialog.PinDialog;
import com.dornetix.cda.Dialog.RecoverPasswordDialog;
import com.dornetix.cda.Dialog.TwoStepCodeAppDialog;
import com.dornetix.cda.Dialog.TwoStepCodeDialog;
import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda.Helpers.VersionUtils;
import com.dornetix.cda.Services.RequestService;
import com.dornetix.cda.Services.TokenRefreshService;
import com.dornetix.cda3.R;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.microsoft.aad.adal.AuthenticationCallback;
import com.microsoft.aad.adal.AuthenticationResult;
import com.microsoft.aad.adal.PromptBehavior;
import com.microsoft.aad.adal.UserInfo;
import com.okta.oidc.AuthenticationPayload;
import com.okta.oidc.AuthorizationStatus;
import com.okta.oidc.ResultCallback;
import com.okta.oidc.Tokens;
import com.okta.oidc.clients.sessions.SessionClient;
import com.okta.oidc.util.AuthorizationException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, servers, sign-in and session (but the plain login and the server list), through the app's own screens. */
public class AccessJobsTest extends JobTest {

    /** Also fresh per test (JobTest clears the singletons): the auto-logout timer, the SDKs' hand-backs. */
    @Before
    public void freshSignOnAndTimer() throws Exception {
        // The shadows' fields are static and outlive a test. Clearing them makes each idleUntil
        // that waits for a sign-in page see only this test's call, not one left over from an
        // earlier test.
        ShadowOktaClient.callback = null;
        ShadowOktaClient.signIn = null;
        ShadowOktaClient.tokens = null;
        ShadowAdalContext.acquire = null;
        // AutoLogoutHelper keeps its application, handler and pending logout task in static
        // fields. Reflection sets all of them to null, so a timer armed in an earlier test cannot
        // fire here or refer to an old application.
        for (String name : new String[] {"app", "handler", "logoutTask"}) {
            Field f = com.dornetix.cda.Helpers.AutoLogoutHelper.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    @After
    public void defaultLanguage() {
        // Undoes the language chosen in choosesTheLanguage, so the following tests do not run with
        // German strings.
        LocaleManager.setLanguage("");
    }

    /** The administrator changes the server's data (settings, users). */
    private void serverWith(java.util.function.Consumer<JsonObject> change) {
        // Edits to the server's data must happen before the screens ask the server for them, which
        // is why tests call this before addServer or login.
        server.administer(change);
    }

    private static JsonObject settings(JsonObject data) {
        // The "Settings" object holds the server-wide values the tests change: IdleTimer, Flags,
        // LockedDevices, WipeDevices, token settings and the API version.
        return data.getAsJsonObject("Settings");
    }

    private static JsonObject user(JsonObject data, String name) {
        // A linear search by UserName. A name that is not present fails the test with an
        // AssertionError carrying that name, instead of returning null.
        for (JsonElement u : data.getAsJsonArray("Users"))
            if (u.getAsJsonObject().get("UserName").getAsString().equals(name)) return u.getAsJsonObject();
        throw new AssertionError(name);
    }

    /** Types the user name and leaves the field: the app looks the user up at the server. */
    private static void lookUp(LoginActivity login, String user) {
        View root = root(login);
        // The user name field takes focus first, so that moving focus to the password field counts
        // as leaving it; leaving it is what starts the lookup.
        root.findViewById(R.id.etUsername).requestFocus();
        type(root, R.id.etUsername, user);
        root.findViewById(R.id.etPassword).requestFocus();
        // The lookup is finished once the app's principal has a pid from the server.
        idleUntil("the user's lookup", () -> App.getInstance().state.principal != null && App.getInstance().state.principal.pid != null);
    }

    private static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    private static View box(androidx.fragment.app.FragmentActivity a, Class<? extends androidx.fragment.app.DialogFragment> type) {
        // Views inside a dialog are not in the activity's view tree, so searches have to start
        // from the dialog window's own decor view.
        return dialog(a, type).getDialog().getWindow().getDecorView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The id is the TextInputLayout's. The text goes to the EditText it wraps, and the getError
     * checks in the tests read from that same layout.
     */
    private static void typeIn(View root, int layoutId, String text) {
        ((TextInputLayout) root.findViewById(layoutId)).getEditText().setText(text);
    }

    /** Whether the manifest offers the activity for the intent (Android lists it in the "open with" choice). */
    private static boolean opens(Class<?> activity, Intent intent) {
        // With flags 0, the package manager answers from the manifest's intent filters. Matching
        // on the class name tells whether this particular activity would be offered for the
        // intent.
        for (ResolveInfo r : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0))
            if (r.activityInfo.name.equals(activity.getName())) return true;
        return false;
    }

    /** Up to the mail: "forgot password" on the login screen, the user name in the dialog. */
    private LoginActivity requestRecovery(String user) {
        LoginActivity login = addServer();
        lookUp(login, user);
        // Tapping the recovery label opens the in-app dialog here. With an older server API,
        // opensTheRecoveryPageOfAnOldServer shows the same tap opening a web page instead.
        click(root(login), R.id.tvLabelPasswordRecoveryLogin);
        View box = box(login, RecoverPasswordDialog.class);
        typeIn(box, R.id.etRecoverPasswordUsername, user);
        click(box, R.id.bRecoverPassword);
        // The dialog shows its check-your-mail note only after the server has accepted the
        // request, so the mail exists once this wait ends.
        idleUntil("the check-your-mail note", () -> box.findViewById(R.id.llRecoverPasswordCheckEmail).getVisibility() == View.VISIBLE);
        click(box, R.id.ivCloseRecoverPassword);
        return login;
    }

    // ---- server settings file, language

    @Test
    public void importsServerSettingsFromCdacFile() throws Exception {
        File file = Files.createTempDirectory("download").resolve("board.cdac").toFile();
        // The file holds the server's base URL without its "/ap" suffix, followed by a newline;
        // the display checks below expect the app to put that suffix back.
        Files.write(file.toPath(), (server.baseUrl().replace("/ap", "") + "\n").getBytes("UTF-8"));
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/octet-stream");
        // The manifest must offer ServerSelectionActivity for opening an octet-stream file, or the
        // file could not reach the app from a file manager.
        assertTrue(opens(ServerSelectionActivity.class, view));
        ServerSelectionActivity servers = Robolectric.buildActivity(ServerSelectionActivity.class, view).setup().get();
        View root = next(servers, LoginActivity.class).getWindow().getDecorView();
        assertEquals(server.baseUrl(), text(root, R.id.tvDisplayServerURL));
        assertEquals(server.baseUrl().substring(7, server.baseUrl().length() - 3), text(root, R.id.tvDisplayServerName));
    }

    /** German chosen in the server screen: the login screen and, once logged in, the main screen speak it. */
    @Test
    public void choosesTheLanguage() {
        LoginActivity first = addServer();
        click(root(first), R.id.rlDisplayServerURL);
        ServerSelectionActivity servers = next(first, ServerSelectionActivity.class);
        // Choosing a language starts a fresh server screen. The next lines check that the new
        // screen still has German selected and that "de" is stored in the preferences.
        servers.findViewById(R.id.rbGerman).performClick();
        ServerSelectionActivity again = next(servers, ServerSelectionActivity.class);
        assertTrue(((RadioButton) again.findViewById(R.id.rbGerman)).isChecked());
        assertEquals("de", PreferenceManager.getDefaultSharedPreferences(again).getString("key_language_selection", ""));
        // The row tagged "SELECT:0" is the first server in the list; tapping it goes on to the
        // login screen.
        root(again).findViewWithTag("SELECT:0").performClick();
        idle();
        LoginActivity login = next(again, LoginActivity.class);
        assertEquals("Anmelden", text(root(login), R.id.bLogin));
        MainActivity main = login(login, "anna.rossi", "Board#2024");
        withText(root(main), "Abmelden");
        withText(root(main), "Startseite");
    }

    // ---- password recovery

    @Test
    public void recoversThePasswordInTheApp() {
        requestRecovery("anna.rossi");
        assertTrue(server.lastMail("anna.rossi").contains("/PasswordRecovery?Server="));
    }

    @Test
    public void opensTheRecoveryPageOfAnOldServer() {
        // With this older API version, the app does not open its recovery dialog; it opens the
        // server's web page instead.
        serverWith(data -> settings(data).addProperty("CDA_API_VERSION", "3.7.3"));
        LoginActivity login = addServer();
        lookUp(login, "anna.rossi");
        click(root(login), R.id.tvLabelPasswordRecoveryLogin);
        Intent page = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The page's address is the base URL with "/ap" replaced by the recovery request path.
        assertEquals(server.baseUrl().replace("/ap", "/PasswordRecovery/PasswordRecoveryRequest"), page.getDataString());
    }

    @Test
    public void setsANewPasswordFromTheRecoveryLink() throws Exception {
        // The user asked on the server's web page; the app is not running when the mail's link is opened.
        HttpURLConnection page = (HttpURLConnection) new URL(server.baseUrl() + "/PasswordRecoveryRequest").openConnection();
        page.setDoOutput(true);
        page.getOutputStream().write("{\"userName\":\"marco.bianchi\"}".getBytes("UTF-8"));
        assertTrue(new String(page.getInputStream().readAllBytes(), "UTF-8").contains("\"OK\""));
        // Group 1 is the link up to the first whitespace, and group 2 is the digits after
        // "Security code: ". Without DOTALL, ".*" does not cross a line break, so the link and the
        // code must be on one line of the mail.
        Matcher m = Pattern.compile("(http\\S+).*Security code: (\\d+)").matcher(server.lastMail("marco.bianchi"));
        assertTrue(m.find());
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(m.group(1)));
        assertTrue(opens(PasswordRecoveryActivity.class, link));
        PasswordRecoveryActivity recovery = Robolectric.buildActivity(PasswordRecoveryActivity.class, link).setup().get();
        View root = root(recovery);
        typeIn(root, R.id.etPRUsername, "marco.bianchi");
        typeIn(root, R.id.etPRNewPassword, "Spring#2025");
        typeIn(root, R.id.etPRConfirmPassword, "Spring#2025");
        click(root, R.id.bConfermaCambioPassword);
        // The code dialog is found by its fragment tag "twoStepCode"; it appears only after the
        // app has sent the new password for checking.
        idleUntil("the code dialog", () -> recovery.getSupportFragmentManager().findFragmentByTag("twoStepCode") != null);
        View box = box(recovery, TwoStepCodeDialog.class);
        type(box, R.id.etTwoStepCode, m.group(2));
        click(box, R.id.bTwoStepCodeOk);
        idleUntil("the login screen", () -> shadowOf(recovery).peekNextStartedActivity() != null);
        next(recovery, LoginActivity.class);
        // The stub server marks a user record with "_PwdChanged" once a new password has been
        // stored.
        assertTrue(server.record("Users", "UserName", "marco.bianchi").contains("_PwdChanged"));
    }

    // ---- login, two-step codes, session, device

    private static String message(androidx.fragment.app.FragmentActivity a) {
        // Reads the message of whichever GenericDialog is showing, for the error checks that
        // follow.
        return text(box(a, GenericDialog.class), R.id.tvMessageGenericDialog);
    }

    private static void offline() {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // With no active network info, the shadowed ConnectivityManager reports no connection; the
        // second half of refusesOfflineLoginWithoutAPriorLoginOrWithAWrongPassword restores one
        // explicitly.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    @Test
    public void logsInWithACodeSentByMail() {
        LoginActivity login = addServer();
        enterCredentials(login, "marco.bianchi", "Meeting#2024");
        // String.valueOf turns a still-missing mail into the text "null". That way the condition
        // simply stays false until the mail arrives, instead of throwing.
        idleUntil("the code mail", () -> String.valueOf(server.lastMail("marco.bianchi")).contains("code is"));
        Matcher m = Pattern.compile("code is (\\d+)").matcher(server.lastMail("marco.bianchi"));
        assertTrue(m.find());
        View box = box(login, TwoStepCodeDialog.class);
        type(box, R.id.etTwoStepCode, m.group(1));
        click(box, R.id.bTwoStepCodeOk);
        idleUntil("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        next(login, MainActivity.class);
    }

    /** Offline too, the server's idle time logs the user out. */
    @Test
    public void logsOutThenInOffline() {
        // An idle time of 300 seconds; the test later moves the clock 301 seconds, just past it.
        serverWith(data -> settings(data).addProperty("IdleTimer", 300));
        MainActivity main = login("anna.rossi", "Board#2024");
        // An online login followed by a logout leaves the stored credentials that the offline
        // login below checks against.
        LoginActivity login = next(logout(main), LoginActivity.class);
        offline();
        View root = root(login);
        type(root, R.id.etUsername, "anna.rossi");
        type(root, R.id.etPassword, "Board#2024");
        click(root, R.id.bOffline);
        main = next(login, MainActivity.class);
        // isGuest is how the app marks a session opened offline.
        assertTrue(App.getInstance().state.isGuest);
        // Moving the main looper's clock runs the delayed logout task that the auto-logout helper
        // posted, without the test really waiting five minutes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(301));
        next(main, LoginActivity.class);
    }

    @Test
    public void deletesAllLocalContent() {
        MainActivity main = login("anna.rossi", "Board#2024");
        settle(); // the answers in flight are in before the logout closes the database
        click(root(main), R.id.bHelper);
        click(box(main, HelperDialog.class), R.id.helperDeleteLocalContent);
        // The right button of the confirmation dialog confirms the deletion, which also logs the
        // user out.
        click(box(main, GenericDialog.class), R.id.tvRightButtonGenericDialog);
        LoginActivity login = next(main, LoginActivity.class);
        // The offline button is disabled once no local content remains to open offline.
        assertTrue(!login.findViewById(R.id.bOffline).isEnabled());
    }

    @Test
    public void warnsThatTheAppIsTooOld() {
        // The required minimum of "2.0" is above the app's own version. The warning's text must
        // name that version, and the message doubles as the assertion's failure text.
        serverWith(data -> settings(data).getAsJsonObject("Flags").addProperty("MIN_APP_REQUIRED_ANDROID", "2.0"));
        MainActivity main = login("anna.rossi", "Board#2024");
        assertTrue(message(main), message(main).contains("2.0"));
    }

    @Test
    public void takesTheServerThemeAndLogo() {
        MainActivity main = login("anna.rossi", "Board#2024");
        assertEquals(android.graphics.Color.parseColor("#1F4E79"), ThemeStorage.getPrimaryColor());
        // deliverServices runs on each round of the wait, so requests queued for RequestService
        // during the wait are handled too. A "Last sync" line containing a digit shows that the
        // home refresh has finished.
        idleUntil("the logo and the end of the home refresh", () -> {
            deliverServices(RequestService.class);
            return ThemeStorage.hasContentFile(2) && main.findViewById(R.id.tvHomeLastSync) != null
                    && text(root(main), R.id.tvHomeLastSync).matches("Last sync: .*\\d.*");
        });
        LoginActivity login = next(logout(main), LoginActivity.class);
        // After the logout, the login screen's logo must be a BitmapDrawable, which is what the
        // test takes as showing the logo the server sent.
        assertTrue(((android.widget.ImageView) login.findViewById(R.id.image_login_logo)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
    }

    /** The code an authenticator app set up with the secret shows now (RFC 6238: HMAC-SHA1, 30 s, 6 digits). */
    private static String totp(String base32) throws Exception {
        // Each base32 character carries 5 bits, so a 16-character secret gives 16 * 5 / 8 = 10 key
        // bytes.
        byte[] key = new byte[base32.length() * 5 / 8];
        int bits = 0, n = 0, buf = 0;
        for (char c : base32.toCharArray()) {
            // Bits are shifted into buf 5 at a time. Whenever 8 or more are pending, the top 8 of
            // them are shifted down and the byte cast drops everything above them. Any bits that
            // overflow out of the int are older ones that were already emitted.
            buf = buf << 5 | "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c);
            if ((bits += 5) >= 8) key[n++] = (byte) (buf >> (bits -= 8));
        }
        javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA1");
        mac.init(new javax.crypto.spec.SecretKeySpec(key, "HmacSHA1"));
        // The counter is the number of 30-second steps since the epoch, written as 8 big-endian
        // bytes, the ByteBuffer default, as the standard requires.
        byte[] h = mac.doFinal(java.nio.ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30000).array());
        // HMAC-SHA1 gives 20 bytes, so h[19] is the last one. Its low 4 bits pick an offset from 0
        // to 15, and the 4 bytes from there, with the top bit cleared, taken modulo 1,000,000 and
        // zero-padded, form the 6-digit code.
        int o = h[19] & 15;
        return String.format("%06d", ((h[o] & 0x7f) << 24 | (h[o + 1] & 0xff) << 16 | (h[o + 2] & 0xff) << 8 | h[o + 3] & 0xff) % 1000000);
    }

    private static String uuidOfLastLogin(StubServer server) {
        // The Logins record of the user's pid holds the uuid the app sent at login; this is the
        // device id that the lock and wipe tests give back to the server.
        return JsonParser.parseString(server.record("Logins", "PID", "P-ANNA")).getAsJsonObject().get("uuid").getAsString();
    }

    @Test
    public void registersTheDeviceForPush() {
        login("anna.rossi", "Board#2024");
        idleUntil("the device's registration", () -> server.record("Devices", "PID", "P-ANNA") != null);
        // The device record must carry the token that ShadowFirebaseInstanceId hands out, which
        // shows the app sent Firebase's push token to the server.
        assertTrue(server.record("Devices", "PID", "P-ANNA").contains("\"devToken\":\"" + ShadowFirebaseInstanceId.TOKEN + "\""));
    }

    @Test
    public void logsInWithACodeFromAnAuthenticatorApp() throws Exception {
        serverWith(data -> {
            // Two-step mode 1 makes the app show the authenticator-app dialog,
            // TwoStepCodeAppDialog, instead of the mailed-code one.
            user(data, "marco.bianchi").addProperty("_TwoStepMode", 1);
            user(data, "marco.bianchi").addProperty("_MFASecret", "JBDUJ6KNLOQU7WGFHDTLU1RE");
        });
        LoginActivity login = addServer();
        enterCredentials(login, "marco.bianchi", "Meeting#2024");
        View box = box(login, TwoStepCodeAppDialog.class);
        String shown = text(box, R.id.tvTwoStepCodeAppCode);
        // The dialog shows the secret after ": ". The test computes the current code from it, as
        // an authenticator app set up with that secret would.
        type(box, R.id.etTwoStepCodeApp, totp(shown.substring(shown.indexOf(": ") + 2)));
        click(box, R.id.bTwoStepCodeAppOk);
        idleUntil("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        next(login, MainActivity.class);
    }

    @Test
    public void changesAForcedPasswordAtLogin() {
        serverWith(data -> user(data, "anna.rossi").addProperty("ForcePasswordChange", true));
        LoginActivity login = addServer();
        enterCredentials(login, "anna.rossi", "Board#2024");
        // The forced-change notice is found by its tag "passwordForced". Its left button leads on
        // to the change-password dialog.
        idleUntil("the change-password notice", () -> login.getSupportFragmentManager().findFragmentByTag("passwordForced") != null);
        click(box(login, GenericDialog.class), R.id.tvLeftButtonGenericDialog);
        View box = box(login, ChangePasswordDialog.class);
        typeIn(box, R.id.etCPOldPassword, "Board#2024");
        typeIn(box, R.id.etCPNewPassword, "Autumn#2025");
        typeIn(box, R.id.etCPConfirmPassword, "Autumn#2025");
        click(box, R.id.bChangePassword);
        idleUntil("the login screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        LoginActivity again = next(login, LoginActivity.class);
        // Logging in again with the new password proves that the server stored it.
        login(again, "anna.rossi", "Autumn#2025");
    }

    @Test
    public void changesThePasswordFromTheProfile() {
        MainActivity main = login("anna.rossi", "Board#2024");
        click(root(main), R.id.profileBox);
        ProfileActivity profile = next(main, ProfileActivity.class);
        // Filled time-zone and date-format spinners show that the profile data has arrived;
        // RequestService is run on each round because that data comes through it.
        idleUntil("the profile", () -> {
            deliverServices(RequestService.class);
            return profile.findViewById(R.id.rlContainerPasswordProfile) != null && ((Spinner) profile.findViewById(R.id.sTimeZoneProfile)).getCount() > 0
                    && ((Spinner) profile.findViewById(R.id.sDateFormatProfile)).getCount() > 0;
        });
        ((Toolbar) profile.findViewById(R.id.toolbarMain)).getMenu().performIdentifierAction(R.id.action_modify, 0);
        click(root(profile), R.id.rlContainerPasswordProfile);
        View box = box(profile, ChangePasswordDialog.class);
        typeIn(box, R.id.etCPOldPassword, "Board#2024");
        // The server's policy allows 3 repeated characters: "22" and the two other 2s pass.
        typeIn(box, R.id.etCPNewPassword, "Summer#2022");
        typeIn(box, R.id.etCPConfirmPassword, "Summer#2022");
        // A copy of the user's record taken before the change; after the change it must differ.
        String before = server.record("Users", "UserName", "anna.rossi");
        click(box, R.id.bChangePassword);
        idleUntil("the login screen", () -> shadowOf(profile).peekNextStartedActivity() != null);
        next(profile, LoginActivity.class);
        assertTrue(!before.equals(server.record("Users", "UserName", "anna.rossi")));
    }

    @Test
    public void logsOutAfterInactivity() {
        serverWith(data -> settings(data).addProperty("IdleTimer", 300));
        MainActivity main = login("anna.rossi", "Board#2024");
        settle(); // the answers in flight are in before the logout closes the database
        // 299 of the 300 seconds pass with no screen started, then 2 more cross the limit. This
        // pins the logout to the server's idle time and not to some earlier moment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(299));
        assertEquals(null, shadowOf(main).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        next(main, LoginActivity.class);
        // A logout clears the principal as well as returning to the login screen.
        assertEquals(null, App.getInstance().state.principal);
    }

    @Test
    public void refreshesTheAccessTokenAndLogsOutAtTheServer() {
        serverWith(data -> {
            settings(data).addProperty("IssueTokens", true);
            // With IssueTokens set, the server hands out access tokens that last TokenSeconds,
            // here 308 seconds.
            settings(data).addProperty("TokenSeconds", 308);
        });
        MainActivity main = login("anna.rossi", "Board#2024");
        String token = App.getInstance().state.principal.accessToken;
        Intent started;
        // Skips the other services the login started until it reaches the TokenRefreshService
        // intent, which is the one run by hand below.
        while (!(started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).getComponent().getClassName()
                .equals(TokenRefreshService.class.getName())) ;
        org.robolectric.android.controller.ServiceController<TokenRefreshService> refresh =
                Robolectric.buildService(TokenRefreshService.class, started).create().startCommand(0, 1);
        try {
            idleUntil("a new token", () -> !token.equals(App.getInstance().state.principal.accessToken));
        } finally {
            // Destroying the service in finally stops it even when the wait fails, so it cannot
            // keep refreshing in later tests.
            refresh.destroy();
        }
        // "_Refresh" in the user record shows that the server holds a refresh token for the user.
        // It disappears once the app's logout has reached the server.
        assertTrue(server.record("Users", "UserName", "anna.rossi").contains("_Refresh"));
        logout(main);
        idleUntil("the server's logout", () -> !server.record("Users", "UserName", "anna.rossi").contains("_Refresh"));
    }

    @Test
    public void showsThatALockedDeviceIsDisabled() throws Exception {
        MainActivity main = login("anna.rossi", "Board#2024");
        String uuid = uuidOfLastLogin(server);
        // The device's uuid is added to the server's LockedDevices, so the next check from the
        // login screen finds this device locked.
        serverWith(data -> settings(data).getAsJsonArray("LockedDevices").add(uuid));
        LoginActivity login = next(logout(main), LoginActivity.class);
        // The notice is shown by the login screen itself after the logout, under the tag
        // "genericError", without a new login attempt.
        idleUntil("the device notice", () -> login.getSupportFragmentManager().findFragmentByTag("genericError") != null);
        assertEquals(login.getString(R.string.error_message_device_not_enabled), message(login));
        // Besides the notice, every stored preference is removed.
        idleUntil("the local data wiped", () -> PreferenceManager.getDefaultSharedPreferences(login).getAll().isEmpty());
    }

    @Test
    public void wipesTheDeviceWhenTheServerSaysSo() throws Exception {
        MainActivity main = login("anna.rossi", "Board#2024");
        String uuid = uuidOfLastLogin(server);
        LoginActivity login = next(logout(main), LoginActivity.class);
        assertTrue(login.findViewById(R.id.bOffline).isEnabled());
        // A database whose name contains the server's guid exists before the wipe; the last check
        // shows it removed.
        assertTrue(java.util.Arrays.toString(login.databaseList()).contains(App.getInstance().state.serverInfo.guid));
        // WipeDevices lists this device's uuid, so the next online login both refuses the device
        // and deletes its local data.
        serverWith(data -> settings(data).add("WipeDevices", JsonParser.parseString("[\"" + uuid + "\"]")));
        enterCredentials(login, "anna.rossi", "Board#2024");
        idleUntil("the device notice", () -> login.getSupportFragmentManager().findFragmentByTag("genericError") != null);
        assertEquals(login.getString(R.string.error_message_device_not_enabled), message(login));
        assertTrue(!login.findViewById(R.id.bOffline).isEnabled());
        assertTrue(!App.getInstance().secureStore.offlineDataExists(login, App.getInstance().state.serverInfo.guid));
        assertTrue(!java.util.Arrays.toString(login.databaseList()).contains(App.getInstance().state.serverInfo.guid));
    }

    @Test
    public void associatesAFingerprintAndUnlocksWithIt() {
        // A secure keyguard and the biometric permissions are both needed before the app offers to
        // store credentials for fingerprint unlock.
        shadowOf((android.app.KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.USE_BIOMETRIC, android.Manifest.permission.USE_FINGERPRINT);
        LoginActivity login = addServer();
        ((android.widget.Switch) login.findViewById(R.id.sStoreCredentials)).setChecked(true);
        enterCredentials(login, "anna.rossi", "Board#2024");
        idleUntil("the fingerprint question", () -> login.getSupportFragmentManager().findFragmentByTag("fingerprintAssociation") != null);
        click(box(login, FingerprintAssociationDialog.class), R.id.bFADPositive);
        idleUntil("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        next(login, MainActivity.class);
        // The next start of the app offers the fingerprint; the sensor accepts it.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idleUntil("the fingerprint prompt", () -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idleUntil("the main screen", () -> {
            // Each round of the wait moves the clock 100 ms, so steps the app posts with a delay
            // after the successful scan also run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return shadowOf(again).peekNextStartedActivity() != null;
        });
        next(again, MainActivity.class);
    }

    // ---- rules and error paths

    @Test
    public void refusesAnExpiredAccount() {
        // The user's expiry is set so that the server reports the account as expired; the lookup
        // alone is then enough to bring up the message.
        serverWith(data -> user(data, "anna.rossi").addProperty("_Expires", "-1d"));
        LoginActivity login = addServer();
        lookUp(login, "anna.rossi");
        assertEquals(login.getString(R.string.user_expired), message(login));
    }

    @Test
    public void refusesAWrongTwoStepCode() {
        LoginActivity login = addServer();
        enterCredentials(login, "marco.bianchi", "Meeting#2024");
        idleUntil("the code mail", () -> String.valueOf(server.lastMail("marco.bianchi")).contains("code is"));
        View box = box(login, TwoStepCodeDialog.class);
        // The code typed must differ from the one mailed: normally "000000", or "111111" when the
        // mail's digits are exactly "000000". replaceAll strips every non-digit from the whole
        // mail, so this comparison assumes the code is its only number.
        type(box, R.id.etTwoStepCode, "000000".equals(server.lastMail("marco.bianchi").replaceAll("\\D", "")) ? "111111" : "000000");
        click(box, R.id.bTwoStepCodeOk);
        idleUntil("the error", () -> login.getSupportFragmentManager().findFragmentByTag("genericError") != null);
        assertEquals(login.getString(R.string.error_message_two_step_code_wrong), message(login));
    }

    @Test
    public void refusesOfflineLoginWithoutAPriorLoginOrWithAWrongPassword() {
        LoginActivity login = addServer();
        offline();
        View root = root(login);
        type(root, R.id.etUsername, "anna.rossi");
        type(root, R.id.etPassword, "Board#2024");
        click(root, R.id.bOffline);
        // With no earlier login on this device, the offline button only shows a toast asking for
        // one online login.
        assertEquals(login.getString(R.string.message_at_least_on_login), ShadowToast.getTextOfLatestToast());
        // The network is restored as a connected Wi-Fi network, so that the login on the next line
        // can go online.
        shadowOf((android.net.ConnectivityManager) login.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                        android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        login = next(logout(login(login, "anna.rossi", "Board#2024")), LoginActivity.class);
        offline();
        root = root(login);
        type(root, R.id.etUsername, "anna.rossi");
        type(root, R.id.etPassword, "Board#2025");
        click(root, R.id.bOffline);
        // The second offline attempt uses a password that differs from the stored one by one
        // digit, and it is refused with a toast while no screen is started.
        assertEquals(login.getString(R.string.error_message_wrong_password), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(login).peekNextStartedActivity());
    }

    /** The recovery page opened from a link with a made-up request id. */
    private PasswordRecoveryActivity recoveryLink() {
        // The link carries the server's base URL and request id "X", which the server does not
        // know.
        return Robolectric.buildActivity(PasswordRecoveryActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(server.baseUrl().replace("/ap", "/PasswordRecovery?Server=" + server.baseUrl() + "&RequestID=X")))).setup().get();
    }

    @Test
    public void checksTheRecoveryFormsBeforeSending() {
        LoginActivity login = addServer();
        lookUp(login, "anna.rossi");
        click(root(login), R.id.tvLabelPasswordRecoveryLogin);
        View box = box(login, RecoverPasswordDialog.class);
        // With the user name field empty, the dialog sets an error on that field and sends
        // nothing.
        click(box, R.id.bRecoverPassword);
        assertEquals(login.getString(R.string.error_username_required), ((TextInputLayout) box.findViewById(R.id.etRecoverPasswordUsername)).getError());
        click(box, R.id.ivCloseRecoverPassword);
        PasswordRecoveryActivity recovery = recoveryLink();
        View root = root(recovery);
        typeIn(root, R.id.etPRUsername, "anna.rossi");
        typeIn(root, R.id.etPRNewPassword, "Spring#2025");
        // Passwords that do not match are reported first. The next pair matches but has no
        // uppercase letter, so the error moves to the new-password field.
        typeIn(root, R.id.etPRConfirmPassword, "Spring#2026");
        click(root, R.id.bConfermaCambioPassword);
        assertEquals(recovery.getString(R.string.error_message_password_differs), ((TextInputLayout) root.findViewById(R.id.etPRConfirmPassword)).getError());
        typeIn(root, R.id.etPRNewPassword, "spring#2025");
        typeIn(root, R.id.etPRConfirmPassword, "spring#2025");
        click(root, R.id.bConfermaCambioPassword);
        assertEquals(recovery.getString(R.string.message_error_password_need_uppercase), ((TextInputLayout) root.findViewById(R.id.etPRNewPassword)).getError());
        // No form was valid, so no screen was started.
        assertEquals(null, shadowOf(recovery).peekNextStartedActivity());
    }

    @Test
    public void asksForThePhonePermissionBeforeTheRecoveryLookup() {
        // With the phone-state permission denied, a valid form asks for it before any lookup.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.READ_PHONE_STATE);
        PasswordRecoveryActivity recovery = recoveryLink();
        View root = root(recovery);
        typeIn(root, R.id.etPRUsername, "anna.rossi");
        typeIn(root, R.id.etPRNewPassword, "Spring#2025");
        typeIn(root, R.id.etPRConfirmPassword, "Spring#2025");
        click(root, R.id.bConfermaCambioPassword);
        assertEquals(java.util.Arrays.asList(android.Manifest.permission.READ_PHONE_STATE),
                java.util.Arrays.asList(shadowOf(recovery).getLastRequestedPermission().requestedPermissions));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        // The result callback is called by hand with the permission granted, as the system would
        // call it after the user's answer.
        recovery.onRequestPermissionsResult(2, new String[] {android.Manifest.permission.READ_PHONE_STATE}, new int[] {0});
        // Granted, the lookup goes on; the server refuses the made-up request id.
        idleUntil("the server's answer", () -> recovery.getSupportFragmentManager().findFragmentByTag("genericError") != null);
    }

    @Test
    public void comparesAppVersionsPartByPart() {
        // The rule behind the update warning: MainActivity warns when !isUpdateRequired(app version, required minimum).
        assertTrue(VersionUtils.isUpdateRequired("1.0", ""));
        // Equal versions also return true, as does an empty minimum in the line above.
        assertTrue(VersionUtils.isUpdateRequired("1.0", "1.0"));
        assertTrue(VersionUtils.isUpdateRequired("2.0", "1.5"));
        assertTrue(!VersionUtils.isUpdateRequired("1.0", "2.0"));
        // Versions are compared part by part as numbers: in "1.5" against "1.10", 5 is less than
        // 10, so the result is false.
        assertTrue(!VersionUtils.isUpdateRequired("1.5", "1.10"));
    }

    // ---- external sign-on and the offline PIN. The providers' sign-in pages cannot open here: their SDKs
    // (registered for every test in robolectric.properties) stop where the page would open and the test hands back the
    // sign-in as the SDK delivers it.

    static final String OKTA_ISSUER = "https://acme.okta.example/oauth2/default", AZURE_ISSUER = "https://sts.windows.net/7f1c-acme/";

    /** Okta's SDK client: records the sign-in it would open Okta's page for; hands back the tokens set here. */
    @Implements(className = "com.okta.oidc.clients.web.WebAuthClientImpl", isInAndroidSdk = false)
    public static class ShadowOktaClient {
        /**
         * Set by registerCallback; the test calls it with AUTHORIZED, as the SDK would after its
         * sign-in page.
         */
        static ResultCallback<AuthorizationStatus, AuthorizationException> callback;
        /**
         * The payload of the last sign-in; its login hint is checked against the external user
         * name.
         */
        static AuthenticationPayload signIn;
        static Tokens tokens;

        @Implementation
        protected void registerCallback(ResultCallback<AuthorizationStatus, AuthorizationException> cb, Activity a) {
            // Keeps the app's callback; the real page never opens, so only the test can answer it.
            callback = cb;
        }

        @Implementation
        protected void signIn(Activity a, AuthenticationPayload payload) {
            signIn = payload;
        }

        @Implementation
        protected void signOutOfOkta(Activity a) {
            // Signing out forgets the tokens, so a later getTokens through the session client
            // returns null.
            tokens = null;
        }

        @Implementation
        protected SessionClient getSessionClient() {
            // A dynamic proxy answers getTokens with the tokens the test set and null to every
            // other SessionClient method.
            return (SessionClient) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {SessionClient.class}, (proxy, m, args) -> m.getName().equals("getTokens") ? tokens : null);
        }
    }

    /** ADAL: records the token request it would open Azure AD's page for; the test answers through its callback. */
    @Implements(className = "com.microsoft.aad.adal.AuthenticationContext", isInAndroidSdk = false)
    public static class ShadowAdalContext {
        /**
         * Holds the recorded arguments of the call. extraQueryParameters is left out, so index 5
         * is the callback that signsOnWithAzureAd calls.
         */
        static Object[] acquire;

        @Implementation
        protected void acquireToken(Activity a, String resource, String clientId, String redirectUri, String loginHint,
                PromptBehavior prompt, String extraQueryParameters,
                AuthenticationCallback<AuthenticationResult> callback) {
            acquire = new Object[] {resource, clientId, redirectUri, loginHint, prompt, callback};
        }
    }

    /** Firebase's instance id: Google Play services (which issue the push token) cannot run here; hands back a token as it would. */
    @Implements(className = "com.google.firebase.iid.FirebaseInstanceId", isInAndroidSdk = false)
    public static class ShadowFirebaseInstanceId {
        static final String TOKEN = "fcm:APA91bG-board-device";

        @Implementation
        protected com.google.android.gms.tasks.Task<com.google.firebase.iid.InstanceIdResult> getInstanceId() {
            // Tasks.forResult gives a task that is already complete, so the app's listener gets
            // the token without Play services.
            return com.google.android.gms.tasks.Tasks.forResult(new com.google.firebase.iid.InstanceIdResult() {
                @Override
                public String getId() {
                    return "board-device";
                }

                @Override
                public String getToken() {
                    return TOKEN;
                }
            });
        }
    }

    /** The provider's token for the user (its signature cannot be made or checked here). */
    private static String idpToken(String issuer, String audience, String nameClaim) {
        // iat is the current time in seconds and exp is one hour later, so the app sees the token
        // as valid.
        long t = System.currentTimeMillis() / 1000;
        java.util.Base64.Encoder b = java.util.Base64.getUrlEncoder().withoutPadding();
        // Header and claims are encoded as base64url without padding, the form JWT parts take. The
        // name claim's key varies: preferred_username for Okta, upn for Azure AD.
        return b.encodeToString("{\"alg\":\"RS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b.encodeToString(String.format("{\"iss\":\"%s\",\"aud\":\"%s\",\"sub\":\"00u7anna\",\"%s\":\"anna.rossi@acme.example\",\"iat\":%d,\"exp\":%d}",
                issuer, audience, nameClaim, t, t + 3600).getBytes(StandardCharsets.UTF_8)) + ".c2ln";
    }

    private void useOkta() {
        // The user's _External block makes the lookup pick Okta: it holds the provider, client id,
        // domain, external user name and the issuer that idpToken puts into the token.
        serverWith(data -> user(data, "anna.rossi").add("_External", JsonParser.parseString("{\"TOKEN_PROVIDER\":\"OKTA\",\"OKTA_CLIENTID\":\"0oa1board\","
                + "\"OKTA_DOMAIN\":\"" + OKTA_ISSUER + "\",\"ExternalUserName\":\"anna.rossi@acme.example\",\"_Issuer\":\"" + OKTA_ISSUER + "\"}")));
    }

    /** The user name, the hand-over to Okta's sign-in and back with its tokens, the main screen. */
    private MainActivity signOnWithOkta() throws Exception {
        LoginActivity login = addServer();
        lookUp(login, "anna.rossi");
        idleUntil("Okta's sign-in page", () -> ShadowOktaClient.signIn != null);
        assertEquals("anna.rossi@acme.example", ShadowOktaClient.signIn.getLoginHint());
        // For an external user, the password field is hidden because the provider handles the
        // sign-in.
        assertEquals(View.GONE, login.findViewById(R.id.etPassword).getVisibility());
        // The Tokens constructor is not public, so reflection builds it. The first argument is the
        // id token from idpToken, which signsOnWithOkta reads back with getIdToken.
        java.lang.reflect.Constructor<Tokens> tokens = Tokens.class.getDeclaredConstructor(String.class, String.class, String.class,
                int.class, String[].class, long.class);
        tokens.setAccessible(true);
        ShadowOktaClient.tokens = tokens.newInstance(idpToken(OKTA_ISSUER, "0oa1board", "preferred_username"), "at", "rt", 3600, new String[] {"openid", "profile"},
                System.currentTimeMillis() / 1000 + 3600);
        // The app then fetches the tokens through getSessionClient, whose proxy returns the ones
        // just set.
        ShadowOktaClient.callback.onSuccess(AuthorizationStatus.AUTHORIZED);
        idleUntil("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        return next(login, MainActivity.class);
    }

    @Test
    public void signsOnWithOkta() throws Exception {
        useOkta();
        signOnWithOkta();
        // The app uses Okta's id token as its own access token.
        assertEquals(ShadowOktaClient.tokens.getIdToken(), App.getInstance().state.principal.accessToken);
    }

    @Test
    public void signsOnWithAzureAd() throws Exception {
        serverWith(data -> user(data, "anna.rossi").add("_External", JsonParser.parseString("{\"TOKEN_PROVIDER\":\"AZUREAD\","
                + "\"AZUREAD_AUTORITY\":\"https://login.microsoftonline.com/common\",\"AZUREAD_TENANT\":\"acme.example\",\"AZUREAD_CLIENTID\":\"4a1b-board\","
                + "\"AZUREAD_AUDIENCE\":\"https://board.acme.example\",\"AZUREAD_REDIRECT\":\"https://board.acme.example/auth\","
                + "\"ExternalUserName\":\"anna.rossi@acme.example\",\"_Issuer\":\"" + AZURE_ISSUER + "\"}")));
        LoginActivity login = addServer();
        lookUp(login, "anna.rossi");
        idleUntil("Azure AD's sign-in page", () -> ShadowAdalContext.acquire != null);
        // The first five recorded arguments are checked. The resource is the configured audience
        // and the login hint is the external user name, and the prompt always shows.
        assertEquals(java.util.Arrays.asList("https://board.acme.example", "4a1b-board", "https://board.acme.example/auth", "anna.rossi@acme.example",
                PromptBehavior.Always), java.util.Arrays.asList(ShadowAdalContext.acquire).subList(0, 5));
        // AuthenticationResult is built by reflection as well. Its first argument, the token from
        // idpToken, must end up as the app's access token.
        java.lang.reflect.Constructor<AuthenticationResult> result = AuthenticationResult.class.getDeclaredConstructor(
                String.class, String.class, java.util.Date.class, boolean.class, UserInfo.class, String.class, String.class, java.util.Date.class, String.class);
        result.setAccessible(true);
        String token = idpToken(AZURE_ISSUER, "https://board.acme.example", "upn");
        ((AuthenticationCallback<AuthenticationResult>) ShadowAdalContext.acquire[5]).onSuccess(result.newInstance(
                token, "rt", new java.util.Date(System.currentTimeMillis() + 3600000), false, null, "7f1c-acme", null, null, "4a1b-board"));
        idleUntil("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        next(login, MainActivity.class);
        assertEquals(token, App.getInstance().state.principal.accessToken);
    }

    private static void enterPin(View box, String current, String next) {
        // A null current PIN leaves that field alone, as when a first PIN is set.
        if (current != null) typeIn(box, R.id.etEnterPin, current);
        // A null new PIN leaves both new-PIN fields alone, as when the PIN only unlocks the app
        // offline.
        if (next != null) {
            typeIn(box, R.id.etNewPin, next);
            typeIn(box, R.id.etConfirmNewPin, next);
        }
        click(box, R.id.tvPinOk);
    }

    @Test
    public void setsChangesAndUnlocksWithThePin() throws Exception {
        useOkta();
        // The flag turns on the PIN for offline use; the home screen then asks the external user
        // to set one.
        serverWith(data -> settings(data).getAsJsonObject("Flags").addProperty("ENABLE_PIN_FOR_MOBILE_OFFLINE", true));
        MainActivity main = signOnWithOkta();
        // Home asks the external user for a PIN for offline use.
        idleUntil("the PIN question", () -> main.getSupportFragmentManager().findFragmentById(R.id.container) != null
                && main.getSupportFragmentManager().findFragmentById(R.id.container).getChildFragmentManager().findFragmentByTag("first_pin_set") != null);
        PinDialog first = (PinDialog) main.getSupportFragmentManager().findFragmentById(R.id.container).getChildFragmentManager().findFragmentByTag("first_pin_set");
        enterPin(first.getDialog().getWindow().getDecorView(), null, "13579");
        // The profile changes it.
        click(root(main), R.id.profileBox);
        ProfileActivity profile = next(main, ProfileActivity.class);
        idleUntil("the profile", () -> {
            deliverServices(RequestService.class);
            return profile.findViewById(R.id.rlContainerPINProfile) != null && ((Spinner) profile.findViewById(R.id.sTimeZoneProfile)).getCount() > 0
                    && ((Spinner) profile.findViewById(R.id.sDateFormatProfile)).getCount() > 0;
        });
        ((Toolbar) profile.findViewById(R.id.toolbarMain)).getMenu().performIdentifierAction(R.id.action_modify, 0);
        click(root(profile), R.id.rlContainerPINProfile);
        // Changing the PIN in the profile requires the current one.
        enterPin(box(profile, PinDialog.class), "13579", "24680");
        // Offline, the new PIN opens the app.
        LoginActivity login = next(logout(main), LoginActivity.class);
        offline();
        View root = root(login);
        type(root, R.id.etUsername, "anna.rossi");
        // Offline, an external user gives only a user name, and the app asks for the PIN in a
        // dialog.
        click(root, R.id.bOffline);
        View box = box(login, PinDialog.class);
        // The old PIN is refused: no screen starts, and the dialog stays open for the next try.
        enterPin(box, "13579", null);
        assertEquals(null, shadowOf(login).peekNextStartedActivity());
        enterPin(box, "24680", null);
        next(login, MainActivity.class);
        assertTrue(App.getInstance().state.isGuest);
    }
}
