package com.dornetix.cda;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.view.Display;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.RecyclerView;

import com.dornetix.cda.Activity.MainActivity;
import com.dornetix.cda.Activity.PrepareDocumentActivity;
import com.dornetix.cda.DataSource.MeetingDataSource;
import com.dornetix.cda.Dialog.ShareAttachmentDialog;
import com.dornetix.cda.FCM.CDAMessagingService;
import com.dornetix.cda.Fragment.SingleMeetingFragment;
import com.dornetix.cda.Helpers.LocalFileManager;
import com.dornetix.cda.Services.ArchivesService;
import com.dornetix.cda.Services.MirroringService;
import com.dornetix.cda.Services.RecordService;
import com.dornetix.cda.Services.RequestService;
import com.dornetix.cda.Services.ShareServerService;
import com.dornetix.cda.Services.UpdateUserStatsService;
import com.dornetix.cda.Services.UserSurveysService;
import com.dornetix.cda.Utils.ServiceManager;
import com.dornetix.cda3.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDisplayManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;


import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs the system or other apps start: push, invitation receiver, providers, share socket, background services. */
public class SystemJobsTest extends JobTest {
    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** A push as Google Play services delivers it: the FCM broadcast to Firebase's receiver, which binds the messaging service. */
    private static void push(String... data) {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app().getPackageName());
        CDAMessagingService service = Robolectric.buildService(CDAMessagingService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(event, new ComponentName(app(), CDAMessagingService.class), service.onBind(event));
        Intent fcm = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app().getPackageName())
                .putExtra("from", "1234567890").putExtra("google.message_id", "0:" + System.nanoTime());
        for (int i = 0; i < data.length; i += 2) fcm.putExtra(data[i], data[i + 1]);
        app().sendBroadcast(fcm);
    }

    private static Notification shown(int id) {
        idleUntil("the notification", () -> shadowOf(notifications()).getNotification(id) != null);
        return shadowOf(notifications()).getNotification(id);
    }

    private String[] invitation(String maybe) {
        return new String[] {"title", "Invitation", "text", "Audit committee", "action", "MEETING_INVITATION",
                "INVITE_MPID", "INV-AUDIT-ANNA", "INVITE_URL", server.baseUrl().replace("http://", ""), "INVITE_TYPE", "1", "MAYBE_ENABLED", maybe};
    }

    /** The next intent the app started for a service of the given type (waits for it; skips the others). */
    private static Intent started(Class<?> type) {
        return started(type, null);
    }

    /** The same, for the request service's given command. */
    private static Intent started(Class<?> type, ServiceManager.ServiceType command) {
        Intent[] found = new Intent[1];
        idleUntil(type.getSimpleName() + "'s start", () -> {
            Intent i;
            while ((i = shadowOf(app()).getNextStartedService()) != null)
                if (type.getName().equals(i.getComponent().getClassName()) && (command == null || command == i.getSerializableExtra("CommandService"))) {
                    found[0] = i;
                    return true;
                }
            return false;
        });
        return found[0];
    }

    /** Runs the next service the app started of the given type, as the system starts it. */
    private static <T extends android.app.Service> ServiceController<T> start(Class<T> type) {
        return Robolectric.buildService(type, started(type)).create().startCommand(0, 1);
    }

    /** An invitation push shows a notification with its text and the three answer buttons. */
    @Test
    public void pushShowsInvitation() {
        push(invitation("true"));
        Notification n = shown(1);
        assertEquals("Invitation", shadowOf(n).getContentTitle());
        assertEquals("Audit committee", shadowOf(n).getContentText());
        assertEquals(3, n.actions.length);
        assertEquals("Maybe", n.actions[1].title);
    }

    /** Rules: a plain notification payload, an invitation without its id (no buttons) and one without "maybe". */
    @Test
    public void pushKinds() {
        push("gcm.notification.e", "1", "gcm.notification.title", "News", "gcm.notification.body", "Minutes published");
        assertEquals("News", shadowOf(shown(0)).getContentTitle());
        assertNotNull(notifications().getNotificationChannel("notification_id"));
        assertEquals("notification_id", shown(0).getChannelId());
        String[] noId = invitation("true");
        noId[7] = "";
        push(noId);
        assertNull(shown(1).actions);
        notifications().cancel(1);
        push(invitation("false"));
        Notification n = shown(1);
        assertEquals(2, n.actions.length);
        assertEquals("Refuse", n.actions[1].title);
    }

    /** The notification's Maybe button answers the invitation at the server and clears the notification. */
    @Test
    public void answersInvitationFromNotification() throws Exception {
        login("anna.rossi", "Board#2024");
        push(invitation("true"));
        shown(1).actions[1].actionIntent.send();
        idleUntil("the answer", () -> server.record("Invites", "InviteId", "INV-AUDIT-ANNA").contains("\"_Answer\":\"MaybeInvite\""));
        assertNull(shadowOf(notifications()).getNotification(1));
    }

    /** After login the app joins the share socket; the drawer shows it online. */
    @Test
    public void joinsShareSocket() {
        MainActivity main = login("anna.rossi", "Board#2024");
        idleUntil("the share login", () -> server.shareUsers().contains("P-ANNA"));
        idleUntil("the online icon", () -> shadowOf(((ImageView) main.findViewById(R.id.ibSettings)).getDrawable()).getCreatedFromResId() == R.mipmap.ic_ss_online);
    }

    /** A mail app reads the document the viewer sends, through the e-mail provider; the plain copy goes once read. */
    @Test
    public void mailAppReadsDocument() throws Exception {
        open(login("anna.rossi", "Board#2024"), "AT-AGENDA");
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/files/agenda.pdf")),
                read("content://com.dornetix.cda.email/AT-AGENDA/Agenda.pdf"));
        idle();
        assertFalse(new File(LocalFileManager.getTempPath(), "Agenda.pdf").exists());
    }

    /** Another app views the document through the file provider, with the type from its name. */
    @Test
    public void otherAppViewsDocument() throws Exception {
        open(login("anna.rossi", "Board#2024"), "AT-AGENDA");
        Uri uri = Uri.parse("content://com.dornetix.cda3.file/AT-AGENDA/Agenda.pdf");
        assertEquals("application/pdf", app().getContentResolver().getType(uri));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/files/agenda.pdf")), read(uri.toString()));
    }

    /** The meeting's documents, fetched if stale, go to another app as FileProvider content it can read. */
    @Test
    public void sharesMeetingFilesWithAnotherApp() throws Exception {
        MainActivity main = login("anna.rossi", "Board#2024");
        serveUntil("Home's sync", () -> MeetingDataSource.getMeetingById("M-BOARD-Q3") != null);
        click(main.getWindow().getDecorView(), R.id.bMeetings);
        serveUntil("the meeting in the list", () -> main.getCurrentFragment().getView() != null && main.getCurrentFragment().getView().findViewWithTag("MID:M-BOARD-Q3") != null);
        main.getCurrentFragment().getView().findViewWithTag("MID:M-BOARD-Q3").performClick();
        serveUntil("the meeting's documents", () -> main.getCurrentFragment() instanceof SingleMeetingFragment
                && ((RecyclerView) main.getCurrentFragment().getView().findViewById(R.id.rvSingleMeetingPoints)).getAdapter() != null);
        shadowOf(main).clickMenuItem(R.id.action_share_meeting);
        View share = dialog(main, ShareAttachmentDialog.class).getDialog().getWindow().getDecorView();
        click(share, R.id.tvAttachmentShareSelectAll);
        click(share, R.id.tvAttachmentShare);
        idleUntil("the share intent", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent send = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        List<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(3, files.size());
        Uri agenda = files.stream().filter(u -> u.getPath().endsWith("/Agenda.pdf")).findFirst().get();
        assertEquals("com.dornetix.cda3.provider", agenda.getAuthority());
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/files/agenda.pdf")), read(agenda.toString()));
    }

    /** Waits, delivering the request services the app starts meanwhile. */
    private static void serveUntil(String what, BooleanSupplier condition) {
        idleUntil(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            deliverServices(RequestService.class);
            return condition.getAsBoolean();
        });
    }

    /** Rules: nothing is served for an unknown document, an address without a file name, or once the user logged out. */
    @Test
    public void providersServeOnlyTheSessionsDocuments() throws Exception {
        MainActivity main = login("anna.rossi", "Board#2024");
        open(main, "AT-AGENDA");
        assertEquals("application/octet-stream", app().getContentResolver().getType(Uri.parse("content://com.dornetix.cda.email/AT-AGENDA/Agenda.pdf")));
        unreadable("content://com.dornetix.cda.email/AT-NONE/None.pdf");
        unreadable("content://com.dornetix.cda3.file/AT-AGENDA");
        logout(main);
        unreadable("content://com.dornetix.cda.email/AT-AGENDA/Agenda.pdf");
        unreadable("content://com.dornetix.cda3.file/AT-AGENDA/Agenda.pdf");
    }

    /** The resolver gives no stream (the provider opened nothing) or reports the file missing. */
    private static void unreadable(String uri) throws Exception {
        try {
            assertNull(uri + " was served", read(uri));
        } catch (FileNotFoundException expected) {
        }
    }

    /** Record: the recording's chunks reach the server while recording and when it stops. */
    @Test
    public void recordsMeetingAudio() throws Exception {
        login("anna.rossi", "Board#2024");
        Intent bind = new Intent(app(), RecordService.class);
        RecordService recorder = ((RecordService.RecordBinder) Robolectric.buildService(RecordService.class, bind).create().get().onBind(bind)).getService();
        recorder.initialize(MediaRecorder.AudioSource.MIC, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        recorder.setFilePath(new File(app().getCacheDir(), "record.wav").getPath());
        recorder.prepare("M-BOARD-Q3");
        recorder.start2();
        assertTrue(recorder.isRecording());
        recorder.onPeriodicNotification(null);
        recorder.stopRecording(false);
        String srid = recorder.getSessionId();
        idleUntil("the recording's end", () -> String.valueOf(server.record("Recordings", "SRID", srid)).contains("\"Ended\""));
        assertTrue(server.record("Recordings", "SRID", srid).contains("\"Chunks\":2"));
    }

    /**
     * Mirroring: on the Cast device's display the service builds its presentation and turns to the preview page.
     * No Cast device here: the display is a plain one, on which the Cast SDK's presentation window can't be shown.
     */
    @Test
    public void mirroringShowsPreviewOnCastDisplay() {
        DisplayManager dm = (DisplayManager) app().getSystemService(Context.DISPLAY_SERVICE);
        Display cast = dm.getDisplay(ShadowDisplayManager.addDisplay("w640dp-h360dp"));
        MirroringService service = Robolectric.buildService(MirroringService.class).create().get();
        service.onCreatePresentation(cast);
        SurfaceView preview = service.getPreviewSurface();
        assertSame(preview, ((ViewFlipper) preview.getParent()).getCurrentView());
        assertTrue(service.getPreviewMetrics().width > 0);
        service.onDismissPresentation();
        assertNull(service.getPreviewSurface());
    }

    /** Share server: when the share server drops the socket, the share-server service connects again. */
    @Test
    public void reconnectsShareSocketAfterDrop() {
        MainActivity main = login("anna.rossi", "Board#2024");
        idleUntil("the share login", () -> server.shareUsers().contains("P-ANNA"));
        server.dropShareClients();
        ServiceController<ShareServerService> service = start(ShareServerService.class);
        idleUntil("the share login again", () -> server.shareUsers().contains("P-ANNA"));
        idleUntil("the online icon", () -> shadowOf(((ImageView) main.findViewById(R.id.ibSettings)).getDrawable()).getCreatedFromResId() == R.mipmap.ic_ss_online);
        idleUntil("the service's stop", () -> !ServiceManager.getInstance().runningServices.containsKey(ServiceManager.ServiceType.SHARE_SERVER_SERVICE));
        service.destroy();
    }

    /** User stats: Home's upload service sends what is pending (here the disclaimers to fetch) and stops once answered. */
    @Test
    public void uploadsPendingStats() {
        login("anna.rossi", "Board#2024");
        Robolectric.buildIntentService(UpdateUserStatsService.class, started(UpdateUserStatsService.class)).handleIntent();
        idleUntil("the disclaimers", () -> App.getInstance().state.disclaimers != null);
        idleUntil("the service's stop", () -> !ServiceManager.getInstance().runningServices.containsKey(ServiceManager.ServiceType.UPDATE_STATS));
    }

    /** Archives: a company's folder asked from the documents screen is loaded by the archives service and shown. */
    @Test
    public void loadsFolderArchive() {
        MainActivity main = login("anna.rossi", "Board#2024");
        click(main.getWindow().getDecorView(), R.id.bDocuments);
        idleUntil("the companies", () -> main.findViewById(R.id.rvFileListItemsContainer) != null
                && main.findViewById(R.id.rvFileListItemsContainer).findViewWithTag("FID:F-ACME-ROOT") != null);
        main.findViewById(R.id.rvFileListItemsContainer).findViewWithTag("FID:F-ACME-ROOT").performClick();
        Robolectric.buildIntentService(ArchivesService.class, started(ArchivesService.class)).handleIntent();
        idleUntil("the company's folder", () -> main.findViewById(R.id.rvFileListItemsContainer).findViewWithTag("FID:F-ACME-POL") != null);
        assertTrue(App.getInstance().state.archivesSynced);
        assertFalse(ServiceManager.getInstance().runningServices.containsKey(ServiceManager.ServiceType.GET_ARCHIVES));
    }

    /** User surveys: the survey count after login shows on the drawer's survey button. */
    @Test
    public void countsSurveysToComplete() {
        MainActivity main = login("anna.rossi", "Board#2024");
        Robolectric.buildIntentService(UserSurveysService.class, started(UserSurveysService.class)).handleIntent();
        idleUntil("the survey count", () -> "1".equals(((TextView) main.findViewById(R.id.bSurvey).findViewById(R.id.tvCounterButtonMenu)).getText().toString()));
    }

    private static byte[] read(String uri) throws Exception {
        try (InputStream in = app().getContentResolver().openInputStream(Uri.parse(uri))) {
            return in == null ? null : in.readAllBytes();
        }
    }

    /** The document opened from a list, fetched and stored on the device, up to the viewer's start. */
    private static void open(MainActivity main, String atid) {
        Intent intent = new Intent(main, PrepareDocumentActivity.class).putExtra("ATTACHMENTID", atid);
        PrepareDocumentActivity prepare = Robolectric.buildActivity(PrepareDocumentActivity.class, intent).setup().get();
        idleUntil("the viewer", () -> shadowOf(prepare).peekNextStartedActivity() != null);
    }
}
