/*
 * Drives the document viewer and the image viewer end to end, on top of JobTest's login, idling,
 * dialog and stub-server helpers. A test logs in, runs PrepareDocumentActivity with an attachment
 * id until it asks for a viewer, then builds the DocumentActivity from that started intent and
 * waits for the PDF to load. Actions go through toolbar menu items, the info drawer's panels and
 * the app's dialogs. Results are checked in App's shared state, the local data sources, the
 * server's records or the share server's messages. Services the app starts run only when a wait
 * hands them over through deliverServices. A raw socket can join the share server as a second
 * device to push presenter and chair messages.
 */
package com.dornetix.cda;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dornetix.cda.Activity.DocumentActivity;
import com.dornetix.cda.Activity.ImageViewActivity;
import com.dornetix.cda.Activity.MainActivity;
import com.dornetix.cda.Activity.PrepareDocumentActivity;
import com.dornetix.cda.Activity.TextualNoteActivity;
import com.dornetix.cda.Dialog.AutoSaveDialog;
import com.dornetix.cda.Dialog.CollectPresenceDialog;
import com.dornetix.cda.Dialog.DisclaimerDialog;
import com.dornetix.cda.Dialog.FilesystemBrowserDialog;
import com.dornetix.cda.Dialog.GenericDialog;
import com.dornetix.cda.Dialog.MasterCodeDialog;
import com.dornetix.cda.Services.UpdateUserStatsService;
import com.dornetix.cda3.R;
import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.InkAnnotation;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs of the document viewer and the image viewer. */
public class ViewerJobsTest extends JobTest {
    /** The host's part: the viewer binds the recording service (speech panel), as Android would. */
    /** Logs in; the services the home screen starts then run as Android would (statistics fetch the disclaimers). */
    private MainActivity anna() {
        // Logs in through JobTest; the MainActivity returned is the home screen that most flows
        // start from.
        MainActivity main = login("anna.rossi", "Board#2024");
        // Robolectric does not run started services by itself, so the statistics and request
        // services the home screen started are handed over here.
        deliverServices(UpdateUserStatsService.class, com.dornetix.cda.Services.RequestService.class);
        // Returns only once App's state holds the disclaimers, so each test starts after Home's
        // startup work has finished.
        idleUntil("the disclaimers", () -> App.getInstance().state.disclaimers != null);
        return main;
    }

    /** As AttachmentNavigator starts it: the preparing screen downloads the attachment and starts a viewer. */
    private static PrepareDocumentActivity prepare(FragmentActivity from, String atid) {
        // The attachment id travels in the ATTACHMENTID extra; the overload below builds and
        // waits.
        return prepare(new Intent(from, PrepareDocumentActivity.class).putExtra("ATTACHMENTID", atid));
    }

    private static PrepareDocumentActivity prepare(Intent intent) {
        // setup() runs create, start and resume, which begins the download. The wait only peeks at
        // the started intent, so viewer() or the caller can still take it.
        PrepareDocumentActivity prepare = Robolectric.buildActivity(PrepareDocumentActivity.class, intent).setup().get();
        idleUntil("the viewer", () -> shadowOf(prepare).peekNextStartedActivity() != null);
        return prepare;
    }

    private static ActivityController<DocumentActivity> viewer(FragmentActivity from, String name) {
        // Takes and removes the intent the preparing screen started; it must target
        // DocumentActivity, so an attachment routed to another viewer fails here.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(DocumentActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<DocumentActivity> doc = Robolectric.buildActivity(DocumentActivity.class, intent).setup();
        // getDocument() turns non-null once the PDF fragment has loaded, and the title must equal
        // the expected name, e.g. "Code of conduct" for AT-POLICY, so a wrong document fails the
        // wait.
        idleUntil("the document", () -> doc.get().getPdfFragment().getDocument() != null && name.equals(String.valueOf(doc.get().getTitle())));
        return doc;
    }

    private ActivityController<DocumentActivity> open(MainActivity main, String atid, String name) {
        return viewer(prepare(main, atid), name);
    }

    private static List<Annotation> annotations(DocumentActivity doc, int page) {
        // blockingFirst waits for the provider's asynchronous result; page is the 0-based page
        // index.
        return doc.getPdfFragment().getDocument().getAnnotationProvider().getAnnotationsAsync(page).blockingFirst();
    }

    /** Back leaves the document; the system then pauses and ends the activity. */
    private static void back(ActivityController<DocumentActivity> doc) {
        // isFinishing must hold before teardown, so a back press held up by a dialog fails here.
        // The idle after destroy lets work posted during teardown run.
        doc.get().onBackPressed();
        idle();
        assertTrue(doc.get().isFinishing());
        doc.pause().stop().destroy();
        idle();
    }

    private static MenuItem item(DocumentActivity doc, int id) {
        // Idles first so that work posted by the last action has run before the toolbar's menu is
        // read.
        idle();
        // Items are looked up on the PDF library's main toolbar, where the app's own actions sit
        // beside the library's.
        MenuItem item = ((Toolbar) doc.findViewById(R.id.pspdf__toolbar_main)).getMenu().findItem(id);
        assertNotNull(item);
        return item;
    }

    private static void choose(DocumentActivity doc, int id) {
        // A hidden action fails the test; otherwise onOptionsItemSelected is called directly, as a
        // tap on the item would.
        assertTrue(item(doc, id).isVisible());
        doc.onOptionsItemSelected(item(doc, id));
        idle();
    }

    private static View view(DialogFragment dialog) {
        // Dialog fragments are reached through their window's decor view, where ids and tags
        // resolve.
        return dialog.getDialog().getWindow().getDecorView();
    }

    /** Answers the app's question dialog with the button carrying the command. */
    private static void answer(FragmentActivity activity, String command) {
        // Buttons of GenericDialog are found by a tag of the form "ACTION:BUTTON", e.g.
        // "SAVEVERSION:CURRENT".
        view(dialog(activity, GenericDialog.class)).findViewWithTag(command).performClick();
        idle();
    }

    /** A stroke of the pen across the page, in view pixels. */
    private static void stroke(DocumentActivity doc, float... xy) {
        // The first child of the PDF fragment container is the page view that receives the
        // touches.
        View page = ((ViewGroup) doc.findViewById(com.pspdfkit.R.id.pspdf__activity_fragment_container)).getChildAt(0);
        // All events share one timestamp taken once; their actions alone make the sequence a
        // gesture.
        long t = SystemClock.uptimeMillis();
        // Numbers are read in x,y pairs: the first pair is ACTION_DOWN, the last ACTION_UP, any
        // between ACTION_MOVE. For example, (60,60) (100,90) (140,100) gives down, one move, up. A
        // single pair sends only ACTION_DOWN, because the down test comes first, and an odd count
        // throws on xy[i + 1].
        for (int i = 0; i < xy.length; i += 2)
            page.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN
                    : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
        // Lets the work the PDF library posted for the gesture run before the caller looks for the
        // annotation.
        idle();
    }

    /** Turns annotation editing on, draws a stroke, and answers the first-use auto-save question. */
    private static void draw(DocumentActivity doc, boolean autoSave) {
        // Choosing the library's edit-annotations option puts the page into drawing mode, so the
        // stroke becomes ink rather than a scroll.
        choose(doc, com.pspdfkit.R.id.pspdf__menu_option_edit_annotations);
        stroke(doc, 60, 60, 100, 90, 140, 100);
        // The first stroke must raise AutoSaveDialog; its switch is set before confirming, so the
        // stored choice is the one passed in.
        AutoSaveDialog question = dialog(doc, AutoSaveDialog.class);
        ((android.widget.Switch) view(question).findViewById(R.id.sAutoSave)).setChecked(autoSave);
        click(view(question), R.id.tvConfirmAutoSave);
    }

    /** The info drawer of the toolbar, then one of its panels (row of the info panel). */
    private static void panel(DocumentActivity doc, int row) {
        // The toolbar's document-dialog action opens the drawer; each row of its container leads
        // to one panel.
        choose(doc, R.id.action_document_dialog);
        click(doc.findViewById(R.id.documentInfoContainer), row);
    }

    /** Runs the main looper as time goes by, with the services the app starts, until the condition holds. */
    private static void until(String what, java.util.function.BooleanSupplier condition) {
        // Each check advances the main looper by 50 ms of fake time so delayed posts fire, then
        // hands over the request and statistics services started meanwhile; idleUntil repeats this
        // until the condition holds.
        idleUntil(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            deliverServices(com.dornetix.cda.Services.RequestService.class, UpdateUserStatsService.class);
            return condition.getAsBoolean();
        });
    }

    /** As the meetings screen does it (after Home's sync): the meeting's detail, with its participants, comes from the server. */
    private static void openMeetingScreen(MainActivity main, String mid) {
        // The meetings list can only show the meeting once Home's sync has put it in local data.
        until("the home sync", () -> com.dornetix.cda.DataSource.MeetingDataSource.getMeetingById(mid) != null);
        click(main.getWindow().getDecorView(), R.id.bMeetings);
        // List rows carry a "MID:<id>" tag, so the row is found by tag once the current fragment
        // has a view.
        until("the meeting in the list", () -> main.getCurrentFragment().getView() != null && main.getCurrentFragment().getView().findViewWithTag("MID:" + mid) != null);
        main.getCurrentFragment().getView().findViewWithTag("MID:" + mid).performClick();
        // The wait ends when the filled meeting lists at least two principals, so the participants
        // are stored before the document is opened.
        until("the participants", () -> {
            com.dornetix.cda.Models.Meeting m = com.dornetix.cda.DataSource.MeetingDataSource.getFilledMeetingById(mid);
            return m != null && m.principals != null && m.principals.size() > 1;
        });
    }

    /** Another device of the user on the share server (a presenter, or the chair). */
    private PrintWriter otherDevice() throws Exception {
        // A plain TCP connection to the share server's port on loopback; the first line read is
        // the server's greeting, which must contain 888.
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.sharePort());
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        assertTrue(in.readLine().contains("888"));
        PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
        // Logs in the same user from a second device. Autoflush makes println send at once. The
        // wait ends when the share server counts two users, the app's connection and this one.
        out.println("{\"MessageID\":150,\"RequestTypeID\":0,\"MessageOwner\":\"\",\"MessageParameters\":[\"anna.rossi\",\"\",\"tablet-2\",\"Tablet\",\"Board#2024\",\"\"]}");
        idleUntil("the other device on the share server", () -> server.shareUsers().size() == 2);
        return out;
    }

    private static void send(PrintWriter device, int id, String parameters) {
        // Wraps parameters, a comma-separated list of JSON strings, into a request with the given
        // message id, a fixed owner and the tag T1; followsPresenter checks that tag on the ink it
        // receives.
        device.println("{\"MessageID\":" + id + ",\"RequestTypeID\":2,\"MessageOwner\":\"P-ANNA\",\"Tag\":\"T1\",\"MessageParameters\":[" + parameters + "]}");
    }

    /** The chair opens the meeting (status 30) from another device, so its documents are valid. */
    private void openMeeting(String mid) throws Exception {
        // Calls the server's HTTP API directly rather than through the app, so the meeting's state
        // changes as if done elsewhere.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/SetMeetingStatus").openConnection();
        // setDoOutput makes HttpURLConnection send the body as a POST.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{\"userName\":\"anna.rossi\",\"pwd\":\"Board#2024\",\"meetingID\":\"" + mid + "\",\"statusCode\":30}").getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response completes the request; its body must contain "OK".
        assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("\"OK\""));
    }

    /** The row at the position of a list the user scrolls to (laid out as the screen would). */
    private static View row(RecyclerView list, int position) {
        // A RecyclerView creates no rows until measured and laid out. For a position not placed
        // within 480 by 1600 px, findViewHolderForAdapterPosition returns null and itemView
        // throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The stroke is kept as a personal version when the user asks for the original. */
    private static void saveVersionThenOriginal(DocumentActivity doc) {
        // Auto-save is turned off, so the stroke stays unsaved until the user chooses.
        draw(doc, false);
        panel(doc, R.id.documentInfoVersions);
        // Row 0 of the versions list is taken as the original; tapping it with an unsaved edit
        // raises the save question answered next.
        row(doc.findViewById(R.id.rvDocumentItemsDAD), 0).findViewById(R.id.llItemContainerDVA).performClick();
        answer(doc, "SAVEVERSION:CURRENT");
        // Done when the original is back: no current version, a loaded document with no annotation
        // on page 0, and exactly one personal version in the attachment's list.
        idleUntil("the original", () -> App.getInstance().state.currentVersion == null && doc.getPdfFragment().getDocument() != null
                && annotations(doc, 0).isEmpty() && App.getInstance().state.currentAttachment.attachmentVersions.size() == 1);
    }

    /** Dismisses the export disclaimer, which starts the export. */
    private static void disclaimer(DocumentActivity doc) {
        click(view(dialog(doc, DisclaimerDialog.class)), R.id.tvDismissButton);
    }

    /** The pixels of the page shown that have the search hits' colour (a light orange over the white sheet). */
    private static int searchHits(DocumentActivity doc) {
        View page = ((ViewGroup) doc.findViewById(com.pspdfkit.R.id.pspdf__activity_fragment_container)).getChildAt(0);
        // Renders the page into an off-screen ARGB bitmap the size of the view; createBitmap
        // throws if the view has no width or height.
        android.graphics.Bitmap shot = android.graphics.Bitmap.createBitmap(page.getWidth(), page.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        page.draw(new android.graphics.Canvas(shot));
        int hits = 0;
        for (int x = 0; x < shot.getWidth(); x++)
            for (int y = 0; y < shot.getHeight(); y++) {
                int c = shot.getPixel(x, y);
                // A pixel counts when red is above 245, green within 7 of 236 and blue within 11
                // of 165; e.g. (250,240,160) counts, while white (255,255,255) fails the blue
                // test.
                if (android.graphics.Color.red(c) > 245 && Math.abs(android.graphics.Color.green(c) - 236) < 8 && Math.abs(android.graphics.Color.blue(c) - 165) < 12)
                    hits++;
            }
        return hits;
    }

    /** Pages of a PDF, opened from a search with its text marked; the time on each page reaches the server when the document is left. */
    @Test
    public void readsPdfAndRecordsPageStatistics() {
        MainActivity main = anna();
        // MARKLABEL carries the word to mark when the viewer opens, here on page 0.
        ActivityController<DocumentActivity> doc = viewer(prepare(new Intent(main, PrepareDocumentActivity.class)
                .putExtra("ATTACHMENTID", "AT-POLICY").putExtra("MARKLABEL", "conflict")), "Code of conduct");
        assertTrue(searchHits(doc.get()) > 0);
        // The checks below rely on the fixture having two pages, indexes 0 and 1.
        assertEquals(2, doc.get().getPdfFragment().getDocument().getPageCount());
        assertEquals(0, doc.get().getPageIndex());
        doc.get().setPageIndex(1);
        idle();
        assertEquals(1, doc.get().getPageIndex());
        // Page 1 draws no pixels of the search colour, so the page has changed and the count is
        // zero.
        assertEquals(0, searchHits(doc.get()));
        back(doc);
        // Leaving the document stores the time per page; the statistics service uploads it only
        // once it is handed over here.
        deliverServices(UpdateUserStatsService.class);
        idleUntil("the statistics", () -> server.record("Statistics", "ATID", "AT-POLICY") != null);
        String stats = server.record("Statistics", "ATID", "AT-POLICY");
        // Both page indexes must appear in the record, one entry for each page visited.
        assertTrue(stats, stats.contains("\"pageNum\":0") && stats.contains("\"pageNum\":1"));
        // The viewer leaves a scroll-direction key in the default shared preferences.
        assertTrue(android.preference.PreferenceManager.getDefaultSharedPreferences(doc.get()).contains("key_pspdfkit_scroll_direction"));
    }

    /** An ink stroke on the page, printed, then kept on leaving as a personal version uploaded with the annotation. */
    @Test
    public void drawsInkAndSavesPersonalVersion() {
        ActivityController<DocumentActivity> doc = open(anna(), "AT-POLICY", "Code of conduct");
        // With auto-save off, the stroke is still unsaved when the back press below comes.
        draw(doc.get(), false);
        assertTrue(annotations(doc.get(), 0).get(0) instanceof InkAnnotation);
        // Printing passes through the export disclaimer; the back press after it must still raise
        // the save question.
        choose(doc.get(), R.id.action_document_print);
        disclaimer(doc.get());
        doc.get().onBackPressed();
        // SAVEVERSION:CURRENT keeps the edit as a personal version, which shows up as a Revisions
        // record for the attachment.
        answer(doc.get(), "SAVEVERSION:CURRENT");
        idleUntil("the personal version at the server", () -> server.record("Revisions", "ATID", "AT-POLICY") != null);
        // The viewer closes only after the save, so finishing is awaited rather than asserted at
        // once.
        idleUntil("the viewer to close", () -> doc.get().isFinishing());
    }

    /** With auto-save chosen at the first edit, the edit is saved without being asked. */
    @Test
    public void autoSavesEdits() {
        ActivityController<DocumentActivity> doc = open(anna(), "AT-POLICY", "Code of conduct");
        // With auto-save on, the version is uploaded with no back press and no question, and the
        // viewer stays open.
        draw(doc.get(), true);
        idleUntil("the auto-saved version", () -> server.record("Revisions", "ATID", "AT-POLICY") != null);
        assertFalse(doc.get().isFinishing());
        doc.pause();
    }

    /** The versions panel switches between the original and the personal version with its annotation. */
    @Test
    public void switchesBetweenOriginalAndPersonalVersion() {
        DocumentActivity doc = open(anna(), "AT-POLICY", "Code of conduct").get();
        saveVersionThenOriginal(doc);
        // With the original shown, the title is the plain name; a version's title ends with the
        // revision label, which the wait below uses.
        assertEquals("Code of conduct", doc.getTitle().toString());
        panel(doc, R.id.documentInfoVersions);
        // Row 1 is the personal version saveVersionThenOriginal kept.
        row(doc.findViewById(R.id.rvDocumentItemsDAD), 1).findViewById(R.id.llItemContainerDVA).performClick();
        idleUntil("the version", () -> doc.getTitle().toString().endsWith(doc.getString(R.string.label_revision)));
        assertTrue(annotations(doc, 0).get(0) instanceof InkAnnotation);
    }

    /** Deleting the personal version removes it at the server and in the list. */
    @Test
    public void deletesPersonalVersion() {
        DocumentActivity doc = open(anna(), "AT-POLICY", "Code of conduct").get();
        saveVersionThenOriginal(doc);
        assertNotNull(server.record("Revisions", "ATID", "AT-POLICY"));
        panel(doc, R.id.documentInfoVersions);
        // Only the row's delete icon is tapped, not the row, which would open the version.
        row(doc.findViewById(R.id.rvDocumentItemsDAD), 1).findViewById(R.id.adapterVersionDeleteImageView).performClick();
        idleUntil("the deletion at the server", () -> server.record("Revisions", "ATID", "AT-POLICY") == null);
        // The in-memory list, which held exactly one version after saveVersionThenOriginal, must
        // end up empty too.
        idleUntil("the deletion in the app", () -> App.getInstance().state.currentAttachment.attachmentVersions.isEmpty());
    }

    /** The info drawer shows the document's details and leads to its panels. */
    @Test
    public void showsDocumentInfo() {
        DocumentActivity doc = open(anna(), "AT-POLICY", "Code of conduct").get();
        // Each panel below is left through tvBackToDocInfo before the next row is tapped.
        choose(doc, R.id.action_document_dialog);
        View info = doc.findViewById(R.id.documentInfoContainer);
        assertEquals("Code of conduct", ((TextView) info.findViewById(R.id.tvDocumentInfoTitle)).getText().toString());
        assertEquals("Rules for board members", ((TextView) info.findViewById(R.id.tvAttachmentDescription)).getText().toString());
        click(info, R.id.documentInfoProperty);
        assertEquals("Rules for board members", ((TextView) info.findViewById(R.id.tvInfoDescriptionDAD)).getText().toString());
        click(info, R.id.tvBackToDocInfo);
        click(info, R.id.documentInfoNotes);
        // The fixture has no notes for this document, so the empty-notes notice is shown.
        assertEquals(View.VISIBLE, info.findViewById(R.id.tvNoNotesNotesDAD).getVisibility());
        click(info, R.id.tvBackToDocInfo);
        click(info, R.id.documentInfoShare);
        // The share panel only has to be present here; presentsDocumentLive drives it.
        assertNotNull(info.findViewById(R.id.swShareScreenDAD));
    }

    /** A personal note written on the document reaches the server. */
    @Test
    public void writesPersonalNote() {
        DocumentActivity doc = open(anna(), "AT-POLICY", "Code of conduct").get();
        panel(doc, R.id.documentInfoNotes);
        // The new-note row starts TextualNoteActivity; next() gives the activity the document
        // screen started.
        click(doc.findViewById(R.id.documentInfoContainer), R.id.llNewNotesAttachment);
        TextualNoteActivity note = next(doc, TextualNoteActivity.class);
        View root = note.getWindow().getDecorView();
        type(root, R.id.tvTypeWriteTextNoteDialog, "Ask about rule 3");
        click(root, R.id.tvCloseTextNoteDialog);
        // Closing with unsaved text asks whether to save; SAVE:CLOSE saves and closes, which sends
        // the note.
        answer(note, "SAVE:CLOSE");
        idleUntil("the note at the server", () -> server.record("Notes", "ATID", "AT-POLICY") != null);
        assertTrue(server.record("Notes", "ATID", "AT-POLICY").contains("Ask about rule 3"));
    }

    /** The star in the info drawer marks the document as a favourite at the server. */
    @Test
    public void marksFavourite() {
        DocumentActivity doc = open(anna(), "AT-NORD-PLAN", "Plan 2025").get();
        choose(doc, R.id.action_document_dialog);
        click(doc.findViewById(R.id.documentInfoContainer), R.id.ivDocumentInfoFavourite);
        // The star is set in shared state at once, while the server update comes later, so only
        // the server side is awaited.
        assertTrue(App.getInstance().state.currentAttachment.isStar);
        idleUntil("the favourite at the server", () -> server.record("Users", "UserName", "anna.rossi").contains("AT-NORD-PLAN"));
    }

    /** Print, after the export disclaimer, hands the document to the print service. */
    @Test
    public void printsDocument() {
        ActivityController<DocumentActivity> doc = open(anna(), "AT-POLICY", "Code of conduct");
        // The document group must be visible for the export actions to be offered.
        assertTrue(item(doc.get(), R.id.document_group).isVisible());
        choose(doc.get(), R.id.action_document_print);
        disclaimer(doc.get());
        back(doc);
        deliverServices(UpdateUserStatsService.class);
        idleUntil("the statistics", () -> server.record("Statistics", "ATID", "AT-POLICY") != null);
        // prints:1 shows the single print was counted and uploaded with the page statistics.
        assertTrue(server.record("Statistics", "ATID", "AT-POLICY").contains("\"prints\":1"));
    }

    /** Mail, after the export disclaimer, offers the document to a mail app through the app's provider. */
    @Test
    public void mailsDocument() throws Exception {
        DocumentActivity doc = open(anna(), "AT-POLICY", "Code of conduct").get();
        choose(doc, R.id.action_document_mail);
        disclaimer(doc);
        // The viewer wraps the send intent in a chooser; the inner intent carries the PDF as its
        // stream.
        Intent chooser = shadowOf(doc).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        android.net.Uri uri = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.dornetix.cda.email/AT-POLICY/Code of conduct.pdf", uri.toString());
    }

    /** Save to device, after the export disclaimer, writes the PDF into the folder the user picks. */
    @Test
    public void savesCopyToDevice() throws Exception {
        DocumentActivity doc = open(anna(), "AT-POLICY", "Code of conduct").get();
        choose(doc, R.id.action_document_save_local);
        disclaimer(doc);
        FilesystemBrowserDialog browser = dialog(doc, FilesystemBrowserDialog.class);
        // A fresh temp folder gives a known path to navigate to.
        Path folder = Files.createTempDirectory("device");
        // The browser is driven through onClick with bare views whose tags name the action:
        // UPPERLEVEL goes up one level, FOLDER:<name> enters a child folder.
        View up = new View(doc);
        up.setTag("UPPERLEVEL:UPPERLEVEL");
        browser.onClick(up);
        // Iterating a Path gives its name elements without the root, e.g. /tmp/device1 gives tmp
        // then device1. Entering them one by one only reaches the folder if the up-click left the
        // browser at the root, which the assertion checks.
        for (Path name : folder) {
            View row = new View(doc);
            row.setTag("FOLDER:" + name);
            browser.onClick(row);
        }
        // The current-directory label ends with a slash after the path.
        assertEquals(folder + "/", ((TextView) view(browser).findViewById(R.id.tvSFCurrentDirectory)).getText().toString());
        click(view(browser), R.id.tvSFSave);
        Path saved = folder.resolve("Code of conduct.pdf");
        assertTrue(Files.exists(saved));
        // ISO-8859-1 maps each byte to one char, so the file's first bytes compare directly with
        // the %PDF header.
        assertTrue(new String(Files.readAllBytes(saved), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
    }

    /** A Cast receiver on the network, as the media router lists it. */
    private static class CastReceiver extends androidx.mediarouter.media.MediaRouteProvider {
        /**
         * Announces one enabled remote route whose control filter has the Cast category for the
         * default receiver app, so a selector built for Cast matches it.
         */
        CastReceiver(android.content.Context context) {
            super(context);
            android.content.IntentFilter filter = new android.content.IntentFilter();
            filter.addCategory(com.google.android.gms.cast.CastMediaControlIntent.categoryForCast(
                    com.google.android.gms.cast.CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID));
            setDescriptor(new androidx.mediarouter.media.MediaRouteProviderDescriptor.Builder().addRoute(
                    new androidx.mediarouter.media.MediaRouteDescriptor.Builder("tv-1", "Boardroom TV").addControlFilter(filter)
                            .setPlaybackType(androidx.mediarouter.media.MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE).setEnabled(true).build()).build());
        }
    }

    /** The cast button lists Cast receivers; picking one hands the page shown over to a casting viewer. */
    @Test
    public void castsToReceiver() {
        DocumentActivity doc = open(anna(), "AT-POLICY", "Code of conduct").get();
        // Page 1 is shown before casting, so the hand-over intent can be checked for that page.
        doc.setPageIndex(1);
        idle();
        androidx.mediarouter.media.MediaRouter router = androidx.mediarouter.media.MediaRouter.getInstance(doc);
        // Adding the provider makes its route known to the router; the idle lets the router
        // publish it.
        router.addProvider(new CastReceiver(doc));
        idle();
        MenuItem cast = item(doc, R.id.action_document_cast);
        assertTrue(cast.isVisible());
        // The cast item's action provider holds the route selector the button lists routes by, so
        // only a matching route is taken.
        androidx.mediarouter.app.MediaRouteActionProvider button = (androidx.mediarouter.app.MediaRouteActionProvider) androidx.core.view.MenuItemCompat.getActionProvider(cast);
        androidx.mediarouter.media.MediaRouter.RouteInfo tv = null;
        for (androidx.mediarouter.media.MediaRouter.RouteInfo route : router.getRoutes())
            if (route.matchesSelector(button.getRouteSelector()) && "Boardroom TV".equals(route.getName()))
                tv = route;
        assertNotNull(tv);
        // Selecting the route as the user would; the app shows a connected toast and starts the
        // preparing screen again with the page.
        tv.select();
        idle();
        assertEquals(doc.getString(R.string.label_cast_connected), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        Intent handOver = shadowOf(doc).getNextStartedActivity();
        assertEquals(PrepareDocumentActivity.class.getName(), handOver.getComponent().getClassName());
        // CurrentPage is sent as an IntBox whose value must be the page set above.
        assertEquals(1, ((com.dornetix.cda.Utils.IntBox) handOver.getSerializableExtra("CurrentPage")).value);
    }

    /** The owner presents the document to the participants chosen, who stay fixed meanwhile, with a live annotation, then stops. */
    @Test
    public void presentsDocumentLive() throws Exception {
        // The meeting is opened first so the agenda is valid; closesDocumentOutsideItsValidity
        // shows the viewer closing it otherwise.
        openMeeting("M-BOARD-Q3");
        MainActivity main = anna();
        // Loads the meeting's participants, which the share panel lists as the audience.
        openMeetingScreen(main, "M-BOARD-Q3");
        DocumentActivity doc = open(main, "AT-AGENDA", "Agenda").get();
        panel(doc, R.id.documentInfoShare);
        View share = doc.findViewById(R.id.documentInfoContainer);
        click(share, R.id.attachmentSharingSelectAllButton);
        ((android.widget.Switch) share.findViewById(R.id.swShareScreenDAD)).setChecked(true);
        MasterCodeDialog code = dialog(doc, MasterCodeDialog.class);
        type(view(code), R.id.etMasterCode, "2468");
        click(view(code), R.id.bMasterCodeOk);
        // Waits for at least two messages; they are checked below by their ids, together with the
        // attachment id and a participant.
        idleUntil("the presentation at the share server", () -> server.shareMessages().size() >= 2);
        String started = String.join("\n", server.shareMessages());
        assertTrue(started, started.contains("\"MessageID\":100") && started.contains("\"MessageID\":120") && started.contains("AT-AGENDA")
                && started.contains("marco.bianchi"));
        View row = ((RecyclerView) share.findViewById(R.id.rvSharingParticipantsDAD)).getChildAt(0); // a tap leaves the audience as it is
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms later at (1,1) make a tap on the first row; its checkbox must
        // stay checked afterwards.
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
        assertTrue(((android.widget.CheckBox) row.findViewById(R.id.ccUsersVisibilityAdapter)).isChecked());
        // A stroke made while presenting must reach the share server as a message with id 133.
        draw(doc, false);
        idleUntil("the ink annotation at the share server", () -> String.join("", server.shareMessages()).contains("\"MessageID\":133"));
        ((android.widget.Switch) share.findViewById(R.id.swShareScreenDAD)).setChecked(false);
        idleUntil("the end of the presentation", () -> String.join("", server.shareMessages()).contains("\"MessageID\":102"));
    }

    /** A presentation started elsewhere opens the document read-only; it follows the presenter's pages and ink. */
    @Test
    public void followsPresenter() throws Exception {
        MainActivity main = anna();
        PrintWriter presenter = otherDevice();
        // The other device acts as presenter: the first message opens the presentation, the second
        // names the attachment, and the app answers by starting the preparing screen.
        send(presenter, 100, "");
        send(presenter, 120, "\"AT-POLICY\",\"1\"");
        idleUntil("the preparing screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        PrepareDocumentActivity prepare = next(main, PrepareDocumentActivity.class);
        idleUntil("the viewer", () -> shadowOf(prepare).peekNextStartedActivity() != null);
        ActivityController<DocumentActivity> doc = viewer(prepare, "Code of conduct");
        // A message with id 121 and parameter "1" must turn the viewer to page index 1.
        send(presenter, 121, "\"1\"");
        idleUntil("the presenter's page", () -> doc.get().getPageIndex() == 1);
        // The ink message carries the tag T1 set by send; the annotation made from it keeps that
        // as its name.
        send(presenter, 133, "\"1\",\"2\",\"1\",\"{{50, 50}, {100, 40}}\",\"0 0 1 1\",\"2\",\"{60, 60}\",\"{140, 80}\"");
        idleUntil("the presenter's ink", () -> !annotations(doc.get(), 1).isEmpty());
        assertEquals("T1", annotations(doc.get(), 1).get(0).getName());
        send(presenter, 102, "");
        // The end message from the presenter closes the read-only viewer.
        idleUntil("the viewer to close", () -> doc.get().isFinishing());
    }

    /** During a session the chair's presence collection and screen lock reach the open document. */
    @Test
    public void showsPresenceAndLockNotices() throws Exception {
        DocumentActivity doc = open(anna(), "AT-POLICY", "Code of conduct").get();
        PrintWriter chair = otherDevice();
        // A chair message with the meeting's id and title; the open document must show a
        // CollectPresenceDialog tagged "presence".
        send(chair, 101, "\"M-BOARD-Q3\",\"Board meeting Q3\"");
        idleUntil("the presence question", () -> doc.getSupportFragmentManager().findFragmentByTag("presence") != null);
        assertTrue(doc.getSupportFragmentManager().findFragmentByTag("presence") instanceof CollectPresenceDialog);
        ((DialogFragment) doc.getSupportFragmentManager().findFragmentByTag("presence")).dismiss();
        send(chair, 144, "\"anna.rossi\"");
        idleUntil("the lock notice", () -> doc.getSupportFragmentManager().findFragmentByTag("lock") != null);
        GenericDialog lock = (GenericDialog) doc.getSupportFragmentManager().findFragmentByTag("lock");
        // The lock notice's message must end with the user name sent in the lock message.
        assertTrue(String.valueOf(lock.getArguments().getString("MESSAGE")).endsWith("anna.rossi"));
        send(chair, 145, "\"anna.rossi\"");
        // The unlock message must remove the lock dialog.
        idleUntil("the unlock", () -> doc.getSupportFragmentManager().findFragmentByTag("lock") == null);
    }

    /** An image attachment opens in the image viewer; its star reaches the server, its viewing time is kept for the next upload. */
    @Test
    public void viewsImage() throws Exception {
        openMeeting("M-BOARD-Q3");
        // AT-CHART is an image, so the intent started is built as ImageViewActivity; viewer()
        // would fail on it.
        PrepareDocumentActivity prepare = prepare(anna(), "AT-CHART");
        ActivityController<ImageViewActivity> image = Robolectric.buildActivity(ImageViewActivity.class, shadowOf(prepare).getNextStartedActivity()).setup();
        assertNotNull(((android.widget.ImageView) image.get().findViewById(R.id.imagePreview)).getDrawable());
        assertEquals("Sales chart", ((TextView) image.get().getSupportActionBar().getCustomView().findViewById(R.id.tvTitleImageView)).getText().toString());
        // A RoboMenuItem with the dialog action's id opens the info container, as the menu would.
        image.get().onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_document_dialog));
        click(image.get().findViewById(R.id.imageViewInfoContainer), R.id.ivDocumentInfoFavourite);
        idleUntil("the favourite at the server", () -> server.record("Users", "UserName", "anna.rossi").contains("AT-CHART"));
        // Pausing stores the viewing time locally; it is checked in DocStatDataSource, since no
        // upload runs here.
        image.pause();
        assertTrue(com.dornetix.cda.DataSource.DocStatDataSource.getAllDocStat().stream().anyMatch(stat -> "AT-CHART".equals(stat.atid)));
    }

    /** Validity: a meeting document is valid only while its meeting is open; the viewer's check covers it and closes it, removing the local copy. */
    @Test
    public void closesDocumentOutsideItsValidity() {
        // The meeting is not opened here, so AT-AGENDA is outside its validity.
        DocumentActivity doc = open(anna(), "AT-AGENDA", "Agenda").get();
        assertTrue(com.dornetix.cda.Helpers.LocalFileManager.attachmentExists("AT-AGENDA", null));
        // 50 ms of looper time lets the viewer's validity check run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(doc.getString(R.string.title_attachment_validity_expired), dialog(doc, GenericDialog.class).getArguments().getString("TITLE"));
        assertEquals(View.VISIBLE, doc.findViewById(R.id.rlExpired).getVisibility());
        // Answering the expired notice closes the viewer and removes the local copy.
        answer(doc, "EXPIRED:EXPIRED");
        assertTrue(doc.isFinishing());
        assertFalse(com.dornetix.cda.Helpers.LocalFileManager.attachmentExists("AT-AGENDA", null));
    }

    /** Offline: the auto-saved edit cannot be uploaded; "save locally" keeps it on the device, unsynced; back online,
     *  Home's next sync uploads it once and marks it sent. */
    @Test
    public void keepsVersionLocallyWhenOffline() {
        ActivityController<DocumentActivity> viewer = open(anna(), "AT-POLICY", "Code of conduct");
        DocumentActivity doc = viewer.get();
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) App.getInstance().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // The network info is saved so it can be restored later; a null active network makes the
        // app see no connection.
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        draw(doc, true);
        // The failed auto-save raises a GenericDialog tagged "error" with the no-connection
        // message.
        idleUntil("the offline question", () -> doc.getSupportFragmentManager().findFragmentByTag("error") != null);
        assertEquals(doc.getString(R.string.message_error_saving_no_connection), dialog(doc, GenericDialog.class).getArguments().getString("MESSAGE"));
        // SAVEONLYLOCAL:SAVE keeps the version on the device, marked only local, and closes the
        // viewer.
        answer(doc, "SAVEONLYLOCAL:SAVE");
        assertTrue(doc.isFinishing());
        List<com.dornetix.cda.Models.AttachmentVersion> unsynced = com.dornetix.cda.DataSource.AttachmentVersionDataSource.getAllVersionsNotSynched();
        assertEquals(1, unsynced.size());
        assertTrue(unsynced.get(0).onlyLocal);
        // The stored version's bytes must contain an /Ink entry, so the stroke is inside the saved
        // PDF.
        assertTrue(new String(com.dornetix.cda.Helpers.LocalFileManager.readVersion(unsynced.get(0).avid), StandardCharsets.ISO_8859_1).contains("/Ink"));
        assertNull(server.record("Revisions", "ATID", "AT-POLICY"));
        viewer.pause().stop().destroy();
        shadowOf(cm).setActiveNetworkInfo(network);
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get(); // the main screen starts again, on Home
        // Home is entered twice, through Documents and back. The second pass shows a version
        // already sent is not uploaded again, which the count below confirms.
        for (int opening = 0; opening < 2; opening++) {
            click(again.getWindow().getDecorView(), R.id.bDocuments);
            click(again.getWindow().getDecorView(), R.id.bHome);
            until("the version sent", () -> com.dornetix.cda.DataSource.AttachmentVersionDataSource.getAllVersionsNotSynched().isEmpty());
            settle();
        }
        // A one-element array holds the count, since the lambda can only change a variable it
        // captures through an object.
        int[] revisions = {0};
        // Counts the Revisions entries whose ATID is AT-POLICY; exactly one means a single upload.
        server.administer(root -> root.getAsJsonArray("Revisions").forEach(v -> revisions[0] += "AT-POLICY".equals(v.getAsJsonObject().get("ATID").getAsString()) ? 1 : 0));
        assertEquals(1, revisions[0]);
    }

    /** The document's notes come from the server; a note deleted in the notes panel leaves the list and the server. */
    @Test
    public void deletesPersonalNoteInPanel() {
        DocumentActivity doc = open(anna(), "AT-NORD-PLAN", "Plan 2025").get();
        // The document's notes are fetched by the request service, which until hands over as it
        // waits.
        until("the document's notes", () -> com.dornetix.cda.DataSource.NoteDataSource.getNotesOfAttachment("AT-NORD-PLAN", false).size() == 1);
        // A CDALOG entry starting with "StorePersonalNotes:" marks that the notes' answer was
        // handled before the panel is opened.
        idleUntil("the notes' answer", () -> org.robolectric.shadows.ShadowLog.getLogsForTag("CDALOG").stream().anyMatch(l -> l.msg.startsWith("StorePersonalNotes:")));
        panel(doc, R.id.documentInfoNotes);
        View notes = doc.findViewById(R.id.documentInfoContainer);
        RecyclerView list = notes.findViewById(R.id.rvNotesNotesDAD);
        // Lays out the list so its rows exist before the delete tag is looked up.
        row(list, 0);
        // The note's delete button carries the tag DELETENOTE:<note id>.
        list.findViewWithTag("DELETENOTE:N-ANNA-PLAN").performClick();
        idle();
        // With the only note gone, the empty-notes notice shows at once; the server deletion is
        // awaited after.
        assertEquals(View.VISIBLE, notes.findViewById(R.id.tvNoNotesNotesDAD).getVisibility());
        idleUntil("the deletion at the server", () -> server.record("Notes", "NOTEID", "N-ANNA-PLAN") == null);
    }
}
