package com.dornetix.cda;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.dornetix.cda.Activity.DocumentActivity;
import com.dornetix.cda.Activity.EntryActivity;
import com.dornetix.cda.Activity.LoginActivity;
import com.dornetix.cda.Activity.MainActivity;
import com.dornetix.cda.Activity.PrepareDocumentActivity;
import com.dornetix.cda.Dialog.DisclaimerDialog;
import com.dornetix.cda.Dialog.DocumentMenuDialog;
import com.dornetix.cda.Dialog.GenericDialog;
import com.dornetix.cda.Dialog.ImportExternalDocumentDialog;
import com.dornetix.cda.Dialog.NewsDialog;
import com.dornetix.cda.Dialog.OpenWithDialog;
import com.dornetix.cda.Dialog.SignatureDocumentDialogActivity;
import com.dornetix.cda.Dialog.TwoStepCodeDialog;
import com.dornetix.cda.Dialog.UploadAttachmentDialog;
import com.dornetix.cda.Fragment.FileExplorerFragment;
import com.dornetix.cda.Fragment.StreamingFragment;
import com.dornetix.cda.Services.ArchivesService;
import com.dornetix.cda.Services.RequestService;
import com.dornetix.cda.Services.UpdateUserStatsService;
import com.dornetix.cda.DataSource.AttachmentVersionDataSource;
import com.dornetix.cda.DataSource.NoteDataSource;
import com.dornetix.cda.Helpers.LocalFileManager;
import com.dornetix.cda3.R;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Documents, archives and signatures. */
public class DocumentJobsTest extends JobTest {
    /** The audio recorder's service, as the system binds it for the viewer. */
    /** Lets 50 ms pass on the main thread's clock, so that the app's delayed steps come due; true. */
    private static boolean ticked() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return true;
    }

    /** The names the explorer's list shows. */
    private static List<String> names(MainActivity main) {
        List<String> r = new ArrayList<>();
        RecyclerView list = main.findViewById(R.id.rvFileListItemsContainer);
        if (list == null || !list.isShown() || list.getAdapter() == null) return r;
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++)
            r.add(((TextView) list.getChildAt(i).findViewById(R.id.tvNameFileExplorerAdapter)).getText().toString());
        return r;
    }

    private static View row(MainActivity main, String tag) {
        return main.findViewById(R.id.rvFileListItemsContainer).findViewWithTag(tag);
    }

    /** Runs the services of this kind that the app started, as the system delivers their intents. */
    private static void run(Class<? extends IntentService> type) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            if (type.getName().equals(intent.getComponent().getClassName())) Robolectric.buildIntentService(type, intent).handleIntent();
    }

    /** Taps a folder's row: the archive service fetches it and the list shows it, with the given entry. */
    private static void openFolder(MainActivity main, String fid, String entry) {
        row(main, "FID:" + fid).performClick();
        idle();
        run(ArchivesService.class);
        idleUntil(entry, () -> names(main).contains(entry));
    }

    /** Taps a document's row: it is fetched and the viewer starts, through the preparing screen. */
    private static DocumentActivity viewer(MainActivity main, String atid) {
        settle();
        row(main, "ATID:" + atid).performClick();
        return viewer(main);
    }

    private static DocumentActivity viewer(MainActivity main) {
        idleUntil("the preparing screen", () -> ticked() && shadowOf(main).peekNextStartedActivity() != null);
        PrepareDocumentActivity prepare = next(main, PrepareDocumentActivity.class);
        idleUntil("the viewer", () -> shadowOf(prepare).peekNextStartedActivity() != null);
        DocumentActivity doc = next(prepare, DocumentActivity.class);
        idleUntil("the document", () -> doc.getPdfFragment() != null && doc.getTitle() != null);
        return doc;
    }

    private MainActivity documents() {
        return documents(login("anna.rossi", "Board#2024"));
    }

    private static MainActivity documents(MainActivity main) {
        click(main.getWindow().getDecorView(), R.id.bDocuments);
        idleUntil("the companies", () -> main.getCurrentFragment() instanceof FileExplorerFragment && names(main).size() > 0);
        return main;
    }

    /** The drawer's Documents shows the companies; a company opens its folder, a folder its documents. */
    @Test
    public void browsesCompanyDocuments() {
        MainActivity main = documents();
        assertEquals(List.of("Acme Holding S.p.A.", "Nord Energia S.r.l."), names(main));
        openFolder(main, "F-ACME-ROOT", "Policies");
        openFolder(main, "F-ACME-POL", "Code of conduct");
        assertEquals(List.of("Code of conduct", "Code of conduct 2023", "Remarks"), names(main));
    }

    /** Opens the Policies folder of Acme from the documents screen. */
    private MainActivity policies() {
        return policies(documents());
    }

    private static MainActivity policies(MainActivity main) {
        openFolder(main, "F-ACME-ROOT", "Policies");
        openFolder(main, "F-ACME-POL", "Code of conduct");
        return main;
    }

    /** A document's row downloads it, keeps it on the device and starts the viewer with it. */
    @Test
    public void opensDocumentInViewer() throws Exception {
        assertEquals("Code of conduct", viewer(policies(), "AT-POLICY").getTitle().toString());
        // Kept on the device (encrypted) as the server sent it.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/files/policy.pdf")), LocalFileManager.readAttachmentContent("AT-POLICY", "pdf"));
    }

    /** The toolbar's star lists my favourites, fetched from the server. */
    @Test
    public void listsFavourites() {
        MainActivity main = login("anna.rossi", "Board#2024");
        click(main.getWindow().getDecorView(), R.id.toolbarButtonFavorites);
        idleUntil("the favourites", () -> names(main).size() > 0);
        assertEquals(List.of("Code of conduct"), names(main));
    }

    /** The favourites screen's second tab lists the documents I have personal versions of. */
    @Test
    public void listsPersonalVersions() {
        MainActivity main = login("anna.rossi", "Board#2024");
        click(main.getWindow().getDecorView(), R.id.toolbarButtonFavorites);
        idleUntil("the favourites", () -> names(main).size() > 0);
        click(main.getWindow().getDecorView(), R.id.llLabelDocumentiVersioniPersonali);
        idleUntil("the personal versions", () -> names(main).contains("Plan 2025"));
        assertEquals(List.of("Plan 2025"), names(main));
    }

    /** Opening a document loads my revisions and notes of it. */
    @Test
    public void loadsRevisionsAndNotesOfOpenDocument() {
        viewer(nord(), "AT-NORD-PLAN");
        run(RequestService.class);
        idleUntil("the revision", () -> AttachmentVersionDataSource.getAllVersionsOfAttachmentId("AT-NORD-PLAN").size() == 1);
        idleUntil("the note", () -> NoteDataSource.getNotesOfAttachment("AT-NORD-PLAN", false).size() == 1);
        assertEquals("Ask about the wind farm.", NoteDataSource.getNotesOfAttachment("AT-NORD-PLAN", false).get(0).description);
    }

    /** Opens the folder of Nord, which holds a document of mine. */
    private MainActivity nord() {
        MainActivity main = documents();
        openFolder(main, "F-NORD-ROOT", "Plan 2025");
        return main;
    }

    /** A dialog shown by the activity or by any of its fragments. */
    private static <T extends DialogFragment> T find(FragmentActivity activity, Class<T> type) {
        idle();
        List<Fragment> all = new ArrayList<>(activity.getSupportFragmentManager().getFragments());
        for (int i = 0; i < all.size(); i++) {
            if (type.isInstance(all.get(i))) return type.cast(all.get(i));
            all.addAll(all.get(i).getChildFragmentManager().getFragments());
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    /** The views of a dialog's window. */
    private static View shown(FragmentActivity activity, Class<? extends DialogFragment> type) {
        return find(activity, type).getDialog().getWindow().getDecorView();
    }

    /** The message of the app's message dialog on screen, or null. */
    private static String message(FragmentActivity activity) {
        idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof GenericDialog && f.getView() != null) return ((TextView) f.getView().findViewById(R.id.tvMessageGenericDialog)).getText().toString();
        return null;
    }

    /** The "more" menu of a row. */
    private static View menu(MainActivity main, String atid) {
        ((View) row(main, "ATID:" + atid).getParent()).findViewById(R.id.llMoreIcon).performClick();
        return shown(main, DocumentMenuDialog.class);
    }

    /** My document's menu deletes it at the server and from the list. */
    @Test
    public void deletesMyDocument() {
        MainActivity main = nord();
        click(menu(main, "AT-NORD-PLAN"), R.id.docMenuDelete);
        click(shown(main, GenericDialog.class), R.id.tvRightButtonGenericDialog);
        idleUntil("the deletion", () -> !names(main).contains("Plan 2025"));
        assertNull(server.record("Attachments", "ATID", "AT-NORD-PLAN"));
    }

    /** "open with" of a text document, in the app: the server converts it and the viewer shows it. */
    @Test
    public void opensWithTheApp() {
        MainActivity main = policies();
        click(menu(main, "AT-REMARKS"), R.id.docMenuOpenWith);
        click(shown(main, OpenWithDialog.class), R.id.cvOpenWithCda);
        assertEquals("Remarks", viewer(main).getTitle().toString());
    }

    /** "open with" another app hands the original file to the system's chooser through the app's provider. */
    @Test
    public void opensWithAnotherApp() throws Exception {
        MainActivity main = policies();
        click(menu(main, "AT-REMARKS"), R.id.docMenuOpenWith);
        click(shown(main, OpenWithDialog.class), R.id.cvOpenWithExternalApp);
        idleUntil("the preparing screen", () -> ticked() && shadowOf(main).peekNextStartedActivity() != null);
        PrepareDocumentActivity prepare = next(main, PrepareDocumentActivity.class);
        idleUntil("the chooser", () -> shadowOf(prepare).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(prepare).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", view.getType());
        // Read as the other app would (the descriptor stays open: closing it needs JVM access the host's runner does not grant).
        ParcelFileDescriptor file = prepare.getContentResolver().openFileDescriptor(view.getData(), "r");
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/files/remarks.txt")), new FileInputStream(file.getFileDescriptor()).readAllBytes());
    }

    /** In the list of my personal versions, a document's swipe area deletes my versions of it, here and at the server. */
    @Test
    public void deletesMyVersionsOfDocument() {
        MainActivity main = login("anna.rossi", "Board#2024");
        click(main.getWindow().getDecorView(), R.id.toolbarButtonFavorites);
        idleUntil("the favourites", () -> names(main).size() > 0);
        click(main.getWindow().getDecorView(), R.id.llLabelDocumentiVersioniPersonali);
        idleUntil("the personal versions", () -> names(main).contains("Plan 2025"));
        row(main, "DELETELOCAL:AT-NORD-PLAN").performClick();
        click(shown(main, GenericDialog.class), R.id.tvRightButtonGenericDialog);
        idleUntil("the deletion", () -> AttachmentVersionDataSource.getAllVersionsOfAttachmentId("AT-NORD-PLAN").isEmpty());
        assertNull(server.record("Revisions", "HATID", "HV-PLAN-ANNA"));
    }

    /** A document's menu opens its discussions in the right drawer, fetched from the server. */
    @Test
    public void discussesDocument() {
        MainActivity main = policies();
        click(menu(main, "AT-POLICY"), R.id.docMenuConversations);
        run(RequestService.class);
        View drawer = main.findViewById(R.id.conversation_drawer);
        idleUntil("the topics", () -> {
            RecyclerView list = drawer.findViewById(R.id.rvTopicContainer);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
        });
        RecyclerView topics = drawer.findViewById(R.id.rvTopicContainer);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, ((DrawerLayout) main.findViewById(R.id.activity_background)).getDrawerLockMode(GravityCompat.END));
        assertEquals("Code of conduct", ((TextView) drawer.findViewById(R.id.tvConversationName)).getText().toString());
        topics.measure(0, 0);
        topics.layout(0, 0, 1080, 2000);
        assertEquals("Gifts from suppliers", ((TextView) topics.getChildAt(0).findViewById(R.id.tvTopicName)).getText().toString());
    }

    /** The toolbar's signature button lists the documents awaiting my signature; "show all" opens them as a list. */
    @Test
    public void listsDocumentsToSign() {
        MainActivity main = login("anna.rossi", "Board#2024");
        idleUntil("the signature button", () -> main.findViewById(R.id.ib_signature) != null);
        click(main.getWindow().getDecorView(), R.id.ib_signature);
        View popup = shown(main, NewsDialog.class);
        click(popup, R.id.tvNewsShowAll);
        idleUntil("the documents to sign", () -> names(main).size() > 0);
        assertEquals(List.of("Budget 2025"), names(main));
    }

    /** With signatures confirmed by SMS code, opens the document to sign from the list of documents to sign; returns its signature panel. */
    private SignatureDocumentDialogActivity signaturePanel() {
        server.administer(data -> data.getAsJsonObject("Settings").getAsJsonObject("Flags").addProperty("DIGITAL_SIGNATURE_OTP", true));
        MainActivity main = login("anna.rossi", "Board#2024");
        run(UpdateUserStatsService.class); // started by Home: it also fetches the disclaimers
        idleUntil("the disclaimers", () -> App.getInstance().state.disclaimers != null);
        idleUntil("the signature button", () -> main.findViewById(R.id.ib_signature) != null);
        click(main.getWindow().getDecorView(), R.id.ib_signature);
        click(shown(main, NewsDialog.class), R.id.tvNewsShowAll);
        idleUntil("the documents to sign", () -> names(main).size() > 0);
        DocumentActivity doc = viewer(main, "AT-BUDGET");
        click(doc.getWindow().getDecorView(), R.id.fabSignAttachment);
        Intent intent = shadowOf(doc).getNextStartedActivity();
        assertEquals(SignatureDocumentDialogActivity.class.getName(), intent.getComponent().getClassName());
        // The panel's window shows before the server answers, as on a device (the first frame comes before the reply).
        SignatureDocumentDialogActivity panel = Robolectric.buildActivity(SignatureDocumentDialogActivity.class, intent)
                .create().start().postCreate(null).visible().resume().postResume().get();
        RecyclerView signers = panel.findViewById(R.id.rvListUserSignatureFragment);
        idleUntil("the signers", () -> signers.getAdapter() != null && signers.getAdapter().getItemCount() == 2);
        return panel;
    }

    /** The viewer's sign button, the disclaimer and the code sent by SMS sign the document at the server. */
    @Test
    public void signsDocumentWithSmsCode() {
        SignatureDocumentDialogActivity panel = signaturePanel();
        click(panel.getWindow().getDecorView(), R.id.tvSignAttachment);
        click(shown(panel, DisclaimerDialog.class), R.id.tvDismissButton);
        idleUntil("the code dialog", () -> panel.getSupportFragmentManager().findFragmentByTag("otpSignDialog") != null);
        View code = shown(panel, TwoStepCodeDialog.class);
        type(code, R.id.etTwoStepCode, server.lastMail("anna.rossi").replaceAll("\\D", ""));
        click(code, R.id.bTwoStepCodeOk);
        idleUntil("the signature", () -> !panel.findViewById(R.id.tvSignAttachment).isShown());
        assertEquals(panel.getString(R.string.message_signature_ok), ShadowToast.getTextOfLatestToast());
        assertTrue(server.record("Attachments", "ATID", "AT-BUDGET").contains("\"PID\":\"P-ANNA\",\"Signed\":true"));
    }

    /** The signature panel's "verify" shows the server's check and, on a tap, its details. */
    @Test
    public void verifiesSignature() {
        SignatureDocumentDialogActivity panel = signaturePanel();
        click(panel.getWindow().getDecorView(), R.id.tvVerifySignatureAttachment);
        TextView check = panel.findViewById(R.id.tvLabelCheckAttachmentSignatureFragment);
        idleUntil("the check", () -> check.isShown() && panel.getString(R.string.message_check_signature_failed).contentEquals(check.getText()));
        check.performClick();
        idleUntil("the details", () -> panel.getSupportFragmentManager().findFragmentByTag("detail_check_signature") != null);
        assertTrue(viewTexts(panel.getSupportFragmentManager().findFragmentByTag("detail_check_signature").getView()).contains("Signature of Marco Bianchi missing"));
    }

    private static String viewTexts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder r = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) r.append(viewTexts(((ViewGroup) v).getChildAt(i)));
        return r.toString();
    }

    /** The other app's provider of the shared file: its name (its bytes are registered with the resolver). */
    public static class SharingApp extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            c.addRow(new Object[] {uri.getLastPathSegment()});
            return c;
        }
        @Override public String getType(Uri uri) { return "application/pdf"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** A file shared from another app is kept through the login, and the upload button of a folder sends it to the server. */
    @Test
    public void importsSharedFileAndUploadsIt() throws Exception {
        Uri uri = Uri.parse("content://org.example.files/shared/resolution.pdf");
        Robolectric.setupContentProvider(SharingApp.class, uri.getAuthority());
        byte[] pdf = Files.readAllBytes(Paths.get("stubs/server/data/files/agenda.pdf"));
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(pdf));
        Intent share = new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, uri);
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class, share).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
        MainActivity main = login("anna.rossi", "Board#2024");
        idleUntil("the import notice", () -> ticked() && main.getSupportFragmentManager().findFragmentByTag("Importazione file") != null);
        click(shown(main, ImportExternalDocumentDialog.class), R.id.tvDismissButton);
        policies(documents(main));
        Toolbar toolbar = main.findViewById(R.id.toolbarMain);
        assertTrue(toolbar.getMenu().findItem(R.id.action_upload).isVisible());
        shadowOf(main).clickMenuItem(R.id.action_upload);
        View upload = shown(main, UploadAttachmentDialog.class);
        assertEquals("resolution", ((TextView) upload.findViewById(R.id.etFileNameUploadDialog)).getText().toString());
        type(upload, R.id.etDescriptionAttachmentUploadDialog, "Draft resolution");
        click(upload, R.id.tvButtonUploadFile);
        idleUntil("the upload", () -> server.record("Attachments", "Description", "Draft resolution") != null);
        assertTrue(server.record("Attachments", "Description", "Draft resolution").contains("\"FID\":\"F-ACME-POL\""));
        idleUntil("the new document", () -> ticked() && names(main).contains("resolution"));
    }

    /** The drawer's video archives, Acme's root and its video folder. */
    private MainActivity videoArchive() {
        MainActivity main = login("anna.rossi", "Board#2024");
        click(main.getWindow().getDecorView(), R.id.bVideoStreaming);
        idleUntil("the companies", () -> main.getCurrentFragment() instanceof FileExplorerFragment && names(main).size() > 0);
        openFolder(main, "F-ACME-ROOT", "Video archive");
        assertEquals(List.of("Video archive"), names(main));
        openFolder(main, "F-ACME-VIDEO", "Shareholders meeting 2025");
        return main;
    }

    /** The drawer's video archives list the company's video folders and their recordings. */
    @Test
    public void browsesVideoArchives() {
        MainActivity main = videoArchive();
        assertEquals(List.of("Audit briefing", "Shareholders meeting 2025"), names(main));
    }

    /** A recording plays from the server's stream; leaving it reports the watched range and keeps the position. */
    @Test
    public void watchesVideoAndReportsWatchedRanges() {
        MainActivity main = videoArchive();
        row(main, "ATID:AT-VIDEO").performClick();
        idleUntil("the player", () -> main.getCurrentFragment() instanceof StreamingFragment);
        PlayerView view = main.findViewById(R.id.videoView);
        idleUntil("the playback", () -> ticked() && view.getPlayer() != null && view.getPlayer().getCurrentPosition() >= 12000);
        // The drawer closed when its entry was tapped: its closing animation needs frames drawn, so it ends here.
        ((DrawerLayout) main.findViewById(R.id.activity_background)).closeDrawer(GravityCompat.START, false);
        main.onBackPressed();
        idleUntil("leaving the player", () -> !(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof StreamingFragment));
        idleUntil("the report", () -> ticked() && server.record("MediaStatistics", "ATID", "AT-VIDEO") != null);
        String report = server.record("MediaStatistics", "ATID", "AT-VIDEO");
        // Watched from 0 s to about 12 s: one range per 10 s of playback, the last one closed by leaving.
        assertTrue(report, report.matches(".*\\[\\{[^}]*\"StartRange\":0,.*\"EndRange\":1[2-9]}].*"));
    }

    /** Rules of the document menu: delete only for my documents, "open with" only for files the viewer can't show as they are. */
    @Test
    public void documentMenuOffersAllowedActionsOnly() {
        MainActivity main = policies();
        View mine = menu(main, "AT-POLICY");
        assertTrue(mine.findViewById(R.id.docMenuDelete).isShown());
        assertFalse(mine.findViewById(R.id.docMenuOpenWith).isShown());
        assertTrue(mine.findViewById(R.id.docMenuConversations).isShown());
        find(main, DocumentMenuDialog.class).dismiss();
        View others = menu(main, "AT-REMARKS");
        assertFalse(others.findViewById(R.id.docMenuDelete).isShown());
        assertTrue(others.findViewById(R.id.docMenuOpenWith).isShown());
    }

    /** A wrong SMS code: the server refuses the signature, the app says so and the document stays to sign. */
    @Test
    public void wrongSmsCodeLeavesDocumentUnsigned() {
        SignatureDocumentDialogActivity panel = signaturePanel();
        click(panel.getWindow().getDecorView(), R.id.tvSignAttachment);
        click(shown(panel, DisclaimerDialog.class), R.id.tvDismissButton);
        idleUntil("the code dialog", () -> panel.getSupportFragmentManager().findFragmentByTag("otpSignDialog") != null);
        View code = shown(panel, TwoStepCodeDialog.class);
        type(code, R.id.etTwoStepCode, "000000".equals(server.lastMail("anna.rossi").replaceAll("\\D", "")) ? "111111" : "000000");
        click(code, R.id.bTwoStepCodeOk);
        idleUntil("the error", () -> message(panel) != null);
        assertTrue(panel.findViewById(R.id.tvSignAttachment).isShown());
        assertTrue(server.record("Attachments", "ATID", "AT-BUDGET").contains("\"PID\":\"P-ANNA\",\"Signed\":false"));
    }

    /** A recording the server has not prepared for streaming is not played: the app says so. */
    @Test
    public void videoNotReadyIsNotPlayed() {
        MainActivity main = videoArchive();
        row(main, "ATID:AT-VIDEO-RAW").performClick();
        idleUntil("the warning", () -> message(main) != null);
        assertEquals(main.getString(R.string.msg_video_not_ready), message(main));
        assertFalse(main.getCurrentFragment() instanceof StreamingFragment);
    }

    /** A document past its validity window is not opened: the app says until when it was valid. */
    @Test
    public void expiredDocumentIsNotOpened() {
        MainActivity main = policies();
        row(main, "ATID:AT-POLICY-2023").performClick();
        idleUntil("the warning", () -> message(main) != null);
        assertTrue(message(main), message(main).contains(String.valueOf(java.time.LocalDate.now().minusDays(30).getYear())));
        assertNull(shadowOf(main).peekNextStartedActivity());
    }
}
