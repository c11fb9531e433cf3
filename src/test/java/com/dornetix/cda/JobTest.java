package com.dornetix.cda;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dornetix.cda.Activity.LoginActivity;
import com.dornetix.cda.Activity.MainActivity;
import com.dornetix.cda.Activity.ServerSelectionActivity;
import com.dornetix.cda3.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import devicekeystore.AndroidKeyStoreProvider;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the job tests: the backend stand-in on a fresh copy of its data set, the device key store,
 * and the steps a user takes, run through the app's own activities.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {
    protected StubServer server;
    private Path serverData;

    @Before
    public void startServer() throws Exception {
        Path from = Paths.get("stubs/server/data"), data = Files.createTempDirectory("stubserver");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator)
                if (!Files.isDirectory(p)) {
                    Path to = data.resolve(from.relativize(p));
                    Files.createDirectories(to.getParent());
                    Files.copy(p, to);
                }
        }
        server = StubServer.start(0, serverData = data.resolve("data.json"));
        AndroidKeyStoreProvider.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (Boolean.getBoolean("log")) org.robolectric.shadows.ShadowLog.stream = System.out;
    }

    /**
     * Each test starts the app as a new process: the app's static singletons and caches left by an earlier test in
     * this JVM (which would still hold that test's App, database and paths) are cleared, the shared instances of the
     * singletons and dialogs included.
     */
    @Before
    public void freshProcess() throws Exception {
        try (Stream<Path> classes = Files.walk(Paths.get("target/classes/com/dornetix/cda"))) {
            for (Path p : (Iterable<Path>) classes::iterator) {
                String name = p.toString().replace("target/classes/", "").replace('/', '.');
                if (!name.endsWith(".class") || name.contains("$") || name.equals("com.dornetix.cda.App.class")) continue;
                for (java.lang.reflect.Field f : Class.forName(name.substring(0, name.length() - 6), false, getClass().getClassLoader()).getDeclaredFields())
                    if (f.getName().equals("instance") && java.lang.reflect.Modifier.isStatic(f.getModifiers()) && !java.lang.reflect.Modifier.isFinal(f.getModifiers())) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
            }
        }
        String[][] statics = {{"Utils.RequestManager", "pendingResponseCount",
                "unsyncedNotes", "unsyncedVersions", "unsyncedMessages"}, {"Helpers.ServerVersionChecker", "versionResults"},
                {"Helpers.ThemeStorage", "themeDir", "themeDirPath", "themeColorHex"}, {"DataSource.CDADataSource", "database", "dbHelper"},
                {"Helpers.LocalFileManager", "attachmentsDir", "versionsDir", "tempDir", "notesDir", "attachmentsPath",
                        "versionsPath", "notesPath", "tempPath", "cipher"}, {"Utils.SyncResponseParser", "meetingAttachments"}};
        for (String[] c : statics)
            for (int i = 1; i < c.length; i++) {
                java.lang.reflect.Field f = Class.forName("com.dornetix.cda." + c[0]).getDeclaredField(c[i]);
                f.setAccessible(true);
                f.set(null, f.getType() == int.class ? (Object) 0 : null);
            }
        com.dornetix.cda.Helpers.LocaleManager.setLanguage(""); // the device's language, as at a process start
    }

    /** The server comes back at the same address with its data, after a test stopped it (server.stop()) as when it is down. */
    protected void restartServer(int port) throws java.io.IOException {
        server = StubServer.start(port, serverData);
    }

    /** The record service, bound as Android binds the app's own service (the meeting screens and the viewer bind it). */
    protected com.dornetix.cda.Services.RecordService recordService;

    @Before
    public void bindableRecordService() {
        android.app.Application a = RuntimeEnvironment.getApplication();
        recordService = Robolectric.buildService(com.dornetix.cda.Services.RecordService.class).create().get();
        shadowOf(a).setComponentNameAndServiceForBindService(new android.content.ComponentName(a, com.dornetix.cda.Services.RecordService.class),
                recordService.onBind(new Intent(a, com.dornetix.cda.Services.RecordService.class)));
    }

    /** Answers still on their way when a test ends are delivered to it, not to the next test; then the server stops. */
    @After
    public void stopServer() {
        settle();
        server.stop();
    }

    /** Runs the main looper (and so the answers of the background requests) until the condition holds. */
    protected static void idleUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what + "; last toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs the main looper until no background task of the app runs (but the share server's socket, which stays), so
     *  that all answers have been handled. */
    protected static void settle() {
        idleUntil("the app's background tasks", () -> Thread.getAllStackTraces().values().stream().map(java.util.Arrays::toString)
                .noneMatch(stack -> stack.contains("android.os.AsyncTask$") && !stack.contains("SocketTask")));
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity that the given one started, created and resumed as Android would. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from.getClass().getSimpleName(), intent);
        assertEquals(type.getName(), String.valueOf(intent.getComponent() == null ? intent : intent.getComponent().getClassName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static <T extends DialogFragment> T dialog(FragmentActivity activity, Class<T> type) {
        idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        fail("no " + type.getSimpleName() + " shown");
        return null;
    }

    protected static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    protected static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    /** What another device of the user (e.g. the web portal) sends to the server. */
    protected void post(String command, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/" + command).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{\"userName\":\"anna.rossi\",\"pwd\":\"Board#2024\"," + body + "}").getBytes(StandardCharsets.UTF_8));
        }
        String answer = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(answer, answer.contains("\"TYPE\":\"DATA\""));
    }

    /** The login screen sends a new user to the server screen, where the server's address is added. */
    protected LoginActivity addServer() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();
        ServerSelectionActivity servers = next(login, ServerSelectionActivity.class);
        addServer(servers, "Board", server.baseUrl().replace("http://", "").replace("/ap", ""));
        servers.getWindow().getDecorView().findViewWithTag("SELECT:0").performClick();
        idle();
        return next(servers, LoginActivity.class);
    }

    /** The server screen's "+" and its dialog, with the http:// scheme chosen. */
    protected static void addServer(ServerSelectionActivity servers, String name, String address) {
        click(servers.getWindow().getDecorView(), R.id.ibServerPlus);
        View dialog = dialog(servers, com.dornetix.cda.Dialog.AddServerDialog.class).getDialog().getWindow().getDecorView();
        android.widget.Spinner scheme = dialog.findViewById(R.id.dialogAddServerConnectionType);
        for (int i = 0; i < scheme.getCount(); i++)
            if ("http://".equals(scheme.getItemAtPosition(i).toString())) scheme.setSelection(i);
        type(dialog, R.id.dialogAddServerConnectionName, name);
        type(dialog, R.id.dialogAddServerURL, address);
        click(dialog, R.id.dialogAddServerSubmit);
    }

    /** Logs in with user name and password; returns the main screen. */
    protected MainActivity login(String user, String password) {
        return login(addServer(), user, password);
    }

    /** On the login screen shown: user name and password; returns the main screen. */
    protected static MainActivity login(LoginActivity login, String user, String password) {
        enterCredentials(login, user, password);
        idleUntil("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        return next(login, MainActivity.class);
    }

    /** Logs out from the drawer once the answers in flight are in (an answer stored after the logout would meet the closed database). */
    protected static MainActivity logout(MainActivity main) {
        settle();
        withText(main.getWindow().getDecorView(), main.getString(R.string.title_logout)).performClick();
        idle();
        return main;
    }

    protected static View withText(View root, String text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertTrue("no view says " + text, !found.isEmpty());
        return found.get(0);
    }

    /** Types the user name, leaves the field (the app looks the user up then), types the password and taps Login. */
    protected static void enterCredentials(LoginActivity login, String user, String password) {
        View root = login.getWindow().getDecorView();
        root.findViewById(R.id.etUsername).requestFocus();
        type(root, R.id.etUsername, user);
        root.findViewById(R.id.etPassword).requestFocus();
        idleUntil("the user's lookup", () -> App.getInstance().state.principal != null);
        type(root, R.id.etPassword, password);
        click(root, R.id.bLogin);
    }

    /** Delivers the services the app started, as the system would (an IntentService handles its intent on its own thread); started services of other classes are dropped. */
    @SafeVarargs
    protected static void deliverServices(Class<? extends android.app.Service>... types) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            for (Class<? extends android.app.Service> type : types)
                if (type.getName().equals(intent.getComponent().getClassName())) {
                    if (android.app.IntentService.class.isAssignableFrom(type))
                        Robolectric.buildIntentService(type.asSubclass(android.app.IntentService.class), intent).create().startCommand(0, 1);
                    else Robolectric.buildService(type, intent).create().startCommand(0, 1);
                }
        idle();
    }

    /** Also fresh per test: the viewer's cast hand-over state, the media router (a library singleton keeping the old
     *  App) and the file provider's roots (kept from the old app's data folder). */
    @Before
    public void freshViewerAndRouter() throws Exception {
        for (String[] f : new String[][]{{"Activity.DocumentActivity", "pageState"},
                {"Activity.DocumentActivity", "castRoute"}}) {
            java.lang.reflect.Field field = Class.forName("com.dornetix.cda." + f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        java.lang.reflect.Field router = androidx.mediarouter.media.MediaRouter.class.getDeclaredField("sGlobal");
        router.setAccessible(true);
        router.set(null, null);
        androidx.mediarouter.media.MediaRouter.getInstance(RuntimeEnvironment.getApplication());
        java.lang.reflect.Field paths = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((java.util.Map<?, ?>) paths.get(null)).clear();
    }
}
