/*
 * Singleton that turns each public call into ClientMessage sends on a new thread: lock screen,
 * presence collection, screen sharing, document and page navigation, reset, PDF zoom and drag, and
 * per-type annotation messages. getInstance points pendingIds at app.state.selectedTags. The
 * private senders read that field, plus app.state.currentMeeting or currentAttachment, only when
 * their thread runs. No order is kept between two calls, and only dispatchAnnotation catches and
 * logs exceptions.
 */
package com.dornetix.cda.annotation;

import android.graphics.RectF;
import android.util.Log;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.annotations.CircleAnnotation;
import com.pspdfkit.annotations.FreeTextAnnotation;
import com.pspdfkit.annotations.HighlightAnnotation;
import com.pspdfkit.annotations.InkAnnotation;
import com.pspdfkit.annotations.LineAnnotation;
import com.pspdfkit.annotations.SquareAnnotation;
import com.pspdfkit.annotations.SquigglyAnnotation;
import com.pspdfkit.annotations.StrikeOutAnnotation;
import com.pspdfkit.annotations.UnderlineAnnotation;
import com.dornetix.cda.App;
import com.dornetix.cda.callbacks.ClientMessage;

import java.util.List;

public class AnnotationSyncManager {

    /**
     * Created lazily under the class lock in getInstance and never cleared.
     */
    private static AnnotationSyncManager instance;
    private App app;
    /**
     * Holds the same list object as app.state.selectedTags, not a copy, so later edits to that
     * list reach sends that have not yet run.
     */
    private List<String> pendingIds;

    /**
     * Private so instances come only from getInstance; App.getInstance() is read once here and
     * kept.
     */
    private AnnotationSyncManager() {
        app = App.getInstance();
    }

    private void refreshIds() {
        pendingIds = app.state.selectedTags;
    }

    /**
     * Re-reads app.state.selectedTags on every call. The private methods read the field when their
     * thread runs, so a later getInstance call can change the list a started task sends.
     */
    public static synchronized AnnotationSyncManager getInstance() {
        // Check and create both run inside the synchronized method, so concurrent first calls
        // still make one instance.
        if (instance == null) {
            instance = new AnnotationSyncManager();
        }
        instance.refreshIds();
        return instance;
    }

    private void syncAll() {
        ClientMessage.sendStartLockScreen(app, pendingIds);
    }

    private void uploadAnnotations() {
        // currentMeeting is read on the worker thread, so the value sent is the one current when
        // the thread runs, not when uploadAsync was called.
        ClientMessage.sendStartPresenceCollect(app, app.state.currentMeeting, pendingIds);
        ClientMessage.sendMeetingStatusChanged(app, app.state.currentMeeting);
    }

    private void downloadAnnotations() {
        // Mirrors uploadAnnotations: the stop message goes first, then the same status-changed
        // message.
        ClientMessage.sendStopPresenceCollect(app, app.state.currentMeeting, pendingIds);
        ClientMessage.sendMeetingStatusChanged(app, app.state.currentMeeting);
    }

    private void syncByTid(int tid) {
        // Both sends run in order on one thread, so screen sharing starts before goto-document; a
        // null currentAttachment at run time throws on that thread.
        ClientMessage.sendStartScreenSharing(app, pendingIds);
        ClientMessage.sendGotoDocument(app, app.state.currentAttachment.atid, tid, pendingIds);
    }

    private void flushPending() {
        ClientMessage.sendStopScreenSharing(app, pendingIds);
    }

    private void commitChanges() {
        // Neither this reset nor the stop-lock-screen below passes pendingIds, while the
        // lock-screen start in syncAll does.
        ClientMessage.sendReset(app);
    }

    private void discardChanges() {
        ClientMessage.sendStopLockScreen(app);
    }

    private void updateAnnotationRect(int page, int id, int x, int y, int bottom, RectF rect) {
        // The six values pass through unchanged as a PDF zoom message; setAnnotationRect sends the
        // same values as a drag message.
        ClientMessage.sendPdfZoom(app, page, id, x, y, bottom, rect);
    }

    private void dispatchAnnotation(Annotation item) {
        // Send the annotation with the message matching its type.
        try {
            // A type outside these nine cases sends nothing; a null type makes the switch throw,
            // which the catch logs.
            switch (item.getType()) {
                case INK:
                    ClientMessage.sendInkAnnotation(app, (InkAnnotation) item);
                    break;
                case HIGHLIGHT:
                    ClientMessage.sendHighlightAnnotation(app, (HighlightAnnotation) item);
                    break;
                case STRIKEOUT:
                    ClientMessage.sendStrikeOutAnnotation(app, (StrikeOutAnnotation) item);
                    break;
                case UNDERLINE:
                    ClientMessage.sendUnderlineAnnotation(app, (UnderlineAnnotation) item);
                    break;
                case SQUIGGLY:
                    ClientMessage.sendSquigglyAnnotation(app, (SquigglyAnnotation) item);
                    break;
                case LINE:
                    ClientMessage.sendLineAnnotation(app, (LineAnnotation) item);
                    break;
                case FREETEXT:
                    ClientMessage.sendFreeTextAnnotation(app, (FreeTextAnnotation) item);
                    break;
                case CIRCLE:
                    ClientMessage.sendCircleAnnotation(app, (CircleAnnotation) item);
                    break;
                case SQUARE:
                    ClientMessage.sendSquareAnnotation(app, (SquareAnnotation) item);
                    break;
            }
        }
        catch(Exception e) {
            // String.valueOf makes a null exception message log as the text null.
            Log.e("CDALOG", String.valueOf(e.getMessage()), e);
        }
    }
    private void setAnnotationRect(int page, int id, int x, int y, int bottom, RectF rect) {
        ClientMessage.sendPdfDrag(app, page, id, x, y, bottom, rect);
    }

    private void removeById(int id) {
        // id is sent as the goto-page target together with the tag list.
        ClientMessage.sendGotoPage(app, id, pendingIds);
    }

    public void syncAllAsync() {
        // Each async method starts a fresh unpooled thread per call, so two calls may send in
        // either order.
        new Thread(this::syncAll).start();
    }

    public void uploadAsync() {
        new Thread(this::uploadAnnotations).start();
    }

    public void downloadAsync() {
        new Thread(this::downloadAnnotations).start();
    }

    public void syncByTidAsync(int tid) {
        new Thread(() -> syncByTid(tid)).start();
    }

    public void flushAsync() {
        new Thread(this::flushPending).start();
    }

    public void commitAsync() {
        new Thread(this::commitChanges).start();
    }

    public void discardAsync() {
        new Thread(this::discardChanges).start();
    }

    public void updateAnnotationRectAsync(int page, int id, int x, int y, int bottom, RectF rect) {
        // The lambda captures rect by reference, so changes the caller makes before the thread
        // runs are what get sent.
        new Thread(() -> updateAnnotationRect(page, id, x, y, bottom, rect)).start();
    }

    public void dispatchAnnotationAsync(Annotation item) {
        new Thread(() -> dispatchAnnotation(item)).start();
    }

    public void setAnnotationRectAsync(int page, int id, int x, int y, int bottom, RectF rect) {
        new Thread(() -> setAnnotationRect(page, id, x, y, bottom, rect)).start();
    }

    public void removeByIdAsync(int id) {
        new Thread(() -> removeById(id)).start();
    }
}
