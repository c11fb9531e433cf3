/*
 * Displays an attachment, or one of its personal versions, in a PDF viewer and adds annotation
 * sync, bookmarks, favourites, printing, mailing, export, version saving, expiry checks, page-time
 * statistics and screen casting. The content to open is chosen through the shared App.state and
 * loaded by loadDocumentAsync. onDocumentLoaded then picks the start page and wires up the
 * annotation and bookmark providers. Server replies come back through onProgress, keyed by an
 * origin string. User choices arrive in onStatus as TYPE:PARAM strings that match the action
 * strings given to dialogs. Long work runs in Runnables on worker threads, which post UI changes
 * through uiHandler.
 */
package com.dornetix.cda.Activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.ActionBar;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.print.PrintManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.preference.PreferenceManager;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.CastRemoteDisplayLocalService;
import com.google.android.gms.common.api.Status;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pspdfkit.PSPDFKit;
import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationProvider;
import com.pspdfkit.annotations.CircleAnnotation;
import com.pspdfkit.annotations.FreeTextAnnotation;
import com.pspdfkit.annotations.HighlightAnnotation;
import com.pspdfkit.annotations.InkAnnotation;
import com.pspdfkit.annotations.LineAnnotation;
import com.pspdfkit.annotations.LineEndType;
import com.pspdfkit.annotations.NoteAnnotation;
import com.pspdfkit.annotations.SquareAnnotation;
import com.pspdfkit.annotations.SquigglyAnnotation;
import com.pspdfkit.annotations.StrikeOutAnnotation;
import com.pspdfkit.annotations.UnderlineAnnotation;
import com.pspdfkit.bookmarks.Bookmark;
import com.pspdfkit.bookmarks.BookmarkProvider;
import com.pspdfkit.configuration.PdfConfiguration;
import com.pspdfkit.configuration.activity.PdfActivityConfiguration;
import com.pspdfkit.configuration.rendering.PageRenderConfiguration;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.document.search.TextSearch;
import com.pspdfkit.listeners.scrolling.DocumentScrollListener;
import com.pspdfkit.listeners.scrolling.ScrollState;
import com.pspdfkit.preferences.PSPDFKitPreferences;
import com.pspdfkit.ui.PdfActivity;
import com.pspdfkit.ui.PdfFragment;
import com.pspdfkit.ui.search.SearchResultHighlighter;
import com.pspdfkit.ui.toolbar.ContextualToolbar;
import com.pspdfkit.ui.toolbar.ToolbarCoordinatorLayout;
import com.pspdfkit.utils.Size;
import com.dornetix.cda.App;
import com.dornetix.cda.CustomView.CDATextView;
import com.dornetix.cda.DataSource.AttachmentDataSource;
import com.dornetix.cda.DataSource.AttachmentVersionDataSource;
import com.dornetix.cda.DataSource.CapabilityDataSource;
import com.dornetix.cda.DataSource.DocStatDataSource;
import com.dornetix.cda.DataSource.MeetingDataSource;
import com.dornetix.cda.DataSource.NoteDataSource;
import com.dornetix.cda.DataSource.SysConfigDataSource;
import com.dornetix.cda.Dialog.AudioRepository;
import com.dornetix.cda.Dialog.AutoSaveDialog;
import com.dornetix.cda.Dialog.CollectPresenceDialog;
import com.dornetix.cda.Dialog.DisclaimerDialog;
import com.dornetix.cda.Dialog.FilesystemBrowserDialog;
import com.dornetix.cda.Dialog.GenericDialog;
import com.dornetix.cda.Dialog.SignatureDocumentDialogActivity;
import com.dornetix.cda.Dialog.TokenExpiredDialog;
import com.dornetix.cda.Fragment.BaseFragment;
import com.dornetix.cda.Fragment.MeetingSmallFragment;
import com.dornetix.cda.Fragment.attachment.AttachmentConversationFragment;
import com.dornetix.cda.Fragment.attachment.AttachmentInfoFragment;
import com.dornetix.cda.Fragment.attachment.AttachmentNoteFragment;
import com.dornetix.cda.Fragment.attachment.AttachmentPropertyFragment;
import com.dornetix.cda.Fragment.attachment.AttachmentSharingFragment;
import com.dornetix.cda.Fragment.attachment.AttachmentVersionsFragment;
import com.dornetix.cda.Helpers.AnnotationUtils;
import com.dornetix.cda.Helpers.AutoLogoutHelper;
import com.dornetix.cda.Helpers.JitsiHelper;
import com.dornetix.cda.Helpers.KeystoreHelper;
import com.dornetix.cda.Helpers.LocalFileManager;
import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda.Helpers.OfflineLoginManager;
import com.dornetix.cda.Helpers.PermissionMessages;
import com.dornetix.cda.Helpers.ServerVersionChecker;
import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda.Models.Attachment;
import com.dornetix.cda.Models.AttachmentVersion;
import com.dornetix.cda.Models.DocStat;
import com.dornetix.cda.Models.Meeting;
import com.dornetix.cda.Models.Note;
import com.dornetix.cda.Models.ServerInfo;
import com.dornetix.cda.Models.SysConfig;
import com.dornetix.cda.Provider.EmailAttachmentContentProvider;
import com.dornetix.cda.Services.MirroringService;
import com.dornetix.cda.Utils.AttachmentDataProvider;
import com.dornetix.cda.Utils.ConversationNotifier;
import com.dornetix.cda.Utils.DateUtils;
import com.dornetix.cda.Utils.FileUtils;
import com.dornetix.cda.Utils.ImageUtils;
import com.dornetix.cda.Utils.IntBox;
import com.dornetix.cda.Utils.RequestManager;
import com.dornetix.cda.Utils.ServiceManager;
import com.dornetix.cda.Utils.StringUtils;
import com.dornetix.cda.Utils.SyncResponseParser;
import com.dornetix.cda.adapters.AttachmentPrintAdapter;
import com.dornetix.cda.annotation.AnnotationSyncManager;
import com.dornetix.cda.callback.DocumentEventListener;
import com.dornetix.cda.callback.StatusListener;
import com.dornetix.cda.callbacks.SyncCallback;
import com.dornetix.cda.task.StoreTask;
import com.dornetix.cda3.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the single callback target for this screen: RequestManager and StoreTask replies
 * (SyncCallback), dialog and fragment actions (StatusListener), and PSPDFKit document, scroll,
 * bookmark, annotation and toolbar events. Many of these callbacks read and write the same fields,
 * such as pendingAction, documentModified and loadingDocid, so the order in which they fire
 * matters.
 */
public class DocumentActivity extends PdfActivity implements View.OnClickListener, StatusListener, DocumentEventListener, SyncCallback, DocumentScrollListener, BookmarkProvider.BookmarkListener, AnnotationProvider.OnAnnotationUpdatedListener, ToolbarCoordinatorLayout.OnContextualToolbarLifecycleListener {
    /*Class for interact with document*/
    private static final SparseIntArray rotationToOrientation = new SparseIntArray();

    static {
        // Maps the display rotation to the degree hint passed to MediaRecorder.setOrientationHint
        // in startScreenRecording. For example, a display at ROTATION_90 records with hint 0 and
        // one at ROTATION_0 with hint 90.
        rotationToOrientation.append(Surface.ROTATION_0, 90);
        rotationToOrientation.append(Surface.ROTATION_90, 0);
        rotationToOrientation.append(Surface.ROTATION_180, 270);
        rotationToOrientation.append(Surface.ROTATION_270, 180);
    }

    /**
     * Configuration orientation last seen by this activity. It is static so a recreated instance
     * can compare it with the new configuration in isOrientationChanged and tell a rotation from a
     * real exit. onCreate, initRecording and onStop (on rotation) update it, and
     * createVirtualDisplay uses it to orient the capture size.
     */
    public static int orientation;
    /**
     * Set in initRecording once the mirroring service is created. requestScreenCapture uses it to
     * build the consent intent, and onActivityResult uses it to obtain the projection.
     */
    private static MediaProjectionManager projectionManager;
    /**
     * Surface exposed by the mirroring service and picked up by castStartRunnable; the virtual
     * display renders into it.
     */
    private static SurfaceView projectionSurface;
    /**
     * Page to show on the cast target, kept static so it survives the recreation that
     * handleCastState triggers. When non-null, onRouteSelected starts casting instead of handing
     * off again, and onDocumentLoaded jumps to its value. It is cleared on disconnection, and by
     * onPauseCleanup when casting without a rotation.
     */
    private static IntBox pageState;//Used to save current page
    /**
     * Route selected for casting, kept static so initCast on a recreated instance can reconnect
     * when the route id still contains the device id.
     */
    private static MediaRouter.RouteInfo castRoute;
    /**
     * Registered in onStart and removed in onStop, so route events are handled only while the
     * activity is visible. onStop may also call onRouteUnselected directly.
     */
    private final MediaRouter.Callback castCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route, int reason) {
            // The device comes from the route extras and is stored so that startCasting,
            // handleCastState and stopCasting all act on the same one.
            castDevice = CastDevice.getFromBundle(route.getExtras());
            //Save castRoute to check if the device is the same
            castRoute = route;
            Toast.makeText(app, getString(R.string.label_cast_connected), Toast.LENGTH_SHORT).show();
            //If page state is set the activity has been recreated with a page to cast
            if (pageState != null) {
                // Second pass after the hand-off: the page is already recorded, so the remote
                // display service starts right away.
                startCasting(castDevice);
            } else
                handleCastState(true);
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route, int reason) {
            // Stops the recorder and the service first. handleCastState(false) then clears the
            // static page and route and finishes the activity.
            stopCasting();
            handleCastState(false);
        }
    };
    /**
     * Path of the MPEG-4 file the recorder writes while casting; set in startScreenRecording and
     * deleted in onDestroy.
     */
    private String streamingFile;
    /**
     * Set only in onDocumentLoaded. Methods that save, render or search return early or skip work
     * while it is null.
     */
    private PdfDocument pdfDocument;
    /**
     * Computed in onCreate from the attachment. When true, statistics, expiry checks, overview
     * rendering, pending-change storage and auto save are skipped, and several menu items are
     * hidden or shown differently.
     */
    private boolean isManuallyCreated = false;
    /*Page visualizzata dall'utente */
    private int currentPageIndex = -1;
    /*Datetime in cui la pagina è stata aperta*/
    private long pageStartTime = new Date().getTime();
    /**
     * Set when onDocumentLoaded starts the first statistics record for this attachment. onResume
     * then restarts the page timer each time the activity returns.
     */
    private boolean firstOpen = false;
    /**
     * Marks edits that storePendingChanges has already written into the document. Once written,
     * those edits no longer count as unsaved in the annotation provider, so this flag is what
     * keeps the save prompt and auto save triggering. A load, a successful revision save, a local
     * save or a discard clears it.
     */
    private boolean documentModified = false;
    /**
     * Set when the user discards edits. While true, annotation-provider changes alone no longer
     * trigger the save prompt or auto save. A document load or a successful revision save resets
     * it.
     */
    private boolean hasError = false;
    /**
     * Only round-tripped through the saved instance state.
     */
    private boolean firstLoad = true;
    /**
     * The contextual toolbar is moved to the top once; this flag stops onPrepareContextualToolbar
     * from repeating the move after the first success.
     */
    private boolean toolbarPositionPending = true;
    /**
     * Looked up again in each onResume. positionLaserPointer and hideLaserPointer do nothing while
     * it is null.
     */
    private View laserPointerView;
    /**
     * Only hideLaserPointer writes it in this class; onResume uses it to restore the pointer's
     * visibility.
     */
    private boolean laserPointerVisible = false;

    /*Layout*/
    private Toolbar toolbar = null;
    /**
     * Frame inside the side drawer that hosts the info, property, versions, sharing, notes and
     * conversations fragments. SHOW and the dialog menu item clear its views before replacing the
     * fragment.
     */
    private FrameLayout bodyFrame;
    /**
     * Null until initMeetingFragment runs. The home menu item uses that to choose between creating
     * the panel and animating it.
     */
    private LinearLayout meetingLayout = null;

    /**
     * Cleared by STOPSHOW and kept across recreation through the saved instance state.
     */
    private boolean showWarnings = true;

    /**
     * Fetched again in each onResume after the old instance's listeners are removed, so listeners
     * are never registered twice on one fragment.
     */
    private PdfFragment pdfFragment;
    private AnnotationProvider annotationProvider;
    private BookmarkProvider bookmarkProvider;

    /**
     * Annotations of the current page only, replaced asynchronously by onPageChanged. The
     * add*Annotation methods search it by name so they can update an existing annotation instead
     * of adding a duplicate.
     */
    private List<Annotation> annotationList;
    private List<Bookmark> bookmarks;

    /**
     * When true, a successful online revision save ends in super.onBackPressed and closes the
     * screen without a second prompt. It is set from the isClose argument of
     * showUnsavedChangesDialog.
     */
    private boolean reloadAfterSave = false;

    /*String used to temporary save docid pid in wait for downloading attachment */
    private String loadingDocid = null;
    /**
     * onStatus request type of an action deferred behind the save prompt, replayed together with
     * pendingAction after a save or discard. Zero matches no branch in onStatus.
     */
    private int pendingSaveType = 0;
    /**
     * Full TYPE:PARAM message postponed by showUnsavedChangesDialog. Null or empty means the
     * prompt came from leaving the screen, so the flow ends in finish or onBackPressed instead of
     * a replay.
     */
    private String pendingAction = null;
    /**
     * Main-thread handler from App; worker Runnables post dialog changes through it.
     */
    private Handler uiHandler;

    /*Variabili utilizzate per il drag e drop del meeting panel*/
    private int dragStartX = 0;
    /**
     * Panel width read from the layout params in initMeetingFragment. The hidden position is minus
     * this width plus the show button width.
     */
    private int meetingPanelWidth = 0;
    private MeetingSmallFragment meetingPanel;

    /**
     * Region passed to the annotation sync calls in sendPageUpdate. Only the signature button sets
     * it, to the same region it zooms to.
     */
    private int zoomX;
    private int zoomY;
    private int zoomWidth;
    private int zoomHeight;
    /**
     * Last visible PDF rectangle; getVisibleRect overwrites it on each call.
     */
    private RectF visibleRect;
    /**
     * Set by onDocumentZoomed and consumed by the next sendPageUpdate, which then sends an update
     * call instead of a set call.
     */
    private boolean zoomChanged = false;
    /**
     * Loaded in onResume from the docAutoSave system config row and changed by setAutoSave. It
     * also decides whether a save shows its wait dialog.
     */
    private boolean autoSaveEnabled = false;
    /**
     * Worker running autoSaveLoop. onPause drops the reference so onResume builds a new thread
     * instead of restarting a finished one.
     */
    private Thread autoSaveThread;
    /**
     * Stop request for autoSaveLoop, checked once per 30-second cycle. The loop sets it back to
     * false when it exits.
     */
    private boolean autoSaveInterrupted = false;
    /**
     * Filled by isAttachmentValid as a side effect and shown by the expiry dialog, so it reflects
     * whichever validity check ran last.
     */
    private String validityMessage;
    /**
     * Set to this activity in onResume and passed to StoreTask, so store results come back to
     * onProgress.
     */
    private SyncCallback responseListener;
    private DrawerLayout drawerLayout;
    private View documentInfoView;
    /**
     * Version targeted by deleteRevision. revertVersionRunnable and deleteVersionRunnable share it
     * across threads and null it when done. If it is still set when a revision save succeeds,
     * onProgress runs the delete step.
     */
    private AttachmentVersion pendingVersion;

    private AudioRepository speechDialog;
    private FloatingActionButton signFab;
    private String markLabel;
    private View containerView;
    private App app;
    /**
     * Same object as app.state.docStats, so page times accumulate across activity instances for
     * one attachment until initDocStat sees a different atid.
     */
    private DocStat docStat;
    /**
     * Single slot shared by the wait dialog and the progress dialog. Whoever dismisses it nulls
     * it, so the next show creates a fresh one.
     */
    private Dialog loadingDialog;
    /**
     * Lock or warning dialog raised by onDeleted; it is dismissed by onClosed, by the next
     * onDeleted and by onPauseCleanup.
     */
    private GenericDialog actionDialog;

    /**
     * Runs the 500 ms polling in castStartRunnable.
     */
    private Handler castHandler = new Handler();
    /**
     * Raw GetAttachmentByATID reply, handed from onProgress to storeAttachmentRunnable on a worker
     * thread and nulled at the end of that runnable.
     */
    private String pendingResponse;
    /**
     * Latest versions fragment created by SHOW. Revision replies and refreshVersionsFragment
     * refresh it only while it exists.
     */
    private AttachmentVersionsFragment versionsFragment;
    /**
     * Latest sharing fragment created by SHOW. startSharing refreshes it, stopSharingUi resets it,
     * and MASTERCODEOK asks it to verify the master code.
     */
    private AttachmentSharingFragment shareFragment;
    private ImageView favouriteIcon;
    private AttachmentInfoFragment attachmentInfoFragment;
    private AttachmentConversationFragment conversationsFragment;
    /**
     * Built in initCast for the default receiver. It is given to the cast menu item and used when
     * registering the router callback.
     */
    private MediaRouteSelector mediaRouteSelector;
    /**
     * Obtained in initCast; onStart registers castCallback on it and onStop removes it.
     */
    private MediaRouter castRouter;
    private CastDevice castDevice;
    /**
     * Created in onActivityResult from the user's capture consent. It is released by
     * releaseProjection, or dropped by ProjectionCallback when the system stops it.
     */
    private MediaProjection mediaProjection;
    private AttachmentNoteFragment notesFragment;

    /**
     * Created in initRecording and configured in startScreenRecording; stopCasting stops, releases
     * and nulls it.
     */
    private MediaRecorder mediaRecorder;
    /*ProjectionCallback Class*/
    private ProjectionCallback projectionCallback;
    /**
     * Created in onActivityResult; stopVirtualDisplay releases it.
     */
    private VirtualDisplay virtualDisplay;
    /**
     * Capture size, frame rate and density from the mirroring service; used to size the virtual
     * display.
     */
    private CaptureConfig captureConfig;

    /*Waits until the mirroring service exposes its surface, then asks for screen capture*/
    private final Runnable castStartRunnable = new Runnable() {
        @Override
        public void run() {
            // Polls until both the service instance and its preview surface exist, because the
            // session can report started before the surface is ready. The first attempt runs
            // directly from onRemoteDisplaySessionStarted, and each retry waits 500 ms on
            // castHandler.
            if (CastRemoteDisplayLocalService.getInstance() != null && ((MirroringService) CastRemoteDisplayLocalService.getInstance()).getPreviewSurface() != null) {
                projectionSurface = ((MirroringService) CastRemoteDisplayLocalService.getInstance()).getPreviewSurface();
                captureConfig = ((MirroringService) CastRemoteDisplayLocalService.getInstance()).getPreviewMetrics();
                // The surface and metrics are stored before consent is requested, because
                // onActivityResult needs both to build the virtual display.
                requestScreenCapture();
            } else {
                castHandler.postDelayed(this, 500);
            }
        }
    };

    /**
     * Lets the user drag the meeting panel sideways by changing its left margin. On release the
     * panel snaps fully open or fully hidden.
     */
    public View.OnTouchListener meetingTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(final View v, MotionEvent ev) {
            final int X = (int) ev.getRawX();
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) v.getLayoutParams();

            switch (ev.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // Stores the finger's offset from the current margin so the panel follows the
                    // finger. With margin 0 and a touch at x=500, dragStartX is 500, and moving to
                    // x=420 sets the margin to -80.
                    dragStartX = X - layoutParams.leftMargin;
                    break;
                case MotionEvent.ACTION_UP:
                    // Snaps hidden when dragged past half the width less 30 px. With width 400 and
                    // a 60 px show button, the threshold is -170: a release at -200 hides the
                    // panel at -340 with the button still visible, while a release at -100 returns
                    // it to 0.
                    if (layoutParams.leftMargin <= -(meetingPanelWidth / 2 - 30)) {
                        layoutParams.leftMargin = -meetingPanelWidth + meetingPanel.getShowButtonWidth();
                        meetingPanel.applyVisibilityState(MeetingSmallFragment.VisibilityState.HIDE);
                    } else {
                        layoutParams.leftMargin = 0;
                        meetingPanel.applyVisibilityState(MeetingSmallFragment.VisibilityState.VISIBILE);
                    }
                    v.setLayoutParams(layoutParams);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The panel moves only left of the start point and never past the hidden
                    // position, so dragging right of where the touch began is ignored.
                    if (X < dragStartX && X - dragStartX >= -meetingPanelWidth + meetingPanel.getShowButtonWidth()) {
                        layoutParams.leftMargin = X - dragStartX;
                        v.setLayoutParams(layoutParams);
                    }
                    break;
            }

            // Redraws the enclosing layout after each margin change; the touch event is always
            // consumed.
            containerView.invalidate();
            return true;
        }
    };

    /*Runnable to reload original document by file store locally*/
    private Runnable reloadOriginalRunnable = new Runnable() {
        // Switches back to the original attachment. It runs on a worker thread from LOAD or after
        // a failed version download, or on the UI thread when posted by deleteVersionRunnable.
        @Override
        public void run() {
            try {
                // Drops the previous version's bytes before the original is read, so two copies
                // are not held at once.
                if (app.state.currentVersion != null) //If version we need to clean last version
                    app.state.currentVersion.dataContent = null;
                app.state.currentVersion = null;
                // Reads the original from local storage rather than the server. Failures are only
                // logged, and nothing is loaded.
                app.state.currentAttachment.dataContent = LocalFileManager.readAttachmentFile(app.state.currentAttachment.atid);
                loadDocumentAsync(app.state.currentAttachment.atid, false);
                refreshVersionsFragment();
            } catch (Exception ex) {
                Log.e("CDALOG", "ERROR loading original:" + ex.getMessage());
            }
        }
    };
    /*Runnable ro reload specific version of document*/
    private Runnable loadVersionRunnable = new Runnable() {
        // Loads app.state.currentVersion, downloading it first when online and the local copy is
        // missing, empty or out of date.
        @Override
        public void run() {
            try {
                PSPDFKit.clearCaches(DocumentActivity.this, true);
                // Content is refreshed when it is absent, empty, or reported stale by isUpdated;
                // otherwise the bytes already in memory are reused.
                if (app.state.currentVersion.dataContent == null || app.state.currentVersion.dataContent.length == 0 || !app.state.currentVersion.isUpdated()) {
                    //Get dataContent
                    app.state.currentVersion.dataContent = LocalFileManager.readVersion(app.state.currentVersion.avid);
                    // Online path: the download reply reaches onProgress as GetAttachmentByATID,
                    // passes through storeAttachmentRunnable and the StoreAttachment origin, and,
                    // with no loadingDocid, starts this runnable again with fresh content. Guests
                    // and offline users load whatever the local read returned.
                    if (!app.state.isGuest && RequestManager.getInstance().isNetworkAvailable()) { //If content not downloaded and no offline mode, trigger download
                        if (app.state.currentVersion.dataContent == null || app.state.currentVersion.dataContent.length == 0 || !app.state.currentVersion.isUpdated()) {
                            app.state.isLoading = true;
                            uiHandler.post(loadingDialogRunnable(app.getString(R.string.message_info_loading)));
                            // Orientation stays locked during the download; onProgress unlocks it
                            // when the reply arrives.
                            lockOrientation();
                            RequestManager.getInstance().getAttachmentByAtid(DocumentActivity.this, true, app.state.currentAttachment.canBeConvertedInPdf(), app.state.currentVersion.toAtid, app.state.currentVersion.avid);
                            return;
                        }
                    }
                    // Frees the content of every other version of the attachment, so only the
                    // selected one keeps its bytes in memory.
                    if (app.state.currentAttachment.attachmentVersions != null)
                        for (int i = 0; i < app.state.currentAttachment.attachmentVersions.size(); i++)
                            if (!app.state.currentAttachment.attachmentVersions.get(i).avid.equals(app.state.currentVersion.avid))
                                app.state.currentAttachment.attachmentVersions.get(i).dataContent = null;
                }
                loadDocumentAsync(app.state.currentVersion.avid, true);
                refreshVersionsFragment();
            } catch (Exception ex) {
                // On failure, the loading dialog and the orientation lock are released here, since
                // no reply will arrive to do it.
                Log.e("CDALOG", "ERROR loading version:" + ex.getMessage());
                uiHandler.post(dismissLoadingRunnable);
                unlockOrientation();
            }
        }
    };

    /*Runnable that checks periodically the attachment validity*/
    Handler expiryHandler = new Handler();
    /**
     * Re-checks validity every 10 seconds while the attachment stays valid. It is first posted 10
     * ms after onResume or after a new attachment loads, and cancelled in onPauseCleanup.
     */
    Runnable expiryCheckRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isAttachmentValid(app.state.currentAttachment)) {
                // The dialog carries EXPIRED:EXPIRED, which onStatus handles by deleting the local
                // file and finishing.
                GenericDialog.newInstance(1, getString(R.string.title_attachment_validity_expired), validityMessage, null, getString(R.string.label_OK), null, null, "EXPIRED:EXPIRED", null, false).show(getSupportFragmentManager(), "expired");
                // The expired overlay appears 10 ms later. No further check is posted, so the loop
                // ends at the first expiry.
                uiHandler.postDelayed(() -> {
                    View viewExpired = findViewById(R.id.rlExpired);
                    if (viewExpired != null) viewExpired.setVisibility(View.VISIBLE);
                }, 10);
            } else
                expiryHandler.postDelayed(expiryCheckRunnable, 10000);
        }
    };

    /*Runnable to dismiss loading dialog if executed by UI thread*/
    private Runnable dismissLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            // Posting it repeatedly has no extra effect: it acts only when a dialog is in the
            // slot, and it empties the slot afterwards.
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        }
    };

    /*Runnable for store attachment sync*/
    private Runnable storeAttachmentRunnable = new Runnable() {
        // Runs on a worker thread with the reply in pendingResponse. A reply carrying
        // DATA.Attachment is stored through StoreTask; any parse failure is treated as an error
        // reply.
        @Override
        public void run() {
            try {
                AsyncTask<Object, Void, String> task = new StoreTask(responseListener);
                JSONObject responseObject = new JSONObject(pendingResponse);
                // Throws when DATA or Attachment is absent, as in an error reply, which sends
                // control to the error scan below.
                JSONObject attachment = responseObject.getJSONObject("DATA").getJSONObject("Attachment");
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "StoreAttachment", app, attachment);//onProgress will be executed afterwards
            } catch (Exception ex) {
                Log.d("CDALOG", "ERROR:" + ex.getMessage());
                try { //Check for deleted or not available attachment
                    JSONObject responseObject = new JSONObject(pendingResponse);
                    JSONArray errorArray = responseObject.getJSONArray("ERRORS");
                    for (int i = 0; i < errorArray.length(); i++) {
                        JSONObject item = errorArray.getJSONObject(i);
                        // An item without error_code throws into the inner catch. The remaining
                        // items are skipped, but the error dialog step below still runs.
                        int error_code = item.getInt("error_code");
                        switch (error_code) {
                            case 0: //Token expired
                                if (!StringUtils.isBlank(app.state.principal.accessToken)) {
                                    TokenExpiredDialog.getInstance().show(getSupportFragmentManager(), "token_expired");
                                    return;
                                }
                                break;
                            // Codes 40 and 41 remove local data. Without a current version, the
                            // attachment row is deleted and a FINISH dialog closes the screen.
                            // With a version, only that version is deleted from storage and from
                            // the in-memory list, and the reload of the original below still runs.
                            case 40:
                            case 41:
                                if (app.state.currentVersion == null) {
                                    AttachmentDataSource.deleteAttachment(app.state.currentAttachment.atid);
                                    GenericDialog.newInstance(1, getString(R.string.title_generic_error), getString(R.string.message_attachment_not_available), null,
                                            getString(R.string.label_OK), null, null, "FINISH:FINISH", null, false).show(getSupportFragmentManager(), "genericError");
                                    return;
                                }
                                AttachmentVersionDataSource.deleteAttachmentVersion(app.state.currentVersion.avid);
                                app.state.currentAttachment.attachmentVersions.remove(app.state.currentVersion);
                                break;
                        }
                    }
                } catch (Exception qe) {
                    qe.printStackTrace();
                    Log.e("CDALOG", "Error checking attachment error");
                }
                // The version is still set here, including after codes 40 and 41, so the original
                // is reloaded on a new thread; reloadOriginalRunnable then clears the version.
                if (app.state.currentVersion != null) {
                    handleErrorResponse(pendingResponse);
                    Thread th = new Thread(reloadOriginalRunnable);
                    th.start();
                    uiHandler.postDelayed(dismissLoadingRunnable, 100);
                } else {
                    handleErrorResponse(pendingResponse);
                    uiHandler.postDelayed(dismissLoadingRunnable, 100);
                }
            } catch (OutOfMemoryError ex) {
                // Out of memory only dismisses the dialog; nothing is loaded.
                Log.d("CDALOG", "ERROR:" + ex.getMessage());
                uiHandler.postDelayed(dismissLoadingRunnable, 100);
            }
            // Cleared so a later run never reparses a stale reply.
            pendingResponse = null;
        }
    };
    /*Runnable for save new version of current attachment*/
    private Runnable saveVersionRunnable = new Runnable() {
        // Runs on a worker thread. A first save creates an unsynced, local-only version with an
        // empty avid at the head of the list (or sets up the one that storePendingChanges made,
        // which has no target yet). Later saves reuse the current version and mark it unsynced
        // again. After the file is saved, an online save sends the revision and continues
        // in onProgress under InsertAttachmentRevision. Offline, or on failure, a dialog offers
        // EXITANYWAY, SAVEONLYLOCAL or RETRY.
        @Override
        public void run() {

            // True both when there is no version and for the version storePendingChanges creates,
            // whose toAtid is still null. Both cases become a fresh local-only version.
            if (app.state.currentVersion == null || app.state.currentVersion.toAtid == null) {
                if (app.state.currentVersion == null)
                    app.state.currentVersion = new AttachmentVersion();

                app.state.currentVersion.author = app.state.principal.pid;
                // An empty avid marks a version the server has not assigned an id to yet. If the
                // user saves offline, saveVersionLocally replaces it with a UUID.
                app.state.currentVersion.avid = "";
                app.state.currentVersion.creationDate = new Date();
                app.state.currentVersion.modifiedDate = new Date();
                app.state.currentVersion.name = app.state.currentAttachment.name;
                app.state.currentVersion.note = "";
                app.state.currentVersion.status = 1;
                app.state.currentVersion.toAtid = app.state.currentAttachment.atid;
                app.state.currentVersion.isSync = false;
                app.state.currentVersion.onlyLocal = true;
                app.state.currentVersion.lastSyncDate = new Date();
                app.state.currentVersion.syncId = null;

                // Inserted at index 0, so the newest version comes first in the list that the
                // versions panel and hasPersonalVersions read.
                app.state.currentAttachment.attachmentVersions.add(0, app.state.currentVersion);
            } else {
                // For an existing version only the author, status and sync markers change, so its
                // avid, name and creation date are kept.
                app.state.currentVersion.author = app.state.principal.pid;
                app.state.currentVersion.status = 1;
                app.state.currentVersion.isSync = false;
                app.state.currentVersion.lastSyncDate = new Date();
                app.state.currentVersion.syncId = null;
            }

            try {
                // Writes pending edits into the document before the upload, so the revision sent
                // includes them.
                pdfDocument.saveIfModified();
                // Guests and offline users get the save-choice dialog instead of an upload.
                if (!app.state.isGuest && RequestManager.getInstance().isNetworkAvailable()) { //If online save
                    //Non mostro il messaggio quando è autosalvataggio
                    if (!autoSaveEnabled || reloadAfterSave)
                        uiHandler.post(loadingDialogRunnable(getString(R.string.message_updating)));
                    // The reply arrives in onProgress as InsertAttachmentRevision, which clears
                    // the modified flags and replays any pending action.
                    RequestManager.getInstance().insertAttachmentRevision(DocumentActivity.this, app.state.currentVersion);

                } else {
                    GenericDialog.newInstance(1, getString(R.string.title_generic_error), getString(R.string.message_error_saving_no_connection),
                            getString(R.string.label_exit_anyway), getString(R.string.label_save_locally),
                            getString(R.string.label_retry), "EXITANYWAY:NOSAVE", "SAVEONLYLOCAL:SAVE", "RETRY:SAVE", false)
                            .show(getSupportFragmentManager(), "error");
                }
            } catch (Exception ex) {
                // Closes any wait dialog before offering the retry choices, so the two never
                // overlap.
                uiHandler.post(dismissLoadingRunnable);
                Log.e("CDALOG", "Error saving document:" + ex.getMessage());
                GenericDialog.newInstance(1, getString(R.string.title_generic_error), getString(R.string.message_error_saving),
                        getString(R.string.label_exit_anyway), getString(R.string.label_save_locally), getString(R.string.label_retry),
                        "EXITANYWAY:NOSAVE", "SAVEONLYLOCAL:SAVE", "RETRY:SAVE", false)
                        .show(getSupportFragmentManager(), "error");
            }

        }
    };
    /**
     * Started from onProgress after a revert reply, while pendingVersion still holds the reverted
     * version. It removes the version from memory and storage and then returns to the original.
     */
    private Runnable deleteVersionRunnable = new Runnable() {
        @Override
        public void run() {
            app.state.currentAttachment.attachmentVersions.remove(pendingVersion);
            AttachmentVersionDataSource.deleteAttachmentVersion(pendingVersion.avid);
            pendingVersion = null;

            refreshVersionsFragment();
            // The original is reloaded on the UI handler rather than on this worker thread.
            uiHandler.post(reloadOriginalRunnable);
        }
    };
    /**
     * Withdraws pendingVersion by marking it unsynced with status 0; started from the
     * deleteRevision action.
     */
    private Runnable revertVersionRunnable = new Runnable() {
        @Override
        public void run() {

            try {
                if (pendingVersion != null) {
                    pendingVersion.isSync = false;
                    pendingVersion.status = 0;
                    if (!app.state.isGuest && RequestManager.getInstance().isNetworkAvailable()) { //Online-> richiede sync
                        // Online: the version becomes current and is uploaded. pendingVersion
                        // stays set, so the InsertAttachmentRevision reply starts
                        // deleteVersionRunnable.
                        app.state.currentVersion = pendingVersion;
                        RequestManager.getInstance().insertAttachmentRevision(DocumentActivity.this, pendingVersion);
                    } else    //Offline-> segna status 0 isSync false
                    {
                        // Offline: the version leaves the in-memory list at once, while its stored
                        // row keeps status 0 and isSync false.
                        app.state.currentAttachment.attachmentVersions.remove(pendingVersion);
                        AttachmentVersionDataSource.updateAttachmentVersion(pendingVersion);
                        pendingVersion = null;
                        // True only while at least one version remains in the list.
                        app.state.currentAttachment.hasPersonalVersions = (app.state.currentAttachment.attachmentVersions != null && app.state.currentAttachment.attachmentVersions.size() > 0);
                        AttachmentDataSource.updateAttachment(app.state.currentAttachment, false);

                        uiHandler.post(dismissLoadingRunnable);

                        refreshVersionsFragment();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };
    /*Runnable ro sync device*/
    private Runnable syncRunnable = () -> requestNotesSync();

    /*Save current attachment bookmarks in a csv file
     * Format:
     * uuid,page,name
     * */
    private Runnable saveBookmarksRunnable = new Runnable() {
        @Override
        public void run() {
            // Bookmarks live in a PSPDFKIT folder under the app files directory. A failed mkdir is
            // only logged, and the writer then fails into the catch.
            File folder = new File(getFilesDir() + "/PSPDFKIT");
            if (!folder.exists() && !folder.mkdir())
                Log.e("CDALOG", "Folder not created");
            // The file is named by user pid and attachment atid, so each user keeps separate
            // bookmarks for the same attachment.
            String filename = folder.toString() + "/bookmarks_" + app.state.principal.pid + "_" + app.state.currentAttachment.atid + ".csv";
            FileWriter fw;
            try {
                fw = new FileWriter(filename);
                for (Bookmark bookmark : bookmarks) {
                    fw.append(bookmark.getUuid());
                    fw.append(',');
                    fw.append(String.valueOf(bookmark.getPageIndex()));
                    fw.append(',');
                    // A null name is written as __ and read back as null. Each row ends with a
                    // comma, which split drops, leaving exactly three fields; for example, a
                    // bookmark named Intro on page index 4 becomes the row uuid,4,Intro,
                    fw.append(bookmark.getName() != null ? bookmark.getName() : "__");
                    fw.append(',');
                    fw.append('\n');
                }
                // The whole file is rewritten on each change, so it matches the list last passed
                // to onBookmarksChanged.
                fw.close();
            } catch (Exception e) {
                Log.e("CDALOG", "Errore nel salvataggio dei bookmarks");
            }
        }
    };
    /*Load current attachment bookmarks form file store locally*/
    private Runnable loadBookmarksRunnable = new Runnable() {
        // Started from onDocumentLoaded on a worker thread; rows are added to the provider in file
        // order.
        @Override
        public void run() {
            BufferedReader reader = null;
            try {
                File file = new File(getFilesDir() + "/PSPDFKIT/" + "bookmarks_" + app.state.principal.pid + "_" + app.state.currentAttachment.atid + ".csv");
                reader = new BufferedReader(new FileReader(file));
                String line = "";

                while ((line = reader.readLine()) != null) {
                    String[] data = line.split(",");
                    // Field 0 is the uuid, field 1 the page index and field 2 the name. A
                    // malformed row throws and ends reading there, keeping the bookmarks already
                    // added.
                    Bookmark bookmark = new Bookmark(data[0], data[2].equals("__") ? null : data[2], Integer.parseInt(data[1]));

                    bookmarkProvider.addBookmark(bookmark);
                }
            } catch (Exception e) {
                // No bookmarks stored for this attachment
            } finally {
                // The reader is closed whether or not reading succeeded.
                if (reader != null)
                    try {
                        reader.close();
                    } catch (IOException e) {
                        // ignored
                    }
            }
        }
    };
    /**
     * Runs autoSaveLoop on the thread that setAutoSave or onResume starts.
     */
    private Runnable autoSaveRunnable = () -> autoSaveLoop();

    /*Runnable to show loading dialog by UI thread*/
    private Runnable loadingDialogRunnable(final String message) {
        // Wraps showProgressDialog so worker threads can post it to uiHandler with a message.
        return () -> showProgressDialog(message);
    }

    /**
     * Picks the capture size for casting: the screen scaled by sizePercentage, capped by the
     * encoder's maximum. For example, landscape 2560x1600 at 30% gives 768x480, which fits within
     * a 1920x1080 encoder limit and is returned unchanged.
     */
    public static CaptureConfig computeCaptureConfig(int screenWidth,
                                                     int screenHeight,
                                                     int densityDpi,
                                                     boolean isLandscapeDevice,
                                                     int encoderMaxWidth,
                                                     int encoderMaxHeight,
                                                     int encoderMaxRate,
                                                     int sizePercentage) {

        // Integer arithmetic truncates: 1080 * 30 / 100 gives 324.
        final int maxWidth = screenWidth * sizePercentage / 100;
        final int maxHeight = screenHeight * sizePercentage / 100;

        // Both limits at -1 mean no encoder profile was found, so the scaled size is used
        // unchanged.
        if (encoderMaxWidth == -1 && encoderMaxHeight == -1)
            return new CaptureConfig(maxWidth, maxHeight, encoderMaxRate, densityDpi);

        // Encoder limits are given in landscape terms, so they are swapped for a portrait device
        // before comparing.
        int targetWidth = isLandscapeDevice ? encoderMaxWidth : encoderMaxHeight;
        int targetHeight = isLandscapeDevice ? encoderMaxHeight : encoderMaxWidth;

        // The scaled size is returned when it fits inside the encoder limits on both axes.
        if (targetWidth >= maxWidth && targetHeight >= maxHeight)
            return new CaptureConfig(maxWidth, maxHeight, encoderMaxRate, densityDpi);

        // Otherwise one encoder limit is kept and the other side follows the screen's aspect
        // ratio. Landscape 2560x1600 at 100% with a 1920x1080 encoder keeps height 1080 and sets
        // width to 2560*1080/1600 = 1728. Portrait 1600x2560 keeps width 1080 and sets height to
        // 1728.
        if (isLandscapeDevice) {
            targetWidth = maxWidth * targetHeight / maxHeight;
        } else {
            targetHeight = maxHeight * targetWidth / maxWidth;
        }
        return new CaptureConfig(targetWidth, targetHeight, encoderMaxRate, densityDpi);
    }

    /**
     * Added on resume unless already added, and removed in onStop. Transaction errors are ignored.
     */
    private void showSpeechDialog() {
        // A new fragment is built on each call, bound to the current session id.
        speechDialog = AudioRepository.newInstance(app.state.sessionId);
        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // Added to the activity background container under the SpeechToTextDialog tag;
            // removeSpeechDialog removes the instance held in speechDialog.
            fragmentTransaction.add(R.id.activity_background, speechDialog, "SpeechToTextDialog");
            fragmentTransaction.commit();
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Opens the textual note editor for this attachment; a null noteid opens it with no existing
     * note. The meeting ids are sent empty, and the write-only flag is always set.
     */
    private void openTextualNote(String noteid, boolean canNote) {
        Intent intent = new Intent(this, TextualNoteActivity.class);
        intent.putExtra("NOTE_CANNOTE", canNote);
        intent.putExtra("NOTE_ID", noteid);
        intent.putExtra("NOTE_MID", "");
        intent.putExtra("NOTE_MPID", "");
        intent.putExtra("NOTE_ATID", app.state.currentAttachment.atid);
        intent.putExtra("NOTE_HATID", app.state.currentAttachment.hatid);
        intent.putExtra("NOTE_WRITE_ONLY", true);
        startActivity(intent);
    }

    /**
     * Linear search by avid. Returns null when the list is absent or no version matches, a case
     * that both LOAD and deleteRevision check for.
     */
    private AttachmentVersion findAttachmentVersion(String version_id) {
        if (app.state.currentAttachment.attachmentVersions != null)
            for (int i = 0; i < app.state.currentAttachment.attachmentVersions.size(); i++)
                if (app.state.currentAttachment.attachmentVersions.get(i).avid.equals(version_id))
                    return app.state.currentAttachment.attachmentVersions.get(i);
        return null;
    }

    /*get print job form current attachment */
    private void printDocument() {
        // Edits are stored first so the print adapter sees them; documentModified then tells the
        // adapter the document changed.
        storePendingChanges();
        // The print count grows before printing is attempted, so a failed print still counts.
        if (docStat != null)
            docStat.prints++;

        try {
            // A print failure shows an error with NOTSUPPORTED:CLOSE, which onStatus turns into
            // finish unless an attachment switch is in progress.
            AttachmentPrintAdapter adapter = new AttachmentPrintAdapter(app, (app.state.currentVersion != null), documentModified);
            ((PrintManager) getSystemService(Context.PRINT_SERVICE)).print(getString(R.string.app_name) + " Document", adapter, null);
        } catch (Exception ex) {
            Log.e("CDALOG", "Error printing document: " + ex.getMessage());
            showError(getString(R.string.error_printing_document), "NOTSUPPORTED:CLOSE");
        }
    }

    /*highlight text in current attachment*/
    private void searchDocument() {
        // Runs only when the MARKLABEL extra is set. The search runs synchronously, and its
        // results are drawn through a highlighter added to the fragment on each call.
        if (pdfFragment != null) {
            PdfConfiguration configuration = pdfFragment.getConfiguration();
            SearchResultHighlighter searchResultHighlighter = new SearchResultHighlighter(this);
            pdfFragment.addDrawableProvider(searchResultHighlighter);
            searchResultHighlighter.setSearchResults(new TextSearch(pdfDocument, configuration).performSearch(markLabel));
        }
    }

    /**
     * Called from onStop; any transaction error is ignored.
     */
    private void removeSpeechDialog() {
        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.remove(speechDialog);
            fragmentTransaction.commit();
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Guests see a notice instead of a download. Other users request the note by id, with a wait
     * dialog covering the request.
     */
    private void downloadNote(Note note) {
        if (app.state.isGuest) {
            GenericDialog.newInstance(0, getString(R.string.title_warning), getString(R.string.message_offline_note_not_available), null, getString(R.string.label_OK), null, null, null, null, true).show(getSupportFragmentManager(), "offlineMode");
            return;
        }
        RequestManager.getInstance().getPersonalNoteById(this, note.noteID);
        showWaitDialog(getString(R.string.message_wait_a_sec));
    }

    /**
     * On connection, the current page is saved in the static pageState and PrepareDocumentActivity
     * is started with CLEAR_TOP, carrying the device and the page. On disconnection, the cast
     * statics are cleared and the activity finishes.
     */
    private void handleCastState(boolean isConnection) {
        if (isConnection)//connection
        {
            Intent intent = new Intent(this, PrepareDocumentActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            pageState = new IntBox();
            pageState.value = pdfFragment.getPageIndex();
            intent.putExtra("CastDevice", castDevice);
            intent.putExtra("CurrentPage", pageState);
            startActivity(intent);

        } else {
            pageState = null;
            castRoute = null;
            finish();
        }       //finish when disconnection close activity
    }

    /**
     * Measures the full display, including system bars, and reads the high-quality camcorder
     * profile for encoder limits, then asks computeCaptureConfig for 30% of the screen. Without a
     * profile the limits are -1 and the frame rate defaults to 30.
     */
    private CaptureConfig createCaptureConfig() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        int densityDpi = metrics.densityDpi;
        // Decides which encoder dimension computeCaptureConfig treats as the width.
        boolean isLandscapeDevice = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        CamcorderProfile camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);

        return computeCaptureConfig(screenWidth, screenHeight, densityDpi, isLandscapeDevice,
                camcorderProfile != null ? camcorderProfile.videoFrameWidth : -1,
                camcorderProfile != null ? camcorderProfile.videoFrameHeight : -1,
                camcorderProfile != null ? camcorderProfile.videoFrameRate : 30, 30);
    }

    /**
     * Guests skip the server sync. The notes panel reloads at once from local data, without
     * waiting for the sync.
     */
    private void refreshNotes() {
        if (!app.state.isGuest) //If offline does't sync
            new Thread(syncRunnable).start();
        notesFragment.reloadNotes();
    }

    /**
     * Exports the current attachment or version through the filesystem browser; pending edits are
     * stored first so the exported copy includes them.
     */
    private void saveFileToDevice() {
        storePendingChanges();
        if (!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // When the permission is missing, the rationale or system request is shown and this
            // method returns. A grant for request code 4 or 5 calls it again from
            // onRequestPermissionsResult.
            if (!requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 5))
                return;
        }

        // The download count grows only once the permission is held.
        if (docStat != null)
            docStat.downloads++;
        AttachmentVersion version = app.state.currentVersion;
        // The browser receives the avid when a version is open, otherwise the atid, plus whether
        // that id is a version and whether the document changed.
        String id = version != null ? version.avid : app.state.currentAttachment.atid;
        FilesystemBrowserDialog.newInstance(0, id, version != null, documentModified).show(getSupportFragmentManager(), "saveFile");
    }

    /**
     * Binds docStat to the shared app.state.docStats. A record left over from another attachment
     * is closed out and saved, then replaced with a new one.
     */
    private void initDocStat() {
        // Manually created documents get no statistics record.
        if (isManuallyCreated) return;

        if (app.state.docStats == null) app.state.docStats = new DocStat();
        docStat = app.state.docStats;
        if (docStat.atid != null && !docStat.atid.equalsIgnoreCase(app.state.currentAttachment.atid)) {
            // Adds the open page's elapsed time to the old attachment's record before saving it.
            recordPageTime();

            docStat.preparePageStatus();
            DocStatDataSource.insertOrUpdateDocStat(docStat);

            app.state.docStats = new DocStat();
            docStat = app.state.docStats;
        }

        // The record is tagged with the current attachment and user on each call, so a reused
        // record points at the open attachment.
        if (app.state.currentAttachment != null) docStat.atid = app.state.currentAttachment.atid;
        docStat.pid = app.state.principal.pid;
    }

    /*Stores pending annotation changes in the current document*/
    private void storePendingChanges() {
        // Returns when no document is loaded yet or the document was manually created.
        if (isManuallyCreated || pdfDocument == null)
            return;
        // Stores edits when the annotation provider reports changes, or when an earlier call
        // already modified the document.
        if (annotationProvider != null && (annotationProvider.hasUnsavedChanges() || documentModified)) {
            try {
                // After this, currentVersion is never null, so printing passes true for a revision
                // to the print adapter. The new one has an empty avid and no target until the
                // first save sets it up.
                if (app.state.currentVersion == null) {
                    app.state.currentVersion = new AttachmentVersion();
                    app.state.currentVersion.avid = "";
                }
                // Writes the edits into the loaded document now; the server upload happens only on
                // a later save.
                pdfDocument.saveIfModified();
            } catch (Exception ex) {
                Log.e("CDALOG", "Error storing document modifications: " + ex.getMessage());
                // On failure the user is told the last edit was not saved, and the
                // NOTSUPPORTED:CLOSE action then closes the screen.
                showError(getString(R.string.msg_error_on_last_edit_saving_previous), "NOTSUPPORTED:CLOSE");
            }
            // Set after the try even on failure, so the save prompt still appears when leaving.
            documentModified = true;
        }
    }

    /**
     * Binds the drawer's info panel to the attachment, loads the info fragment, and keeps the
     * panel hidden whenever the drawer is closed.
     */
    private void initDocumentInfo() {
        documentInfoView = findViewById(R.id.documentInfoContainer);
        bindDocumentInfo(documentInfoView);
        showAttachmentInfo(documentInfoView);
        drawerLayout = findViewById(R.id.docDrawerLayout);
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                documentInfoView.setVisibility(View.GONE);
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                // The panel becomes visible as soon as a drag starts, so its content slides in
                // with the drawer.
                if (newState == DrawerLayout.STATE_DRAGGING)
                    documentInfoView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
            }
        });
    }

    /**
     * Shows the save prompt when there are edits and returns true if it did; the caller must then
     * stop. The answer arrives in onStatus as SAVEVERSION:CURRENT or DONOTSAVE:CURRENT.
     */
    private boolean showUnsavedChangesDialog(Integer type, String action, boolean isClose) {
        if (pdfDocument == null || annotationProvider == null)
            return false;
        // Annotation changes count only while hasError is false; documentModified always counts.
        if ((annotationProvider.hasUnsavedChanges() && !hasError) || documentModified) {
            // Remembers the interrupted action for replay. For example, LOADNEWDOC:X with edits
            // stores type 1 and that message. After a save or a discard, onStatus runs
            // LOADNEWDOC:X again, and this check now returns false because the flags have changed.
            pendingSaveType = type != null ? type : 0;
            pendingAction = action;
            // True only when called from onBackPressed, so a successful save then closes the
            // screen.
            reloadAfterSave = isClose;

            GenericDialog.newInstance(1, getString(R.string.title_warning), getString(R.string.message_attachment_modified),
                    getString(R.string.label_no), null, getString(R.string.label_yes), "DONOTSAVE:CURRENT", null,
                    "SAVEVERSION:CURRENT", false).show(getSupportFragmentManager(), "saveversion");

            return true;
        }
        return false;
    }

    private void showCastConnectionError() {
        Toast toast = Toast.makeText(getApplicationContext(), R.string.label_cast_connection_error, Toast.LENGTH_SHORT);
        if (castRouter != null)
            castRouter.unselect(0);//Unselect route on cast endpoints list
        toast.show();
    }

    /**
     * Renders the current page as a small grayscale thumbnail and stores it, base64-encoded, on
     * the attachment row. Called from onBackPressed before the current attachment is cleared.
     */
    private void updateAttachmentOverview() {
        // isManuallyCreated evita l'accesso a un documento nullo
        if (isManuallyCreated || pdfDocument == null)
            return;

        // Get the size of the desired page.
        final int pageIndex = (pdfFragment.getPageIndex() >= 0) ? pdfFragment.getPageIndex() : 0;
        // The page index falls back to 0 when the fragment reports none. The thumbnail is 60 px
        // wide and keeps the page's aspect ratio: a 595x842 page gives 842 * 60 / 595 = 84.9, cast
        // to 84.
        final Size pageSize = pdfDocument.getPageSize(pageIndex);
        final int THUMBNAIL_WIDTH = 60;

        // Compute height of the thumbnail based on the aspect ratio.
        final int thumbnailHeight = (int) (pageSize.height * (60.0f / pageSize.width));

        // Configure how the page should be rendered.
        PageRenderConfiguration pageRenderConfiguration = new PageRenderConfiguration.Builder().toGrayscale(true).build();

        // Render page to bitmap.
        Bitmap renderedPageBitmap = pdfDocument.renderPageToBitmap(this, pageIndex,
                THUMBNAIL_WIDTH, thumbnailHeight, pageRenderConfiguration);

        // The row is reloaded from storage using the statistics atid and updated only if it
        // exists.
        Attachment attachment = AttachmentDataSource.getAttachmentById(docStat.atid, false);
        if (attachment != null) {
            attachment.overviewContent = ImageUtils.encodeBitmapToBase64(renderedPageBitmap);
            AttachmentDataSource.updateAttachment(attachment, false);
        }
    }

    /**
     * Configures the recorder to take frames from a surface and encode H.264 into an MPEG-4 file
     * at 8 Mbit/s, using the size and frame rate of a freshly computed capture config.
     */
    private void startScreenRecording() {
        streamingFile = LocalFileManager.getBaseDir(this) + "/streaming.MPEG4";
        CaptureConfig config = createCaptureConfig();
        try {
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mediaRecorder.setOutputFile(streamingFile);
            int width = config.width;
            int height = config.height;

            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setVideoEncodingBitRate(8000000);
            mediaRecorder.setVideoFrameRate(config.frameRate);
            mediaRecorder.setVideoSize(config.width, config.height);

            // The orientation hint follows the current display rotation through
            // rotationToOrientation.
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            int orientationHint = rotationToOrientation.get(rotation);
            mediaRecorder.setOrientationHint(orientationHint);
            // An IOException from prepare is only logged here.
            mediaRecorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the current version's content on the device only. A null or empty avid gets a new
     * upper-case UUID and stays local-only. A pending action is replayed after the write. The
     * activity finishes only after a successful write with no pending action to replay.
     */
    private void saveVersionLocally() {
        // A null or empty avid means the server never assigned an id.
        String avid = app.state.currentVersion.avid;
        if (avid == null || avid.isEmpty()) {
            // A random upper-case UUID becomes the local id, and onlyLocal marks the version as
            // device-only.
            app.state.currentVersion.avid = UUID.randomUUID().toString().toUpperCase();
            app.state.currentVersion.onlyLocal = true;
        }
        try {
            uiHandler.post(loadingDialogRunnable(app.getString(R.string.message_wait_a_sec)));
            AttachmentVersion version = app.state.currentVersion;
            // The file is written before the row is stored; if writing throws, no row is stored
            // and the retry dialog appears.
            LocalFileManager.writeVersion(version.avid, version.dataContent);
            AttachmentVersionDataSource.insertOrUpdateAttachmentVersion(app.state.currentVersion);
            documentModified = false;
            // If an action is pending it is replayed instead of finishing, so an interrupted
            // switch still happens.
            if (pendingAction != null && !pendingAction.isEmpty())
                onStatus(pendingSaveType, pendingAction);
            else
                finish();
        } catch (Exception ex) {
            Log.e("CDALOG", "Error saving document:" + ex.getMessage());
            // The retry choice sends RETRYLOCAL, which onStatus routes back to this method.
            GenericDialog.newInstance(1, getString(R.string.title_generic_error), getString(R.string.message_error_saving),
                    getString(R.string.label_exit_anyway), null, getString(R.string.label_retry),
                    "EXITANYWAY:NOSAVE", null, "RETRYLOCAL:SAVE", false)
                    .show(getSupportFragmentManager(), "error");
        } finally {
            // The wait dialog is posted before the work and its dismissal in finally, so both run
            // on the UI thread in that order.
            uiHandler.post(dismissLoadingRunnable);
        }
    }

    /**
     * Shows the collapsible meeting panel beside the document; called on a landscape meeting load
     * or from the home menu item.
     */
    private void initMeetingFragment() {
        //Show side meeting panel
        meetingLayout = findViewById(R.id.contentViewMeeting);
        containerView = findViewById(R.id.containerllDocumentActivity);
        meetingLayout.setVisibility(View.VISIBLE);
        meetingPanel = new MeetingSmallFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.contentViewMeeting, meetingPanel, "SmallMeetingFragment");
        fragmentTransaction.commit();
        // The width is taken from the layout params as declared; the drag and animation offsets
        // are computed from it.
        meetingPanelWidth = meetingLayout.getLayoutParams().width;

        meetingPanel.setClickListener(v -> onMeetingPanelClick(v));

        // Touch dragging and the panel's click handler both move the same layout.
        meetingLayout.setOnTouchListener(meetingTouchListener);
    }

    /**
     * Sends the current content as a content-provider stream named after the attachment with .pdf
     * appended. The id in the URI is the avid when a version is open. Called when the disclaimer
     * dialog is dismissed.
     */
    private void sendByEmail() {
        String attachment_name = app.state.currentAttachment.name + ".pdf";
        String feedbackId = app.state.currentVersion == null ? app.state.currentAttachment.atid : app.state.currentVersion.avid;
        if (docStat != null)
            docStat.mails++;

        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("vnd.android.cursor.dir/email");
        i.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://" + EmailAttachmentContentProvider.AUTHORITY + "/" + feedbackId + "/" + attachment_name));
        startActivity(Intent.createChooser(i, getString(R.string.label_send_mail)));
    }

    /**
     * Runs when the mirroring service is created, before any capture, so the recorder and
     * projection manager exist by the time consent returns.
     */
    private void initRecording() {
        Log.d("CDALOG", "InitStateRecording");
        mediaRecorder = new MediaRecorder();
        projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        orientation = getResources().getConfiguration().orientation;
    }

    /**
     * Shows a filled or outline star depending on isStar, tinted white, and sets this activity as
     * the icon's click listener.
     */
    private void updateFavouriteIcon() {
        if (app.state.currentAttachment == null || favouriteIcon == null) return;
        favouriteIcon.setOnClickListener(this);
        favouriteIcon.setImageDrawable(ContextCompat.getDrawable(this, app.state.currentAttachment.isStar ? R.mipmap.ic_favourite_full : R.mipmap.ic_favorites));
        favouriteIcon.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP));
    }

    /**
     * Builds the route selector and restores castDevice from the selected route, or otherwise from
     * the CastDevice extra of the launching intent.
     */
    private void initCast() {
        castRouter = MediaRouter.getInstance(getApplicationContext());
        MediaRouteSelector.Builder selectorBuilder = new MediaRouteSelector.Builder();
        selectorBuilder.addControlCategory(CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID));
        mediaRouteSelector = selectorBuilder.build();
        if (isCastConnected()) {
            castDevice = CastDevice.getFromBundle(castRouter.getSelectedRoute().getExtras());
        } else {
            Bundle extras = getIntent().getExtras();
            if (extras != null)
                castDevice = extras.getParcelable("CastDevice");
        }
        Bundle intentExtras = getIntent().getExtras();
        if (intentExtras != null)
            intentExtras.clear();
        //Reconnect to the same device if the route is still available
        if (!isCastConnected() && castRoute != null && castDevice != null && castRoute.getId().contains(castDevice.getDeviceId()))
            castCallback.onRouteSelected(castRouter, castRoute, 0);
    }

    /**
     * onActivityResult matches request code 1000 to continue casting.
     */
    private void requestScreenCapture() {
        startActivityForResult(projectionManager.createScreenCaptureIntent(), 1000);
    }

    /**
     * Slides the panel between open (margin 0) and hidden over 200 ms. With width 400 and a 60 px
     * show button, hiding animates from 0 to -340 and showing from -340 to 0; the visibility state
     * is applied when the animation ends.
     */
    private void animateMeetingPanel(final LinearLayout contentView) {
        int nMovementWidth = -meetingPanelWidth + meetingPanel.getShowButtonWidth();

        ValueAnimator animator = meetingPanel.isPointsVisible() ? ValueAnimator.ofInt(0, nMovementWidth) : ValueAnimator.ofInt(nMovementWidth, 0);
        animator.setDuration(200); // Time duarion( millisecond ) taken

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            // Listener to listen each position of animating view
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) contentView
                        .getLayoutParams();

                layoutParams.setMargins((int) animation.getAnimatedValue(), 0, 0, 0); // Set margin to animating view
                contentView.setLayoutParams(layoutParams);
            }
        });

        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (meetingPanel.isPointsVisible()) {
                    meetingPanel.applyVisibilityState(MeetingSmallFragment.VisibilityState.HIDE);
                } else {
                    meetingPanel.applyVisibilityState(MeetingSmallFragment.VisibilityState.VISIBILE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start(); // start the animator
    }

    /**
     * Opens the signature screen for this attachment. The right margin is passed only when
     * positive, so the floating button's -1 omits it, while the menu item passes its right edge.
     */
    private void openSignature(int rightOffset) {
        Intent intent = new Intent(this, SignatureDocumentDialogActivity.class);
        intent.putExtra("TARGET", 1);
        if (rightOffset > 0)
            intent.putExtra("RIGHTMARGIN", rightOffset);
        intent.putExtra("HAS_DETAIL", true);
        intent.putExtra("ATID", docStat.atid);
        startActivity(intent);
    }

    /**
     * Replaces any dialog already in the shared slot, so only one wait dialog is tracked at a
     * time. A null message falls back to the download text.
     */
    private void showWaitDialog(String message) {
        try {
            if (loadingDialog != null) {
                dismissWaitDialog();
                loadingDialog = null;
            }
            loadingDialog = new Dialog(this);
            loadingDialog.setContentView(R.layout.dialog_loading);
            loadingDialog.setCancelable(false);
            ((TextView) loadingDialog.findViewById(R.id.tvDialogLoadingMessage))
                    .setText(message == null ? app.getString(R.string.message_download_content) : message);
            loadingDialog.show();
        } catch (Exception e) {
            Log.e("CDALOG", "Show wait dialog error: " + e.getMessage());
        }
    }

    /**
     * Starts the remote display service for the device. Its notification reopens this activity
     * with CLEAR_TOP and SINGLE_TOP, which brings an existing instance back to the top.
     */
    private void startCasting(CastDevice castDevice) {
        Intent intent = new Intent(this, DocumentActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        CastRemoteDisplayLocalService.NotificationSettings.Builder settingsBuilder = new CastRemoteDisplayLocalService.NotificationSettings.Builder();
        settingsBuilder.setNotificationPendingIntent(pendingIntent);

        CastRemoteDisplayLocalService.startService(this, MirroringService.class, CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID, castDevice, settingsBuilder.build(), new CastRemoteDisplayLocalService.Callbacks() {
            @Override
            public void onRemoteDisplaySessionStarted(CastRemoteDisplayLocalService sessionManager) {
                Log.d("CDALOG", "Service is started");
                // Runs the polling once right away; castStartRunnable reschedules itself until the
                // surface exists.
                castStartRunnable.run();
            }

            @Override
            public void onRemoteDisplaySessionError(Status status) {
                // Session errors show a toast and unselect the route.
                showCastConnectionError();
            }

            @Override
            public void onServiceCreated(CastRemoteDisplayLocalService sessionManager) {
                Log.d("CDALOG", "Service is created");
                // The recorder is created when the service is created, ahead of the session start.
                initRecording();
            }

            @Override
            public void onRemoteDisplaySessionEnded(CastRemoteDisplayLocalService sessionManager) {
            }
        });
    }

    /**
     * Compares the static orientation with the current configuration. It returns true after a
     * rotation until the static value is updated.
     */
    private boolean isOrientationChanged() {
        return orientation != getResources().getConfiguration().orientation;
    }

    /**
     * Enters sharing mode: sharing bar colour, drawer closed, annotations of the current page
     * synced, sharing panel refreshed. Triggered by STARTSHARE.
     */
    private void startSharing() {
        setBarColor(true);
        if (drawerLayout.isDrawerOpen(Gravity.END)) {
            drawerLayout.closeDrawer(Gravity.END);
            documentInfoView.setVisibility(View.GONE);
        }
        AnnotationSyncManager.getInstance().syncByTidAsync(currentPageIndex);

        if (shareFragment != null)
            shareFragment.refresh3();
    }

    /**
     * The service keeps a singleton instance while a session runs, so its presence counts as
     * connected.
     */
    private boolean isCastConnected() {
        return CastRemoteDisplayLocalService.getInstance() != null;
    }

    /**
     * stop throws if the recorder never started. The exception is ignored, and the finally block
     * still releases the display, the service and the recorder.
     */
    private void stopCasting() {
        if (isCastConnected()) {
            try {
                mediaRecorder.stop();
            } catch (RuntimeException stopException) {
                //ignore
            } finally {
                stopVirtualDisplay();
                CastRemoteDisplayLocalService.stopService();
                if (mediaRecorder != null) {
                    mediaRecorder.release();
                    mediaRecorder = null;
                }
            }
        }
        // The device is forgotten even when no session was running.
        castDevice = null;
    }

    /**
     * Does nothing without a virtual display. Otherwise it releases the display and the projection
     * and lets the system choose the orientation again.
     */
    private void stopVirtualDisplay() {
        if (virtualDisplay == null) {
            return;
        }
        virtualDisplay.release();
        releaseProjection();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Leaves sharing mode: flushes pending annotation sync, hides the laser pointer, restores the
     * normal bar colour and resets the sharing panel if it is shown.
     */
    private void stopSharingUi() {
        AnnotationSyncManager.getInstance().flushAsync();

        if (laserPointerView != null)
            laserPointerView.setVisibility(View.GONE);

        setBarColor(false);

        if (shareFragment != null && shareFragment.isVisible())
            shareFragment.resetShareState();
    }

    /**
     * Sends every attachment whose star changed. An OK InsertAttachmentFavourites reply resets
     * those flags, so changes made offline go out with the next successful send.
     */
    private void syncFavouriteChanges() {
        RequestManager.getInstance().insertAttachmentFavourites(this, AttachmentDataSource.getStarChangedAttachments());
    }

    /**
     * New annotations are added to the page. Every annotation, new or updated, is appended to
     * annotationList, so callers updating an existing one remove it from the list first. The
     * fragment is then told the annotation changed.
     */
    private void saveAnnotation(Annotation annotation, boolean isNew) {
        try {
            if (annotationProvider == null)
                return;

            if (isNew) {
                annotationProvider.addAnnotationToPage(annotation);
            }

            if (annotationList != null) {
                annotationList.add(annotation);
            }

            if (pdfFragment != null)
                pdfFragment.notifyAnnotationHasChanged(annotation);

        } catch (Exception ex) {
            Log.e("CDALOG", "Error adding ink annotation:" + ex.getMessage());
        }
    }

    private void onMeetingPanelClick(View v) {
        animateMeetingPanel(meetingLayout);
    }

    /**
     * Some callers are worker threads, so the refresh moves to the UI thread. It is skipped when
     * the versions fragment was never created or is detached.
     */
    private void refreshVersionsFragment() {
        if (versionsFragment == null || !versionsFragment.isAdded())
            return;
        runOnUiThread(() -> refreshVersionsList());
    }

    /**
     * Runs on a worker thread for LOADNEWDOC. loadingDocid marks an attachment switch in progress
     * until onDocumentLoaded clears it.
     */
    private void loadAttachment(String docId) {
        loadingDocid = docId;
        Attachment attachment = AttachmentDataSource.getAttachmentById(docId, true);
        // The local copy is used only when it is up to date and non-empty; otherwise the
        // attachment is downloaded, and the StoreAttachment reply loads it. An attachment not
        // stored locally is requested as not convertible.
        if (attachment != null && attachment.isUpdated() && attachment.dataContent != null && attachment.dataContent.length != 0) {
            app.state.currentAttachment = attachment;
            app.state.currentVersion = null;
            loadDocumentAsync(attachment.atid, false);

        } else
            RequestManager.getInstance().getAttachmentByAtid(this, false, attachment != null && attachment.canBeConvertedInPdf(), loadingDocid);
    }

    /*salva i dati nel documento*/
    private void persistDocStat() {
        // Skipped for manually created documents or when the database is closed.
        if (isManuallyCreated || !app.state.dataSource.isOpen()) return;

        // recordPageTime resets the tracked page, so time counts again only after onResume or
        // onPageChanged restarts the timer.
        recordPageTime();
        docStat.preparePageStatus();
        // Saves the record and immediately starts the statistics upload service.
        DocStatDataSource.insertOrUpdateDocStat(docStat);

        //Service for send immediate stats sync
        ServiceManager.getInstance().startService(this, ServiceManager.ServiceType.UPDATE_STATS);
    }

    /**
     * Uploads notes that are not yet synced; called on a worker thread from refreshNotes.
     */
    private void requestNotesSync() {
        RequestManager.getInstance().insertUnsyncedNotes(this);
    }

    /**
     * True only in landscape, for an attachment tied to a meeting, outside a sharing session.
     */
    private boolean isMeetingLandscape() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && app.state.currentAttachment.meetingId != null && !app.state.syncPending)
            return true;
        return false;
    }

    /*Routine di autosalvataggio delle modifiche al documento*/
    private void autoSaveLoop() {
        // Runs until autoSaveInterrupted is set or the thread is interrupted.
        while (!autoSaveInterrupted) {
            try {
                // Uses the same test as the save prompt: annotation changes while no discard is in
                // effect, or an edit already stored.
                if (pdfDocument != null && annotationProvider != null && ((annotationProvider.hasUnsavedChanges() && !hasError) || documentModified)) {
                    pendingSaveType = 1;
                    pendingAction = null;
                    reloadAfterSave = false;
                    // Replaying SAVEVERSION starts saveVersionRunnable on a new thread. Because
                    // pendingAction is null and reloadAfterSave is false, a successful save
                    // neither closes the screen nor replays anything.
                    onStatus(1, "SAVEVERSION:CURRENT");
                }
                // The stop flag is checked only between 30-second sleeps, so stopping can take up
                // to 30 seconds unless the thread is interrupted.
                Thread.sleep(30000);
            } catch (InterruptedException e) {
                Log.d("DocumentActivity", "Thread auto save interrupted");
                autoSaveInterrupted = true;
            }
        }

        // Reset on exit so a later thread's loop can run.
        autoSaveInterrupted = false;

        Log.d("DocumentActivity", "Thread auto save end");
    }

    /**
     * Sharing uses a distinct bar colour. The platform action bar is tried first, then the support
     * action bar.
     */
    private void setBarColor(boolean isSharing) {
        try {
            ActionBar ab = getActionBar();
            if (ab != null) {
                ab.setBackgroundDrawable(ContextCompat.getDrawable(this, (!isSharing) ? R.color.CDA_android_bar : R.color.CDA_bar_sharingdocument));
            } else {
                androidx.appcompat.app.ActionBar sb = getSupportActionBar();
                if (sb != null) {
                    sb.setBackgroundDrawable(ContextCompat.getDrawable(this, (!isSharing) ? R.color.CDA_android_bar : R.color.CDA_bar_sharingdocument));
                }
            }
        } catch (Exception ex) {
            Log.e("CDALOG", "Sharing color of bar not set!");
        }
    }

    /**
     * Decides whether the attachment can still be shown, and sets validityMessage for the expiry
     * dialog. A null attachment is invalid, and unknown validity types are valid.
     */
    private boolean isAttachmentValid(Attachment attachment) {
        if (attachment == null)
            return false;
        Date today = new Date();
        validityMessage = getString(R.string.message_attachment_validity_time_general);
        switch (attachment.validityType) {
            case 1: //Fixed
                // A fixed window needs both bounds; if either is missing, the attachment is
                // invalid.
                if (attachment.validFrom == null || attachment.validTo == null)
                    return false;
                SimpleDateFormat dateFormatter = new SimpleDateFormat("dd MMM yyyy HH:mm", LocaleManager.locale);
                validityMessage = String.format(getString(R.string.message_attachment_validity_fixed), dateFormatter.format(attachment.validFrom), dateFormatter.format(attachment.validTo));

                // Both bounds are exclusive: with a window from 09:00 to 18:00, a check at exactly
                // 09:00 is not valid.
                return today.after(attachment.validFrom) && today.before(attachment.validTo);
            case 2: //Relative to meeting
                // The message lists the hours before and after the meeting when either is
                // non-zero, and uses a general meeting message otherwise.
                validityMessage = (attachment.validityHourBeforeMeeting != 0 || attachment.validityHourAfterMeeting != 0) ? String.format(getString(R.string.message_attachment_validity_relative_to_meeting), getResources().getQuantityString(R.plurals.plural_hour, attachment.validityHourBeforeMeeting, attachment.validityHourBeforeMeeting), getResources().getQuantityString(R.plurals.plural_hour, attachment.validityHourAfterMeeting, attachment.validityHourAfterMeeting)) : getString(R.string.message_attachment_validity_meeting);

                Meeting meeting = MeetingDataSource.getMeetingById(attachment.meetingId);
                if (meeting == null) return false;

                Calendar c = Calendar.getInstance();

                // The window opens validityHourBeforeMeeting hours before the effective start when
                // known, otherwise before the planned start; a meeting starting at 10:00 with 2
                // hours before opens at 08:00.
                c.setTime(meeting.startDate);
                if (meeting.effectiveStartDate != null)
                    c.setTime(meeting.effectiveStartDate);
                c.add(Calendar.HOUR, -attachment.validityHourBeforeMeeting);
                if (!today.after(c.getTime()))
                    return false;
                if (meeting.effectiveEndDate != null) {
                    c.setTime(meeting.endDate);
                    c.add(Calendar.HOUR, attachment.validityHourAfterMeeting);
                    return today.before(c.getTime());
                }
                return true;

            case 3: //Meeting
                validityMessage = getString(R.string.message_attachment_validity_meeting);
                Meeting meeting2 = MeetingDataSource.getMeetingById(attachment.meetingId);
                // Valid only when the stored meeting exists and its status equals 30.
                return meeting2 != null && meeting2.status == 30;
        }

        return true;
    }

    /**
     * Replaces the per-page list that the add*Annotation methods search by name.
     */
    private void onAnnotationsLoaded(List annotations) throws Exception {
        annotationList = annotations;
    }

    /**
     * Clears caches and hands PSPDFKit a data provider for the attachment or version id. The
     * outcome arrives in onDocumentLoaded or onDocumentLoadFailed. loadDocumentAsync calls this on
     * the UI thread.
     */
    private void loadDocument(String id, boolean isRevision) {
        PSPDFKit.clearCaches(this, true);
        setDocumentFromDataProvider(new AttachmentDataProvider(id, isRevision), null);
    }

    private void applySharingState() {
        // During a sharing session the bar takes the sharing colour. Users who are not the owner
        // get a window that ignores touches until onPauseCleanup clears the flag.
        if (app.state.syncPending) {
            setBarColor(true);

            if (!app.state.showHidden) //If you are not owner the document can't be touched
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        } else if (app.state.isFavoritesOnly && !app.state.isSearchActive) {
            // Outside sharing, in favourites-only mode without an active search, onDeleted shows
            // the lock dialog, or only dismisses an open one when searchFilter is null.
            onDeleted(app.state.searchFilter);
        }
    }

    /**
     * Shared by onPause and by attachment switching: saves statistics, cancels expiry checks,
     * closes the lock dialog and restores touch input.
     */
    private void onPauseCleanup() {
        // A pause while casting without a rotation forgets the cast page, so the next open does
        // not jump to it.
        if (isCastConnected() && !isOrientationChanged())
            pageState = null;
        if (actionDialog != null) {
            actionDialog.dismiss();
            actionDialog = null;
        }

        expiryHandler.removeCallbacksAndMessages(null);
        persistDocStat();
        app.lastPausedTime = new Date();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * Does nothing while a dialog is already in the slot, so repeated posts from workers do not
     * stack dialogs. Nothing is shown while the activity is finishing or destroyed.
     */
    private void showProgressDialog(String message) {
        if (loadingDialog == null) {
            loadingDialog = new Dialog(this);
            loadingDialog.setContentView(R.layout.dialog_loading);
            loadingDialog.setCancelable(false);
            if (!isFinishing() && !isDestroyed())
                loadingDialog = ProgressDialog.show(this, "", message, true);
        }
    }

    /**
     * Flips the star, marks the change with a timestamp, and updates the icon and storage; when
     * online, it sends the change through FAVOURITECHANGE.
     */
    private void toggleFavourite(Attachment attachment) {
        Log.i("DocumentActivity", String.format("Update favourite staste attachment: %s", attachment.name));
        attachment.isStar = !attachment.isStar;
        attachment.isStarChanged = true;
        attachment.starChangedDate = DateUtils.formatDate(new Date());
        updateFavouriteIcon();
        //Update data source with transaction
        AttachmentDataSource.updateAttachmentFavouriteState(attachment);

        //Trigger favourites synch only when online
        if (!app.state.isGuest && RequestManager.getInstance().isNetworkAvailable()) {
            try {
                // Routed through onStatus, which calls syncFavouriteChanges.
                onStatus(1, String.format("FAVOURITECHANGE:%s", attachment.atid));
            } catch (Exception iex) {
                Log.e("DocumentActivity", "Caller activity does not implement IFragmentClickInteraction");
            }
        }
    }

    private void refreshVersionsList() {
        versionsFragment.refresh();
    }

    /**
     * Adds the seconds spent on the tracked page to its running total. For example, if page 3
     * already holds 20.0 s and was open for 12.5 s more, 32.5 is stored. Returns false when no
     * page is tracked or the update fails.
     */
    private boolean recordPageTime() {
        boolean recorded;
        if (currentPageIndex >= 0) {
            double t = (System.currentTimeMillis() - pageStartTime) / 1000.0;
            try {
                if (docStat.pageStatDictionary.containsKey(currentPageIndex)) {
                    double pastTime = docStat.pageStatDictionary.get(currentPageIndex);
                    if (t > 0.0)
                        t += pastTime;
                }

                docStat.pageStatDictionary.put(currentPageIndex, t);
                recorded = true;
            } catch (Exception e) {
                Log.e("CDALOG", "error updating page stats dictionary");
                recorded = false;
            }
        } else
            recorded = false;
        // The tracked page is always reset, so the same interval is never counted twice.
        currentPageIndex = -1;
        return recorded;
    }

    private void sendPageUpdate(int pageIndex) {
        // Only the owner of a sharing session sends the visible rectangle and zoom region for the
        // current page.
        if (app.state.showHidden) {
            visibleRect = getVisibleRect(pageIndex);

            //I must close ACTION_MOVE messages on zoom change event occurred
            if (zoomChanged) {
                AnnotationSyncManager.getInstance().updateAnnotationRectAsync(zoomX, zoomY, zoomWidth, zoomHeight, currentPageIndex, visibleRect);
                zoomChanged = false;
            } else
                AnnotationSyncManager.getInstance().setAnnotationRectAsync(zoomX, zoomY, zoomWidth, zoomHeight, currentPageIndex, visibleRect);
        }
    }

    /**
     * Replaces the drawer body with a new info fragment and keeps it in attachmentInfoFragment so
     * its counts can be reloaded later.
     */
    private void showAttachmentInfo(View parentView) {
        bodyFrame = parentView.findViewById(R.id.documentBody);
        attachmentInfoFragment = new AttachmentInfoFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(bodyFrame.getId(), attachmentInfoFragment, "attachmentInfo");
        fragmentTransaction.commit();
    }

    private VirtualDisplay createVirtualDisplay() {
        // Renders into the mirroring surface. Width and height swap with orientation, so a
        // 1280x720 config becomes a 720x1280 display in portrait.
        return mediaProjection.createVirtualDisplay("MainActivity",
                (orientation == Configuration.ORIENTATION_LANDSCAPE) ? captureConfig.width : captureConfig.height,
                (orientation == Configuration.ORIENTATION_LANDSCAPE) ? captureConfig.height : captureConfig.width,
                captureConfig.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION,
                projectionSurface.getHolder().getSurface(), null, null);
    }

    /**
     * Fills the info header with the title, icon, theme colour and status dot, then sets up the
     * favourite star.
     */
    private void bindDocumentInfo(View documentInfoView) {
        documentInfoView.findViewById(R.id.bgDocumentInfoTitleBar).setBackgroundColor(ThemeStorage.getPrimaryColor());
        ((CDATextView) documentInfoView.findViewById(R.id.tvDocumentInfoTitle)).setText(app.state.currentAttachment.name);

        ImageView ivCircleIcon = documentInfoView.findViewById(R.id.imageViewDocumentInfoIcon);
        ivCircleIcon.setImageResource(app.state.currentAttachment.getIdCircleIconAttachment());
        ivCircleIcon.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP));

        View ivImageDocumentInfoDot = documentInfoView.findViewById(R.id.vImageDocumentInfoDot);
        View ivImageDocumentInfoRedDot = documentInfoView.findViewById(R.id.vImageDocumentInfoRedDot);
        try {
            // With no local download, both dots are hidden. A downloaded attachment that is served
            // offline, or viewed by a non-guest, shows the normal dot when up to date and the red
            // dot otherwise. For a guest viewing a download that is not served offline, both dots
            // are left as they are.
            if (app.state.currentAttachment.localDownloadDate != null) {
                if (app.state.currentAttachment.serveOffline) {
                    if (app.state.currentAttachment.isUpdated()) {
                        ivImageDocumentInfoDot.setVisibility(View.VISIBLE);
                        ivImageDocumentInfoRedDot.setVisibility(View.INVISIBLE);
                    } else {
                        ivImageDocumentInfoRedDot.setVisibility(View.VISIBLE);
                        ivImageDocumentInfoDot.setVisibility(View.INVISIBLE);
                    }
                } else if (!app.state.isGuest) {
                    if (app.state.currentAttachment.isUpdated()) {
                        ivImageDocumentInfoDot.setVisibility(View.VISIBLE);
                        ivImageDocumentInfoRedDot.setVisibility(View.INVISIBLE);
                    } else {
                        ivImageDocumentInfoRedDot.setVisibility(View.VISIBLE);
                        ivImageDocumentInfoDot.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                ivImageDocumentInfoDot.setVisibility(View.INVISIBLE);
                ivImageDocumentInfoRedDot.setVisibility(View.INVISIBLE);
            }
        } catch (Exception ex) {
            Log.e("CDALOG", "Error showing attachment dot");
        }
        favouriteIcon = documentInfoView.findViewById(R.id.ivDocumentInfoFavourite);
        updateFavouriteIcon();
    }

    private void releaseProjection() {
        if (mediaProjection != null) {
            // The callback is unregistered before stopping, so ProjectionCallback.onStop does not
            // run for this release.
            mediaProjection.unregisterCallback(projectionCallback);
            mediaProjection.stop();
            mediaProjection = null;
        }

        Log.i("CDALOG", "MediaProjection Stopped");
    }

    /**
     * Wraps loadAttachment so it can run on a worker thread.
     */
    private Runnable loadAttachmentRunnable(final String docId) {
        return () -> loadAttachment(docId);
    }

    /**
     * Can be called from any thread; runOnUiThread runs the load at once when already on the UI
     * thread.
     */
    public void loadDocumentAsync(final String id, final boolean isRevision) {
        runOnUiThread(() -> loadDocument(id, isRevision));
    }

    /**
     * Asks the fragment for the visible part of the page and also stores the result in
     * visibleRect.
     */
    public RectF getVisibleRect(int pageIndex) {
        visibleRect = new RectF();
        pdfFragment.getVisiblePdfRect(visibleRect, pageIndex);
        return visibleRect;
    }

    /**
     * Always adds a new circle with an opaque blue colour, the theme accent as border and the
     * given name.
     */
    public void addCircleAnnotation(int pageIndex, float borderWidth, RectF rect, int strokeColor, int fillColor, String name) {
        Annotation annotation = new CircleAnnotation(pageIndex, rect);
        annotation.setColor(Color.argb(255, 0, 0, 255));
        annotation.setBorderColor(ThemeStorage.getAccentColor());
        annotation.setBorderWidth(borderWidth);
        annotation.setName(name);
        saveAnnotation(annotation, true);
    }

    /**
     * Refreshes visibleRect, then animates the zoom to rect over 300 ms; errors are logged.
     */
    public void zoomToRect(int pageIndex, float left, float top, float right, float bottom, float scale, PointF focusPoint, RectF rect) {
        try {
            if (pdfFragment != null && pdfDocument != null) {
                visibleRect = getVisibleRect(pageIndex);
                pdfFragment.zoomTo(rect, pageIndex, 300);
            }
        } catch (Exception ex) {
            Log.e("CDALOG", "Error executing zoom:" + ex.getMessage());
        }
    }

    public void addFreeTextAnnotation(int pageIndex, RectF rect, String contents, int textColor, int color, String name) {
        // Creates or updates a free-text annotation by name. An existing one is taken out of
        // annotationList so saveAnnotation adds it back exactly once; any annotation found under
        // this name is expected to be free text.
        FreeTextAnnotation annotation = (FreeTextAnnotation) AnnotationUtils.findAnnotationByName(annotationList, name);
        boolean isNew;
        if (annotation != null) {
            isNew = false;
            annotationList.remove(annotation);
            annotation.setContents(contents);
            annotation.setBoundingBox(rect);
        } else {
            annotation = new FreeTextAnnotation(pageIndex, rect, contents);
            annotation.setName(name);
            isNew = true;
        }
        annotation.setTextStrokeColor(textColor);
        annotation.setColor(color);
        saveAnnotation(annotation, isNew);
    }

    /**
     * Always adds a new highlight over the given rectangles, in translucent yellow (alpha 40 out
     * of 255).
     */
    public void addHighlightAnnotation(int pageIndex, RectF rect, int color, List<RectF> rects, String name) {
        Annotation annotation = new HighlightAnnotation(pageIndex, rects);
        annotation.setColor(Color.argb(40, 255, 255, 0));
        annotation.setName(name);
        saveAnnotation(annotation, true);
    }

    public void addInkAnnotation(int pageIndex, float lineWidth, float alpha, RectF rect, int color, List<Integer> colors, List<List<PointF>> lines, String name) {
        // Creates or updates an ink annotation by name. On update the previous lines are replaced,
        // not extended.
        InkAnnotation annotation = (InkAnnotation) AnnotationUtils.findAnnotationByName(annotationList, name);
        boolean isNew;
        if (annotation != null) {
            isNew = false;
            annotationList.remove(annotation);
        } else {
            annotation = new InkAnnotation(pageIndex);
            isNew = true;
        }
        annotation.setColor(color);
        annotation.setLineWidth(lineWidth);
        annotation.setLines(lines);
        annotation.setName(name);
        saveAnnotation(annotation, isNew);
    }

    /**
     * Always adds a new, unnamed line, so later calls cannot update it by name.
     */
    public void addLineAnnotation(int pageIndex, float lineWidth, PointF start, PointF end, LineEndType startType, LineEndType endType, int color) {
        LineAnnotation annotation = new LineAnnotation(pageIndex, start, end);
        annotation.setColor(color);
        annotation.setLineWidth(lineWidth);
        annotation.setLineEnds(startType, endType);
        saveAnnotation(annotation, true);
    }

    public void addNoteAnnotation(int pageIndex, String contents, RectF rect, int color, String iconName, String name) {
        // Creates or updates a note by name. An update changes only the contents and bounds and
        // keeps the original icon.
        Annotation annotation = (NoteAnnotation) AnnotationUtils.findAnnotationByName(annotationList, name);
        boolean isNew;
        if (annotation != null) {
            annotationList.remove(annotation);
            annotation.setContents(contents);
            annotation.setBoundingBox(rect);
            isNew = false;
        } else {
            annotation = new NoteAnnotation(pageIndex, rect, contents, iconName);
            annotation.setName(name);
            isNew = true;
        }
        annotation.setColor(Color.argb(255, 0, 0, 255));
        annotation.setName(name);
        saveAnnotation(annotation, isNew);
    }

    public void showError(String message, String action) {
        // A null or empty message falls back to the generic text. The action string uses the same
        // TYPE:PARAM form that onStatus reads.
        String text = message == null || message.isEmpty() ? getString(R.string.message_generic_error) : message;
        GenericDialog.newInstance(1, getString(R.string.title_generic_error), text, null,
                getString(R.string.label_OK), null, null, action, null, false)
                .show(getSupportFragmentManager(), "genericError");
    }

    /**
     * Always adds a new rectangle with an opaque blue colour and the accent border.
     */
    public void addSquareAnnotation(int pageIndex, float borderWidth, RectF rect, int strokeColor, int fillColor, String name) {
        Annotation annotation = new SquareAnnotation(pageIndex, rect);
        annotation.setColor(Color.argb(255, 0, 0, 255));
        annotation.setBorderColor(ThemeStorage.getAccentColor());
        annotation.setBorderWidth(borderWidth);
        annotation.setName(name);
        saveAnnotation(annotation, true);
    }

    /**
     * Posts the loading dialog, so it can be called from any thread.
     */
    public void showLoading() {
        uiHandler.post(loadingDialogRunnable(app.getString(R.string.message_info_loading)));
    }

    /**
     * Always adds a new squiggly mark in opaque red.
     */
    public void addSquigglyAnnotation(int pageIndex, RectF rect, int color, List<RectF> rects, String name) {
        Annotation annotation = new SquigglyAnnotation(pageIndex, rects);
        annotation.setColor(Color.argb(255, 255, 0, 0));
        annotation.setName(name);
        saveAnnotation(annotation, true);
    }

    /**
     * Shows one message for an ERRORS reply after handling any forced device wipe. Items are
     * scanned in order: each known code replaces the message, and codes that set stop end the
     * scan. For example, codes 7 then 42 show the file-access message, because 7 does not stop the
     * scan and 42 does.
     */
    public void handleErrorResponse(String response) {
        try {
            String errorMessage = getString(R.string.message_generic_error);
            JSONArray errorArray = new JSONObject(response).getJSONArray("ERRORS");
            boolean stop = false;
            for (int i = 0; i < errorArray.length(); i++) {
                JSONObject item = errorArray.getJSONObject(i);
                try {
                    String forceAction = item.has("FORCE_ACTION") ? item.getString("FORCE_ACTION") : "";
                    // FORCE_ACTION DELETE_DEVICE wipes local data before the item's error code is
                    // read.
                    if (forceAction.equals("DELETE_DEVICE")) {
                        if (app != null) {
                            app.state.dataSource.deleteAllTableContent();
                            app.state.dataSource.close();
                            List<ServerInfo> serverList = ServerInfo.fromJSON(new JSONArray(FileUtils.readFileContent(getApplicationContext(), "serverInfoList.txt")));
                            // With two or more saved servers, only this server's data is removed.
                            // With one or none, all storage is removed, preferences are cleared
                            // and the system uninstall screen opens.
                            if (serverList != null && serverList.size() >= 2) {
                                //Other servers configured: remove only this server data
                                SecretKey key = KeystoreHelper.getLocalSecretKey(getApplicationContext());
                                // With a keystore key the offline login manager deletes the data;
                                // without one the files are removed directly.
                                if (key != null) {
                                    new OfflineLoginManager(key, KeystoreHelper.getCipherIv(getApplicationContext()))
                                            .deleteOfflineUser(getApplicationContext(), app.state.serverInfo.guid);
                                } else {
                                    LocalFileManager.deleteUserDatabase(getApplicationContext(), app.state.serverInfo.guid);
                                    LocalFileManager.deleteUserFiles(getApplicationContext(), app.state.serverInfo.guid);
                                }
                            } else {
                                try {
                                    SecretKey key = KeystoreHelper.getLocalSecretKey(getApplicationContext());
                                    if (key != null) {
                                        new OfflineLoginManager(key, KeystoreHelper.getCipherIv(getApplicationContext()))
                                                .deleteAllDatabases(getApplicationContext());
                                    } else {
                                        LocalFileManager.deleteAllStorage(getApplicationContext());
                                    }
                                } finally {
                                    // Runs in finally, so preferences are cleared and the
                                    // uninstall screen opens even if deletion failed.
                                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                                    editor.clear();
                                    editor.apply();
                                    Uri uri = Uri.parse("package:com.dornetix.cda");
                                    startActivity(new Intent(Intent.ACTION_DELETE, uri));
                                }
                            }
                            app.state.isGuest = false;
                            app.state.localData = null;
                        } else {
                            // Without App the process exits.
                            System.exit(0);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.e("CDALOG", "Error response not processed:" + ex.getMessage());
                }
                // Read outside the inner try: an item without error_code throws to the outer
                // catch, which logs and shows no dialog.
                int errorCode = item.getInt("error_code");
                switch (errorCode) {
                    case 0:
                        // Code 0 with a token shows the token dialog instead of the error dialog.
                        // Without a token it becomes a username message that stops the scan.
                        if (!StringUtils.isBlank(app.state.principal.accessToken)) {
                            TokenExpiredDialog.getInstance().show(getSupportFragmentManager(), "token_expired");
                            return;
                        }
                        errorMessage = getString(R.string.error_message_username_not_found);
                        stop = true;
                        break;
                    case 1:
                        errorMessage = getString(R.string.error_message_wrong_password);
                        stop = true;
                        break;
                    case 7:
                        errorMessage = getString(R.string.error_message_user_locked_out);
                        break;
                    case 8:
                        errorMessage = getString(R.string.error_user_cannot_access_with_android);
                        break;
                    case 10:
                        errorMessage = getString(R.string.error_message_device_not_enabled);
                        stop = true;
                        break;
                    case 11:
                        errorMessage = getString(R.string.error_message_ap_not_enabled);
                        stop = true;
                        break;
                    case 22:
                        errorMessage = getString(R.string.error_message_password_not_compliant);
                        break;
                    case 42:
                        errorMessage = getString(R.string.error_message_user_cannot_access_file);
                        stop = true;
                        break;
                    case 46:
                        errorMessage = getString(R.string.error_message_meeting_locked);
                        break;
                    case 54:
                        errorMessage = getString(R.string.error_message_two_step_code_empty);
                        stop = true;
                        break;
                    case 55:
                        errorMessage = getString(R.string.error_message_two_step_code_expired);
                        stop = true;
                        break;
                    case 56:
                        errorMessage = getString(R.string.error_message_two_step_code_wrong);
                        stop = true;
                        break;
                    case 58:
                        errorMessage = getString(R.string.error_message_cannot_retrive_content_database);
                        stop = true;
                        break;
                    case 59:
                        errorMessage = getString(R.string.error_message_cannot_retrive_content_remote);
                        stop = true;
                        break;
                    case 670:
                        errorMessage = getString(R.string.error_message_cannot_apply_watermark);
                        stop = true;
                        break;
                    default:
                        break;
                }
                if (stop)
                    break;
            }
            // Unknown codes leave the generic message.
            GenericDialog.newInstance(0, getString(R.string.title_generic_error), errorMessage, null,
                    getString(R.string.label_OK), null, null, null, null, true)
                    .show(getSupportFragmentManager(), "genericError");
        } catch (Exception ex) {
            Log.e("CDALOG", "Error parsing error response");
        }
    }

    /**
     * Always adds a new strike-out in opaque red.
     */
    public void addStrikeOutAnnotation(int pageIndex, RectF rect, int color, List<RectF> rects, String name) {
        Annotation annotation = new StrikeOutAnnotation(pageIndex, rects);
        annotation.setColor(Color.argb(255, 255, 0, 0));
        annotation.setName(name);
        saveAnnotation(annotation, true);
    }

    /**
     * Always adds a new underline in opaque blue.
     */
    public void addUnderlineAnnotation(int pageIndex, RectF rect, int color, List<RectF> rects, String name) {
        Annotation annotation = new UnderlineAnnotation(pageIndex, rects);
        annotation.setColor(Color.argb(255, 0, 0, 255));
        annotation.setName(name);
        saveAnnotation(annotation, true);
    }

    /**
     * True only when the drawer exists and its end-side panel is open.
     */
    public boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.END);
    }

    /**
     * Check if a string is valid JSON.
     *
     * @param src the string to check
     * @return true if the string is a valid Json object or array, false otherwise
     */
    public boolean isJson(String src) {
        boolean valid = true;

        // A JSON object is tried first, then an array; only text that parses as neither returns
        // false.
        try {
            new JSONObject(src);
        } catch (JSONException e) {
            try {
                new JSONArray(src);
            } catch (JSONException ne) {
                valid = false;
            }
        }

        return valid;
    }

    /**
     * Runs a StoreTask command on the shared thread pool; the result goes to callback, not
     * necessarily to this activity.
     */
    public void executeStoreTask(String command, String payload, SyncCallback callback) {
        new StoreTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, command, app, payload);
    }

    /**
     * Shows message in a custom info-bar toast stretched across the top; errors are logged.
     */
    @Override
    public void onOpened(String message) {
        try {
            View view = getLayoutInflater().inflate(R.layout.toast_info_bar, (ViewGroup) findViewById(R.id.toast_info_root));
            ((TextView) view.findViewById(R.id.tvInfoMessage)).setText(message);
            Toast toast = new Toast(this);
            toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(view);
            toast.show();
        } catch (Exception ex) {
            Log.e("CDALOG", "Error showing info bar");
        }
    }

    /**
     * Closes the lock dialog if one is open.
     */
    @Override
    public void onClosed(String nouuid) {
        if (actionDialog != null) {
            actionDialog.dismiss();
            actionDialog = null;
        }
    }

    /**
     * Opens the presence collection dialog with the two strings as given.
     */
    @Override
    public void onRenamed(String first, String second) {
        CollectPresenceDialog.newInstance(1, first, second).show(getSupportFragmentManager(), "presence");
    }

    /**
     * Always closes the previous lock dialog. When lockedBy is non-null, a new one is shown and
     * kept so onClosed or a pause can close it.
     */
    @Override
    public void onDeleted(String lockedBy) {
        if (actionDialog != null) {
            actionDialog.dismiss();
            actionDialog = null;
        }
        if (lockedBy == null) {
            return;
        }
        actionDialog = GenericDialog.newInstance(0, getString(R.string.label_warning), getString(R.string.message_locked_by) + app.state.searchFilter, null,
                null, null, null, null, null, false);
        actionDialog.show(getSupportFragmentManager(), "lock");
    }

    /**
     * Returns orientation control to the system; paired with lockOrientation around downloads and
     * server requests.
     */
    protected void unlockOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /*region Laser Pointer*/
    public void positionLaserPointer(float x, float y, PointF pdfPoint, float size) {
        // Does nothing until onResume has found the pointer view.
        if (laserPointerView == null)
            return;

        laserPointerView.setVisibility(View.VISIBLE);

        // Without a PDF point the view point is used; the fragment converts it for the current
        // page when a page is shown.
        if (pdfPoint == null)
            pdfPoint = new PointF(x, y);
        if (pdfFragment != null && getPageIndex() >= 0) {
            int pageNumber = getPageIndex();
            pdfFragment.convertViewPointToPdfPoint(pdfPoint, pageNumber);
        }
        final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) laserPointerView.getLayoutParams();

        // Half of the size_30 dimension is used as the offset. If that dimension is 30 px, the
        // offset is 15, so a point at (200, 400) gives margins (185, 415).
        float dimensionAdjusted = (int) (getResources().getDimension(R.dimen.size_30) / 2.0f);

        layoutParams.setMargins((int) (pdfPoint.x - dimensionAdjusted), (int) (pdfPoint.y + dimensionAdjusted), 0, 0);

        laserPointerView.requestLayout();
    }

    /**
     * Dispatches a TYPE:PARAM message. Request type 1 covers document, save, sharing and
     * permission actions; type 2 covers notes and the info panel, and unrecognised type-2 messages
     * go to the fragment in the viewer container.
     */
    @Override
    public void onStatus(int requestType, String messages) {
        try {
            // A message without a colon has no second part and ends in the outer catch, which only
            // logs. Only the first two parts are read, so a colon inside the parameter cuts it
            // short.
            String[] messageParts = messages.split(":");
            String messageType = messageParts[0];
            String messageParams = messageParts[1];

            switch (requestType) {
                case 1:
                    switch (messageType) {
                        case "EXPIRED":
                            //Cancello local thumb file e esco fuori
                            try {
                                LocalFileManager.deleteExpiredAttachment(app.state.currentAttachment.atid);
                            } catch (Exception ex) {
                                Log.e("CDALOG", "fast expired deletion error:" + ex.getMessage());
                            }
                            // Finishes even if deleting the local file failed.
                            finish();
                            break;
                        case "LOADNEWREVISION":
                            // May defer to the save prompt. The pending action is the whole
                            // message, so it is replayed unchanged.
                            if (showUnsavedChangesDialog(requestType, messages, false))
                                return;
                            showLoading();
                            // Loads whatever version app.state.currentVersion already holds.
                            Thread th = new Thread(loadVersionRunnable);
                            th.start();
                            pendingSaveType = 0;
                            pendingAction = null;
                            break;
                        case "LOADORIGINAL":
                            // Only resets the version and the title; the content is not reloaded
                            // here.
                            app.state.currentVersion = null;
                            setTitle(app.state.currentAttachment.name);
                            break;
                        case "LOADNEWDOC":
                            if (showUnsavedChangesDialog(requestType, messages, false))
                                return;
                            pendingSaveType = 0;
                            pendingAction = null;

                            // Closes out statistics and expiry checks for the current attachment
                            // before loading the one named by the parameter.
                            onPauseCleanup();
                            new Thread(loadAttachmentRunnable(messageParams)).start();
                            break;
                        case "FAVOURITECHANGE":
                            syncFavouriteChanges();
                            break;
                        case "LOAD":
                            // Ignored when the requested avid is already open; while the original
                            // is showing, any id proceeds.
                            if (app.state.currentVersion == null || !app.state.currentVersion.avid.equals(messageParams)) {
                                if (showUnsavedChangesDialog(requestType, messages, false))
                                    return;
                                if (drawerLayout.isDrawerOpen(Gravity.END)) { // if document info toggled, close the toggle
                                    drawerLayout.closeDrawer(Gravity.END);
                                    documentInfoView.setVisibility(View.GONE);
                                }

                                // A parameter equal to the atid means the original. Anything else
                                // is looked up as a version avid, and an unknown avid leaves no
                                // version set and loads nothing.
                                if (app.state.currentAttachment.atid.equals(messageParams))//Originale
                                    new Thread(reloadOriginalRunnable).start();
                                else//Versione
                                {
                                    app.state.currentVersion = null;
                                    app.state.currentVersion = findAttachmentVersion(messageParams);
                                    if (app.state.currentVersion != null)
                                        new Thread(loadVersionRunnable).start();
                                }
                                pendingSaveType = 0;
                                pendingAction = null;
                            }
                            break;
                        case "SAVEONLYLOCAL":
                        case "RETRYLOCAL":
                            // Runs on the calling thread, unlike the online save.
                            saveVersionLocally();
                            break;

                        case "SAVEVERSION":
                        case "RETRY":
                            // Each call starts a new worker thread.
                            new Thread(saveVersionRunnable).start();
                            break;

                        case "EXITANYWAY":
                        case "DONOTSAVE":
                            //it's dangerous to save because modified data can be incomplete or corrupted
                            //then do not give the ability to save it
                            documentModified = false;
                            // hasError masks any remaining annotation changes, so the next unsaved
                            // check passes.
                            hasError = true;

                            // Nothing pending means the prompt came from back navigation, so back
                            // runs again and now reaches finish.
                            if (pendingAction == null || pendingAction.isEmpty()) {
                                onBackPressed();
                            } else
                                onStatus(pendingSaveType, pendingAction);

                            break;

                        case "PRESENCE":
                            // The loading dialog covers presence collection; onProgress dismisses
                            // it when any reply arrives.
                            uiHandler.post(loadingDialogRunnable(app.getString(R.string.message_info_loading)));
                            break;

                        case "offline_dialog":
                            uiHandler.post(dismissLoadingRunnable);
                            break;
                        case "NOTSUPPORTED":
                            // While an attachment switch is in progress, the activity stays open.
                            if (loadingDocid != null)
                                return;
                            finish();
                            break;
                        case "FINISH":
                            finish();
                            break;
                        case "STARTSHARE":
                            startSharing();
                            break;
                        case "STOPSHARE":
                            stopSharingUi();
                            break;
                        // The type is the permission name and the parameter the request code, in
                        // the form built by showPermissionRationale.
                        case "android.permission.READ_EXTERNAL_STORAGE":
                        case "android.permission.WRITE_EXTERNAL_STORAGE":
                            try {
                                int requestCode = Integer.parseInt(messageParams);
                                ActivityCompat.requestPermissions(this, new String[]{messageType}, requestCode);
                            } catch (Exception pex) {
                                Log.e("CDALOG", "Error requesting permission " + messageType + " " + pex.getMessage());
                                showError(getString(R.string.message_failed_permission_request), "NOTSUPPORTED:CLOSE");
                            }
                            break;
                        case "deleteRevision":
                            if (drawerLayout.isDrawerOpen(Gravity.END)) { // if document info toggled, close the toggle
                                drawerLayout.closeDrawer(Gravity.END);
                                documentInfoView.setVisibility(View.GONE);
                            }
                            // The version is looked up by avid and withdrawn on a worker thread,
                            // after the drawer closes.
                            pendingVersion = findAttachmentVersion(messageParams);
                            new Thread(revertVersionRunnable).start();

                            break;
                        case "NOTNOW":
                            break;
                        // Turns warnings off for this screen; the choice survives recreation
                        // through the instance state.
                        case "STOPSHOW":
                            showWarnings = false;
                            break;
                    }
                    break;
                case 2:
                    switch (messageType) {
                        // These appear as parameters of type-1 save messages; as type-2 messages
                        // they do nothing.
                        case "NOSAVE":
                        case "SAVE":
                            break;
                        case "TEXTNOTE":
                            // New notes require the CanNoteMeetingPoint capability on the
                            // attachment's cpid.
                            if (CapabilityDataSource.canUserPerformAction("CanNoteMeetingPoint", app.state.currentAttachment.cpid))
                                openTextualNote(null, true);
                            break;
                        case "OPENTEXTNOTE":
                            boolean canNote = CapabilityDataSource.canUserPerformAction("CanNoteMeetingPoint", app.state.currentAttachment.cpid);
                            Note note = NoteDataSource.getNoteById(messageParams);
                            if (note != null) {
                                // Notes with images are fetched first when stale or missing
                                // locally; otherwise the editor opens directly.
                                if (note.hasImages && (note.updateNeeded() || !LocalFileManager.noteExists(messageParams))) {
                                    downloadNote(note);
                                } else {
                                    openTextualNote(messageParams, canNote);
                                }
                            }
                            break;
                        case "DELETENOTE":
                            Note note2 = NoteDataSource.getNoteById(messageParams);
                            if (note2 != null) {
                                // Soft delete: status 0 and unsynced, after which refreshNotes
                                // uploads and reloads.
                                note2.status = 0;
                                note2.isSync = false;
                                NoteDataSource.updateNote(note2);
                                refreshNotes();
                            }
                            break;
                        case "SETVISIBILITY":
                            Note note3 = NoteDataSource.getNoteById(messageParams);
                            if (note3 != null) {
                                // Toggles public visibility and marks the note for upload.
                                note3.isPublic = !note3.isPublic;
                                note3.isSync = false;
                                NoteDataSource.updateNote(note3);
                                refreshNotes();
                            }
                            break;
                        case "MASTERCODEOK":
                            if (shareFragment != null)
                                shareFragment.verifyMasterCode();
                            break;
                        case "SHOW":
                            // The body's views are cleared before the new fragment replaces the
                            // old one.
                            bodyFrame.removeAllViews();
                            BaseFragment destFragment;
                            int nDestFragment = -1;
                            // Each name maps to an index; an unknown name stays at -1 and shows
                            // the info fragment.
                            switch (messageParams) {
                                case "PROPERTY":
                                    nDestFragment = 0;
                                    break;
                                case "VERSIONS":
                                    nDestFragment = 1;
                                    break;
                                case "SHARE":
                                    nDestFragment = 2;
                                    break;
                                case "NOTES":
                                    nDestFragment = 3;
                                    break;
                                case "CONVERSATIONS":
                                    nDestFragment = 4;
                                    break;
                            }
                            switch (nDestFragment) {
                                case 0:
                                    destFragment = new AttachmentPropertyFragment();
                                    break;
                                case 1:
                                    versionsFragment = new AttachmentVersionsFragment();
                                    destFragment = versionsFragment;
                                    break;
                                case 2:
                                    shareFragment = new AttachmentSharingFragment();
                                    destFragment = shareFragment;
                                    break;
                                case 3:
                                    notesFragment = new AttachmentNoteFragment();
                                    destFragment = notesFragment;
                                    break;
                                // Conversations use their own transaction and return early; every
                                // other panel uses the shared transaction below.
                                case 4:
                                    conversationsFragment = new AttachmentConversationFragment();
                                    FragmentTransaction conversationsTransaction = getSupportFragmentManager().beginTransaction();
                                    conversationsTransaction.setCustomAnimations(R.animator.slide_in_left_dialog, 0, 0, R.animator.slide_out_left_dialog);
                                    conversationsTransaction.replace(bodyFrame.getId(), conversationsFragment);
                                    conversationsTransaction.commit();
                                    return;
                                default:
                                    attachmentInfoFragment = new AttachmentInfoFragment();
                                    destFragment = attachmentInfoFragment;
                                    break;
                            }
                            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                            fragmentTransaction.setCustomAnimations(R.animator.slide_in_left_dialog, 0, 0, R.animator.slide_out_left_dialog);
                            fragmentTransaction.replace(bodyFrame.getId(), destFragment);
                            fragmentTransaction.commit();
                            break;

                        default:
                            // Unrecognised type-2 messages go to the fragment in PSPDFKit's
                            // container, cast to StatusListener; a missing fragment or a failed
                            // call is only logged.
                            Fragment meetingPointSmallFragment = getSupportFragmentManager().findFragmentById(com.pspdfkit.R.id.container);
                            if (meetingPointSmallFragment == null) {
                                Log.e("CDALOG", "Error meetingPointSmallFragment is null");
                                return;
                            }
                            try {
                                ((StatusListener) meetingPointSmallFragment).onStatus(requestType, messages);
                            } catch (Exception ex) {
                                Log.e("CDALOG", "Error on calling meetingPointSmallFragment for interaction" + ex.getMessage());
                            }
                    }
            }

        } catch (Exception ex) {
            // Every failure in this dispatcher is logged and swallowed.
            Log.e("CDALOG", "Error in meetingPointSmallFragment interactions to LoginActivity " + ex.getMessage());
        }
    }

    protected void showPermissionRationale(String permission, int requestCode) {
        // The dialog's action is permission:requestCode, which onStatus turns back into a
        // permission request.
        String messageId = String.format(LocaleManager.locale, "%s:%d", permission, requestCode);

        GenericDialog.newInstance(1, getString(R.string.title_permission_request), PermissionMessages.getPermissionMessage(this, permission), null, getString(R.string.label_OK), null, null, messageId, null, false).show(getSupportFragmentManager(), "permissions");
    }

    /**
     * Before Android M, permissions are granted at install time, so the check passes.
     */
    protected boolean hasPermission(String permission) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Locks orientation when a request starts; onProgress unlocks it at the end of every reply.
     */
    @Override
    public void onTaskStart() {
        lockOrientation();
    }

    public void setAutoSave(boolean autoSave) {
        autoSaveEnabled = autoSave;
        // Persists the choice as the docAutoSave system config row holding true or false. While
        // that row is absent, the edit-annotations menu item offers the auto-save dialog.
        SysConfig sysConfig = new SysConfig();
        sysConfig.sys_name = "docAutoSave";
        sysConfig.sys_value = String.valueOf(autoSaveEnabled);
        SysConfigDataSource.insertSysConfig(sysConfig);

        if (autoSaveEnabled) {
            if (autoSaveThread == null)
                autoSaveThread = new Thread(autoSaveRunnable);
            autoSaveThread.start();
        }
    }

    /**
     * Handles every server or store reply by origin. Every reply first closes the wait dialogs,
     * and every reply ends by unlocking orientation.
     */
    @Override
    public void onProgress(String message, String origin) {
        uiHandler.post(dismissLoadingRunnable);

        RequestManager.getInstance().dismissLoadingDialog();
        switch (origin) {
            case "StorePersonalNotes":
                Log.d("CDALOG", String.format("%s: %s", origin, message));

                if (attachmentInfoFragment != null)
                    attachmentInfoFragment.reloadNotesCount();
                break;
            case "InsertAttachmentRevision":
                Log.d("CDALOG", "INSERT_ATTACHMENT_REVISION response:" + message);
                try {
                    // Updates the stored version from the reply; a failure here falls through to
                    // the save-choice dialog.
                    SyncResponseParser.updateAttachmentVersion(message);
                    // A set pendingVersion means this reply answers a revert, so the delete step
                    // follows.
                    if (pendingVersion != null) {
                        Thread th = new Thread(deleteVersionRunnable);
                        th.start();
                    }
                    // Recomputed from the list so the flag is true only while at least one version
                    // remains.
                    app.state.currentAttachment.hasPersonalVersions = (app.state.currentAttachment.attachmentVersions != null && app.state.currentAttachment.attachmentVersions.size() > 0);
                    AttachmentDataSource.updateAttachment(app.state.currentAttachment, false);
                    documentModified = false;
                    hasError = false;
                    if (attachmentInfoFragment != null)
                        attachmentInfoFragment.reloadVersionsCount();

                    if (versionsFragment != null)
                        versionsFragment.refresh();

                    // super.onBackPressed skips this class's override, so no second prompt or
                    // thumbnail step runs when closing after a save.
                    if (reloadAfterSave)
                        super.onBackPressed();
                    else if (pendingAction != null && !pendingAction.isEmpty()) {
                        onStatus(pendingSaveType, pendingAction);
                    }

                } catch (Exception ex) {
                    // A failure offers exit, local save or retry, the same choices as a failed
                    // upload.
                    GenericDialog.newInstance(1, getString(R.string.title_generic_error), getString(R.string.message_error_save_on_local),
                            getString(R.string.label_exit_anyway), getString(R.string.label_save_locally), getString(R.string.label_retry),
                            "EXITANYWAY:NOSAVE", "SAVEONLYLOCAL:SAVE", "RETRY:SAVE", false)
                            .show(getSupportFragmentManager(), "error");
                }
                uiHandler.post(dismissLoadingRunnable);
                break;
            case "StoreMeetingDetail":
                if (meetingPanel != null && meetingPanel.isVisible())
                    meetingPanel.refresh();
                break;
            case "StoreConversations":
                Log.d("CDALOG", String.format("%s: %s", origin, message));

                if (attachmentInfoFragment != null)
                    attachmentInfoFragment.reloadConversationCount();

                if (conversationsFragment != null)
                    conversationsFragment.refreshTabs();
                break;
            case "InsertPresence":
                Log.d("CDALOG", "INSERT_PRESENCE response:" + message);
                try {
                    // Only error replies are shown to the user.
                    if (!SyncResponseParser.isResponseOk(message))
                        handleErrorResponse(message);
                } catch (Exception ex) {
                    Log.d("CDALOG", "ERROR:" + ex.getMessage());
                }
                break;
            case "GetAttachmentByATID":
                Log.d("CDALOG", "GET_ATTACH response:" + message);
                try {
                    uiHandler.post(loadingDialogRunnable(app.getString(R.string.message_wait_a_sec)));
                    // The reply is parked in pendingResponse and processed on a new worker thread
                    // by storeAttachmentRunnable.
                    pendingResponse = message;
                    Thread th = new Thread(storeAttachmentRunnable);
                    th.start();
                } catch (Exception ex) {
                    Log.d("CDALOG", "ERROR:" + ex.getMessage());
                    handleErrorResponse(message);
                    unlockOrientation();
                } catch (OutOfMemoryError ex) {
                    Log.d("CDALOG", "ERROR:" + ex.getMessage());
                    unlockOrientation();
                }
                break;
            case "StorePrincipalPictures":
                if (shareFragment != null)
                    shareFragment.refreshAdapter();
                break;
            case "StoreAttachment":
                try {
                    // A set loadingDocid means an attachment switch; the new attachment loads only
                    // if it has content.
                    if (loadingDocid != null) {
                        Attachment newattachment = AttachmentDataSource.getAttachmentById(loadingDocid, true);
                        // A null dataContent throws into the catch, which shows the reply's
                        // errors.
                        if (newattachment != null && newattachment.dataContent.length > 0) {
                            app.state.currentAttachment = newattachment;
                            loadDocumentAsync(newattachment.atid, false);
                        }
                    } else {
                        // Otherwise the reply completes a version download, except during a
                        // search, when an error closes the screen.
                        if (app.state.isSearching)
                            showError(getString(R.string.message_error_downloading_content), "NOTSUPPORTED:CLOSE");
                        else
                            new Thread(loadVersionRunnable).start();
                    }
                } catch (Exception ex) {
                    Log.d("CDALOG", "ERROR:" + ex.getMessage());
                    handleErrorResponse(message);
                }
                break;
            case "GetAttachmentSignersDetail":
                Log.d("CDALOG", "GET_ATTACHMENT_SIGNERS_DETAIL response:" + message);
                break;
            case "StoreAttachmentRevisions":
                Log.e("CDALOG", String.format("%s: %s", origin, message));
                if (attachmentInfoFragment != null)
                    attachmentInfoFragment.reloadVersionsCount();

                //changed attachment because of a new revision
                if (app.state.currentAttachment != null && app.state.currentVersion == null) {
                    // While the original is showing, the version returned by getNewerVersion, if
                    // any, is opened automatically.
                    app.state.currentVersion = app.state.currentAttachment.getNewerVersion();
                    if (app.state.currentVersion != null) {
                        showLoading();
                        Thread th1 = new Thread(loadVersionRunnable);
                        th1.start();
                    }
                }
                break;
            case "InsertAttachmentFavourites":
                Log.d("CDALOG", "INSERT_ATTACHMENT_FAVOURITES response:" + message);
                try {
                    // Star-change flags are reset only on an OK reply.
                    if (SyncResponseParser.isResponseOk(message))
                        AttachmentDataSource.resetStarChangedAttachments();
                    else
                        Log.e("CDALOG", "Error synchronizing favourites attachments change");
                } catch (Exception ex) {
                    Log.d("CDALOG", "ERROR: " + ex.getMessage());
                }
                break;
            default:
                break;
        }

        unlockOrientation();
    }

    /**
     * Handle server responses error when parsing the responses
     *
     * @param response the server response
     * @return false if the response is an error, true otherwise
     * @throws JSONException in case of invalid response
     */
    protected boolean handleErrorType(String response) throws JSONException {
        // A reply without TYPE throws JSONException to the caller.
        if (new JSONObject(response).getString("TYPE").equals("ERROR")) {
            handleErrorResponse(response);
            RequestManager.getInstance().dismissLoadingDialog();
            return false;
        }
        return true;
    }

    /**
     * Outcomes: null or non-JSON text counts as valid; JSON with TYPE ERROR is handled and
     * reported invalid; JSON without TYPE is invalid.
     */
    public boolean isValidResponse(String message) {
        // check if the message is a valid JSON or not; do the type of error handling
        if (message != null) {
            try {
                if (isJson(message)) {
                    // handle error and return to avoid parsing
                    if (!handleErrorType(message))
                        return false;
                }

                return true;

            } catch (JSONException e) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //Cast methods
        if (requestCode == 1000 && resultCode == RESULT_OK) {
            try {
                // FLAG_SECURE is lifted so the projection captures the real content, since secure
                // windows appear blank in screen captures.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                projectionCallback = new ProjectionCallback();

                // Order matters: the recorder is prepared before the virtual display exists, and
                // recording starts after the display is created. Any failure is only logged.
                mediaProjection = projectionManager.getMediaProjection(resultCode, data);
                mediaProjection.registerCallback(projectionCallback, null);

                startScreenRecording();
                virtualDisplay = createVirtualDisplay();
                mediaRecorder.start();

            } catch (Exception e) {
                Log.d("CDALOG", "Error occured: " + e.getMessage());
            }
        }
    }

    /**
     * In sharing mode, the owner gives unnamed annotations a UUID name, the key the add*Annotation
     * methods match on, and dispatches them.
     */
    @Override
    public void onAnnotationCreated(@NonNull Annotation annotation) {
        Log.d("CDALOG", "ANNOTATION CREATED CALLED");
        //If share mode,
        if (app.state.showHidden) {
            //Assign if it isn't
            if (!StringUtils.isValid(annotation.getName()))
                annotation.setName(UUID.randomUUID().toString());

            AnnotationSyncManager.getInstance().dispatchAnnotationAsync(annotation);
        }
    }

    @Override
    public void onAnnotationRemoved(@NonNull Annotation annotation) {
        Log.d("CDALOG", "ANNOTATION ELIMINATED CALLED");
    }

    @Override
    public void onAnnotationUpdated(@NonNull Annotation annotation) {
        Log.d("CDALOG", "ANNOTATION UPDATED CALLED");
        //If share mode,
        if (app.state.showHidden) {
            //Assign if it isn't
            if (!StringUtils.isValid(annotation.getName()))
                annotation.setName(UUID.randomUUID().toString());

            AnnotationSyncManager.getInstance().dispatchAnnotationAsync(annotation);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored for viewers during sharing; otherwise it closes the drawer or stops
        // casting. Only when none of these applies does it leave, after the unsaved-changes
        // prompt.
        if (app.state.syncPending && !app.state.showHidden) {
            Log.e("DocumentActivity", "Action not allowed during screen sharing");
        } else if (drawerLayout.isDrawerOpen(Gravity.END)) {
            drawerLayout.closeDrawer(Gravity.END);
            documentInfoView.setVisibility(View.GONE);
        } else if (isCastConnected()) //If cast is active back stops casting
            stopCasting();

        else {
            try {
                if (!PSPDFKit.isInitialized())
                    PSPDFKit.initialize(this, "YOUR_PSPDFKIT_LICENSE_KEY");
                if (PSPDFKit.isInitialized())
                    PSPDFKit.clearCaches(this, true);
            } catch (Exception ex) {
                Log.e("CDALOG", "Error cleaning cache on pspdfkit");
            }

            // With unsaved edits, the prompt takes over, and a later save or discard completes the
            // exit.
            if (showUnsavedChangesDialog(null, null, true))
                return;

            // The thumbnail is stored before the current attachment is cleared, because it reads
            // the document and the statistics record.
            updateAttachmentOverview();

            // Clears the shared selection so other screens see no open attachment.
            app.state.currentAttachment = null;
            app.state.currentVersion = null;
            finish();
        }
    }

    @Override
    public void onBookmarksChanged(@NonNull List<Bookmark> list) {
        bookmarks = list;
        // Each change rewrites the bookmark file on a new thread.
        new Thread(saveBookmarksRunnable).start();
    }

    @Override
    public void onClick(View v) {
        // The signature button opens signing and zooms to a fixed region, which is also stored for
        // sharing updates. The star toggles the favourite, and a view tagged DISCUSSIONS toggles
        // the drawer with a new conversations panel.
        if (v == signFab) {
            openSignature(-1);
            zoomX = 100;
            zoomY = 300;
            zoomWidth = 768;
            zoomHeight = 1024;
            pdfFragment.zoomTo(100, 300, 0, 1.1f, 500);
        } else if (v.equals(favouriteIcon))
            toggleFavourite(app.state.currentAttachment);
        else if (v.getTag().toString().split(":")[0].equals("DISCUSSIONS")) {
            if (drawerLayout.isDrawerOpen(Gravity.END)) {
                drawerLayout.closeDrawer(Gravity.END);
                documentInfoView.setVisibility(View.GONE);
            } else {
                bodyFrame.removeAllViews();
                conversationsFragment = new AttachmentConversationFragment();
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(bodyFrame.getId(), conversationsFragment);
                fragmentTransaction.commit();
                drawerLayout.openDrawer(Gravity.END);
                documentInfoView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: shared state and the handler come first, a saved atid restores the
        // attachment after the process was recreated, and isManuallyCreated must be known before
        // initDocStat and the info panel run.
        app = App.getInstance();
        // Annotations created here carry the signed-in user's name as their creator.
        PSPDFKitPreferences.get(this).setAnnotationCreator(app.state.principal.userName);
        uiHandler = app.getMainHandler();
        if (savedInstanceState != null) {
            String atid = savedInstanceState.getString("arg_atid");
            if (StringUtils.isValid(atid))
                app.state.currentAttachment = AttachmentDataSource.getAttachmentById(atid, true);
        }
        try {
            // Applies the chosen language to this activity's resources.
            String language = LocaleManager.language;
            if (language != null && !language.isEmpty()) {
                Resources resources = getResources();
                DisplayMetrics displayMetrics = resources.getDisplayMetrics();
                Configuration configuration = resources.getConfiguration();
                configuration.locale = new Locale(language.toLowerCase());
                resources.updateConfiguration(configuration, displayMetrics);
            }
        } catch (Exception ex) {
            Log.e("CDALOG", "Error setting requested language");
        }
        Attachment attachment = app.state.currentAttachment;
        isManuallyCreated = attachment != null && attachment.isManuallyCreated();
        initDocStat();
        initDocumentInfo();
        ToolbarCoordinatorLayout toolbarCoordinatorLayout = findViewById(R.id.pspdf__toolbar_coordinator);
        if (toolbarCoordinatorLayout != null)
            toolbarCoordinatorLayout.setOnContextualToolbarLifecycleListener(this);
        try {
            toolbar = findViewById(R.id.pspdf__toolbar_main);
            toolbar.setTitleTextColor(Color.BLACK);
            toolbar.setBackgroundColor(Color.LTGRAY);
            int height = toolbar.getLayoutParams().height;
        } catch (Exception ex) {
            Log.e("CDALOG", "Error getting toolbar" + ex.getMessage());
        }
        markLabel = getIntent().getStringExtra("MARKLABEL");
        orientation = getResources().getConfiguration().orientation;
        // A CurrentPage extra marks a cast launch: the window goes fullscreen, and the page is
        // taken from the intent only if no static page is pending. Other launches block
        // screenshots with FLAG_SECURE.
        if (getIntent().getSerializableExtra("CurrentPage") != null) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (pageState == null)
                pageState = (IntBox) getIntent().getSerializableExtra("CurrentPage");
        } else {
            try {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            } catch (Exception ex) {
                Log.e("CDALOG", "Error setting flasg secure:" + ex.getMessage());
            }
        }
        signFab = findViewById(R.id.fabSignAttachment);
        initCast();
        // From server 3.0.0 onward, and not for guests, background services start; manually
        // created documents get only the user-status service.
        if (ServerVersionChecker.isVersionSupported("3.0.0") && !app.state.isGuest) {
            if (isManuallyCreated)
                ServiceManager.getInstance().startService(this, ServiceManager.ServiceType.UPDATE_USER_STATUS_SERVICE);
            else
                ServiceManager.getInstance().startServices(this, ServiceManager.ServiceType.UPDATE_USER_STATUS_SERVICE,
                        ServiceManager.ServiceType.GET_ATTACHMENT_REVISIONS, ServiceManager.ServiceType.GET_PERSONAL_NOTES);
        }
    }

    @Override
    public void onDestroy() {
        // Clears the shared statistics, saves viewer layout settings, deletes the casting file
        // and, for a sharing owner leaving for real, detaches listeners and flushes annotation
        // sync.
        if (app != null && app.state != null)
            app.state.docStats = null;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // Settings are stored as enum ordinals, so reordering those enums changes what is
        // restored.
        editor.putInt("key_pspdfkit_layout_mode", pdfFragment.getConfiguration().getLayoutMode().ordinal());
        editor.putInt("key_pspdfkit_scroll_mode", pdfFragment.getConfiguration().getScrollMode().ordinal());
        editor.putInt("key_pspdfkit_scroll_direction", pdfFragment.getConfiguration().getScrollDirection().ordinal());
        editor.putInt("key_pspdfkit_theme_mode", pdfFragment.getConfiguration().getThemeMode().ordinal());
        editor.apply();
        if (streamingFile != null && new File(streamingFile).exists() && !new File(streamingFile).delete())
            Log.d("CDALOG", "Error on deleting streaminFile");
        ConversationNotifier.release();
        // Applies only when this is not a rotation and either no attachment is open or a switch is
        // pending.
        if (app.state.syncPending && app.state.showHidden && !isOrientationChanged() && (loadingDocid != null || app.state.currentAttachment == null)) {
            try {
                pdfFragment.removeDocumentListener(this);
                pdfFragment.removeOnAnnotationUpdatedListener(this);
                pdfFragment.removeDocumentScrollListener(this);
            } catch (Exception ex) {
                // ignored
            }
            AnnotationSyncManager.getInstance().flushAsync();
        }
        // Outside SINGLE mode, the shared document list is dropped.
        String openMode = app.state.currentScreen;
        if (openMode != null && !openMode.equals("SINGLE"))
            app.state.documentList = null;
        super.onDestroy();
    }

    @Override
    public void onDocumentLoadFailed(@NonNull Throwable throwable) {
        super.onDocumentLoadFailed(throwable);

        // Tags the crash report with the server, ids, extension and version before recording the
        // failure, then closes the screen with an error.
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCustomKey("Server", app.state.serverInfo.serverAddress);
        crashlytics.setCustomKey("ATID", app.state.currentAttachment != null ? app.state.currentAttachment.atid : "No data");
        crashlytics.setCustomKey("Extension", app.state.currentAttachment != null ? app.state.currentAttachment.extension : "No extension");
        crashlytics.setCustomKey("Version", app.state.currentVersion != null ? app.state.currentVersion.avid : "No version");
        if (app.state.currentAttachment != null)
            crashlytics.setCustomKey("IsManuallyCreated", isManuallyCreated); //tells if this file was manually created by user
        else
            crashlytics.setCustomKey("IsManuallyCreated", "Unknown");
        crashlytics.recordException(throwable);
        showError(getString(R.string.msg_can_open_only_pdf_file), "NOTSUPPORTED:CLOSE");
    }

    /**
     * Page selection order: selectedIndex first; then currentPage when it belongs to this
     * attachment, where an index past the last page opens page 0; otherwise lastPageSeen. A cast
     * page in pageState overrides all of these further down. A requested page for another
     * attachment selects nothing and stays pending.
     */
    @Override
    public void onDocumentLoaded(@NonNull PdfDocument document) {
        super.onDocumentLoaded(document);
        // A fresh load starts with no stored edits and no discard in effect.
        documentModified = false;
        hasError = false;

        // On the first open of this attachment's statistics record, the opening time is set and
        // the page timer starts.
        if (docStat != null && docStat.openDate == null) { //Open for first time
            docStat.openDate = new Date();
            firstOpen = true;
            currentPageIndex = getPageIndex();
            pageStartTime = System.currentTimeMillis();
        }

        if (app.state.selectedIndex >= 0) {
            setPageIndex(app.state.selectedIndex);
            app.state.selectedIndex = -1;
            app.state.currentPage = -1;
        } else if (app.state.currentFolder != null) {
            if (app.state.currentFolder.equalsIgnoreCase(app.state.currentAttachment.atid)) {
                if (app.state.currentPage >= 0) {
                    // A page past the end falls back to 0; for example, page 12 requested in a
                    // 10-page document opens page 0.
                    setPageIndex((app.state.currentPage < document.getPageCount()) ? app.state.currentPage : 0);
                    app.state.currentPage = -1;
                    app.state.currentFolder = null;
                }
            }
        } else
            setPageIndex(app.state.currentAttachment.lastPageSeen); //load document to last page visualized
        // The providers are bound only after the page is chosen; the annotation-editing methods
        // rely on them.
        pdfDocument = document;
        annotationProvider = document.getAnnotationProvider();
        bookmarkProvider = document.getBookmarkProvider();
        // Bookmarks load from the local file on a worker thread.
        Thread th = new Thread(loadBookmarksRunnable);
        th.start();
        bookmarkProvider.addBookmarkListener(this);
        if (markLabel != null)
            searchDocument();

        // A pending cast page overrides any page chosen above.
        if (pageState != null)
            pdfFragment.setPageIndex(pageState.value);

        //Hide info
        if (documentInfoView != null)
            documentInfoView.setVisibility(View.GONE);
        //A new attachment has been loaded
        if (loadingDocid != null) {
            // Finishing a switch resets the title, statistics, info panel, page timer, services
            // and expiry checks for the new attachment, and ends an owner's sharing UI.
            toolbar.setTitle(app.state.currentAttachment.name);
            loadingDocid = null;
            initDocStat();
            initDocumentInfo();
            currentPageIndex = getPageIndex();
            pageStartTime = System.currentTimeMillis();

            ServiceManager.getInstance().startServices(this, ServiceManager.ServiceType.GET_ATTACHMENT_REVISIONS, ServiceManager.ServiceType.GET_PERSONAL_NOTES);

            expiryHandler.postDelayed(expiryCheckRunnable, 10);

            if (app.state.showHidden)
                stopSharingUi();
        }

        // The meeting panel is created at most once, on a landscape meeting load.
        if (meetingPanel == null && isMeetingLandscape())
            initMeetingFragment();
    }

    @Override
    public void onDocumentZoomed(@NonNull PdfDocument pdfDocument, int i, float v) {
        // Only flags the zoom; the next scroll state change sends it.
        zoomChanged = true;
    }

    @Override
    public void onError(Exception ex) {
        Log.e("CDALOG", "Error occured: " + ex.getMessage());
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            // Home creates the meeting panel the first time and toggles it afterwards.
            case android.R.id.home:
                if (meetingLayout == null) {
                    initMeetingFragment();
                } else {
                    animateMeetingPanel(meetingLayout);
                }
                handled = true;
                break;

            case R.id.action_signature_document:
                int offset;
                try {
                    // The menu view's right edge positions the signature screen. Without the view
                    // the offset is 0, and no margin is sent.
                    View v = findViewById(R.id.action_signature_document);
                    if (v != null)
                        offset = v.getRight();
                    else
                        offset = 0;
                } catch (Exception ex) {
                    offset = 0;
                }
                openSignature(offset);
                handled = true;
                break;

            case R.id.pspdf__menu_option_edit_annotations:
                // Offers the auto-save dialog until a docAutoSave row exists. The item is not
                // marked handled, so PSPDFKit still handles it.
                if (!isManuallyCreated && SysConfigDataSource.getSysConfigByName("docAutoSave") == null) {
                    AutoSaveDialog.newInstance().show(getSupportFragmentManager(), "autoSave");
                }
                break;

            case R.id.action_document_dialog:
                // Reloads the info fragment, then toggles the drawer.
                bodyFrame.removeAllViews();
                showAttachmentInfo(bodyFrame);

                if (drawerLayout.isDrawerOpen(Gravity.END)) {
                    drawerLayout.closeDrawer(Gravity.END);
                    documentInfoView.setVisibility(View.GONE);
                } else {
                    drawerLayout.openDrawer(Gravity.END);
                    documentInfoView.setVisibility(View.VISIBLE);
                }
                handled = true;
                break;

            case R.id.action_document_mail: {
                // Each export action runs when its disclaimer closes; the disclaimer text depends
                // on isExpanded.
                DisclaimerDialog disclaimerDialog = DisclaimerDialog.newInstance(!app.state.isExpanded ? "sign_disclaimer_breakExport" : "sign_disclaimer_cleanExport");
                disclaimerDialog.setDismissListener(this::sendByEmail);
                disclaimerDialog.show(getSupportFragmentManager(), "disclamer_dialog");
                handled = true;
                break;
            }
            case R.id.action_document_print: {
                DisclaimerDialog disclaimerDialog = DisclaimerDialog.newInstance(!app.state.isExpanded ? "sign_disclaimer_breakExport" : "sign_disclaimer_cleanExport");
                disclaimerDialog.setDismissListener(this::printDocument);
                disclaimerDialog.show(getSupportFragmentManager(), "disclamer_dialog");
                handled = true;
                break;
            }
            case R.id.action_document_save_local: {
                DisclaimerDialog disclaimerDialog = DisclaimerDialog.newInstance(!app.state.isExpanded ? "sign_disclaimer_breakExport" : "sign_disclaimer_cleanExport");
                disclaimerDialog.setDismissListener(this::saveFileToDevice);
                disclaimerDialog.show(getSupportFragmentManager(), "disclamer_dialog");
                handled = true;
                break;
            }
        }

        // Unhandled items go to PSPDFKit's own menu handling.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPageChanged(@NonNull PdfDocument document, int pageIndex) {
        // Closes the previous page's interval before tracking the new page.
        recordPageTime();
        currentPageIndex = pageIndex;
        pageStartTime = System.currentTimeMillis();

        //aggiungo alla lista solo le annotazioni della pagina
        annotationProvider.getAnnotationsAsync(pageIndex).subscribe(annotations -> onAnnotationsLoaded(annotations));

        // The owner asks the sync manager to remove entries for the newly shown page index.
        if (app.state.showHidden)
            AnnotationSyncManager.getInstance().removeByIdAsync(currentPageIndex);
    }

    @Override
    public void onPause() {
        onPauseCleanup();
        // The user-status service stops while the screen is away.
        ServiceManager.getInstance().stopService(this, ServiceManager.ServiceType.UPDATE_USER_STATUS_SERVICE);
        // Auto save stops through its flag, and the reference is dropped so onResume starts a new
        // thread.
        if (autoSaveThread != null) {
            autoSaveInterrupted = true;
            autoSaveThread = null;
        }
        super.onPause();
    }

    @Override
    public void onPrepareContextualToolbar(@NonNull ContextualToolbar contextualToolbar) {
        // Once the toolbar is placed at the top, later preparations leave it alone; a failed
        // attempt is retried on the next preparation.
        if (toolbarPositionPending) {
            try {
                ToolbarCoordinatorLayout.LayoutParams params = (ToolbarCoordinatorLayout.LayoutParams) contextualToolbar.getLayoutParams();
                params.position = ToolbarCoordinatorLayout.LayoutParams.Position.TOP;
                contextualToolbar.setLayoutParams(params);
                toolbarPositionPending = false;
            } catch (Exception pe) {
                Log.e("CDALOG", "Error on toolbar positioning: " + pe.getMessage());
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The thumbnail grid and info items are removed for everyone.
        menu.removeItem(R.id.pspdf__menu_option_thumbnail_grid);
        menu.removeItem(com.pspdfkit.R.id.pspdf__menu_option_info);

        try {
            // Viewers in a sharing session get no further items.
            if (app.state.syncPending && !app.state.showHidden) return true;

            getMenuInflater().inflate(R.menu.menu_document_activity, menu);

            // get Document sub-menu and its group item
            MenuItem documentMenuGroup = menu.findItem(R.id.document_group);
            // Print and local save appear with their capability or for manually created documents;
            // mail needs its capability and a document that was not created manually. Showing any
            // of them also shows the group.
            SubMenu subMenu = documentMenuGroup.getSubMenu();
            // Print, Save local and mail options
            if (CapabilityDataSource.canUserPerformActionOnAttachment(app.state.currentAttachment.atid, "CanPrint") || isManuallyCreated) {
                MenuItem printItem = subMenu.findItem(R.id.action_document_print);
                if (printItem != null) {
                    printItem.setVisible(true);
                    documentMenuGroup.setVisible(true);
                }
            }

            if (CapabilityDataSource.canUserPerformActionOnAttachment(app.state.currentAttachment.atid, "CanSaveOnLocal") || isManuallyCreated) {
                MenuItem localSaveItem = subMenu.findItem(R.id.action_document_save_local);
                if (localSaveItem != null) {
                    localSaveItem.setVisible(true);
                    documentMenuGroup.setVisible(true);
                }
            }

            MenuItem dialogItem = menu.findItem(R.id.action_document_dialog);
            if (dialogItem != null) {
                // Hidden for manually created documents; the icon turns red while the attachment
                // has versions.
                dialogItem.setVisible(!isManuallyCreated);
                if (app.state.currentAttachment.attachmentVersions != null && app.state.currentAttachment.attachmentVersions.size() > 0)
                    dialogItem.setIcon(ContextCompat.getDrawable(this, R.mipmap.ic_document_dialog_red));
                else
                    dialogItem.setIcon(ContextCompat.getDrawable(this, R.mipmap.ic_document_dialog));
            }

            if (CapabilityDataSource.canUserPerformActionOnAttachment(app.state.currentAttachment.atid, "CanSendViaEmail") && !isManuallyCreated) {
                MenuItem mailItem = subMenu.findItem(R.id.action_document_mail);
                if (mailItem != null) {
                    mailItem.setVisible(true);
                    documentMenuGroup.setVisible(true);
                }
            }

            MenuItem castMenuItem = menu.findItem(R.id.action_document_cast);
            castMenuItem.setVisible(!isManuallyCreated);
            // The cast button gets the selector only when its provider is a
            // MediaRouteActionProvider.
            if (mediaRouteSelector != null && androidx.core.view.MenuItemCompat.getActionProvider(castMenuItem) instanceof MediaRouteActionProvider)
                ((MediaRouteActionProvider) androidx.core.view.MenuItemCompat.getActionProvider(castMenuItem)).setRouteSelector(mediaRouteSelector);

            MenuItem signItem = menu.findItem(R.id.action_signature_document);
            // Signing shows only for attachments that were not created manually, need a signature,
            // and have isMuted set.
            signItem.setVisible(!isManuallyCreated && app.state.isMuted && app.state.currentAttachment.needSignature);

            // Conversations need a 3.0.0 server and isRecording. The badge is registered on the
            // action view, and its button routes clicks to onClick.
            if (!isManuallyCreated && ServerVersionChecker.isVersionSupported("3.0.0") && app.state.isRecording) {
                MenuItem conversationsMenuItem = menu.findItem(R.id.action_document_conversations);
                conversationsMenuItem.setVisible(true);
                View conversations = conversationsMenuItem.getActionView();
                if (conversations != null) {
                    ConversationNotifier.getInstance().registerBadge(app.state.currentAttachment, conversations);
                    ImageButton conversationsButton = conversations.findViewById(R.id.ib_conversations);
                    conversationsButton.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.ic_conversations_blue));
                    conversationsButton.setOnClickListener(this);
                }
            }

            // Annotation editing is removed without the CanNote capability.
            if (!CapabilityDataSource.canUserPerformActionOnAttachment(app.state.currentAttachment.atid, "CanNote"))
                menu.removeItem(R.id.pspdf__menu_option_edit_annotations);

        } catch (Exception ex) {
            // Any failure leaves the menu partly built; returning true still shows it.
            ex.printStackTrace();
            Log.e("CDALOG", "Error preparing toolbar:" + ex.getMessage());
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 4 and 5 both come from export. A grant repeats saveFileToDevice, and a denial
        // shows the explanation dialog.
        if (requestCode == 4 || requestCode == 5) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveFileToDevice();
            } else {
                PermissionMessages.buildPermissionDeniedDialog(this, requestCode).show(getSupportFragmentManager(), "denied");
            }
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restored only outside a sharing session.
        if (!app.state.syncPending) {
            firstLoad = savedInstanceState.getBoolean("FIRSTLOAD"); //First load
            showWarnings = savedInstanceState.getBoolean("SHOWWARNINGS");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Listeners are removed from the previous fragment before the current one is fetched and
        // registered, so no fragment holds them twice.
        if (pdfFragment != null) {
            pdfFragment.removeDocumentListener(this);
            pdfFragment.removeOnAnnotationUpdatedListener(this);
            pdfFragment.removeDocumentScrollListener(this);
        }

        pdfFragment = getPdfFragment();
        if (pdfFragment != null) {
            pdfFragment.addDocumentListener(this);
            pdfFragment.addOnAnnotationUpdatedListener(this);
            pdfFragment.addDocumentScrollListener(this);
        }

        //Laser pointer
        laserPointerView = findViewById(R.id.CDA_LASER_POINTER);
        if (laserPointerView != null) {
            if (laserPointerVisible) {
                laserPointerView.setVisibility(View.VISIBLE);
            } else {
                laserPointerView.setVisibility(View.GONE);
            }
        }
        responseListener = this;
        //AUTO-LOGOUT
        if (app.isSessionExpired()) {
            // An expired session wipes temporary files, ends calls and sharing, saves statistics
            // while the database is still open, resets state and returns to login, skipping the
            // rest of onResume.
            LocalFileManager.clearTempDir();
            LocalFileManager.clear();
            app.secureStore = null;
            JitsiHelper.getInstance().endConference(this);
            if (app.state.shareSocket != null)
                app.state.shareSocket.cancelConnection();
            persistDocStat();
            app.state.dataSource.close();
            app.state.isGuest = false;
            app.state.localData = null;
            app.state.resetState();
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return;
        }
        // Otherwise the logout timer restarts and App records this activity as current.
        AutoLogoutHelper.scheduleAutoLogout(app);
        app.setCurrentActivity(this);

        // Restarts the page timer after a pause once statistics have begun.
        if (firstOpen) {
            currentPageIndex = getPageIndex();
            pageStartTime = System.currentTimeMillis();
        }
        applySharingState();

        if (!isManuallyCreated) //Do not consider expiration if is preview
            expiryHandler.postDelayed(expiryCheckRunnable, 10);

        // The signature button appears for attachments with typeSignature 1.
        if (signFab != null && app.state.currentAttachment != null && app.state.currentAttachment.typeSignature == 1) {
            signFab.setVisibility(View.VISIBLE);
            signFab.setOnClickListener(this);
        }
        // In portrait, attachments of a meeting show a meeting icon scaled to 80x80 px as
        // navigation; in all other cases the icon is removed.
        if (orientation == Configuration.ORIENTATION_PORTRAIT && app.state.currentAttachment != null && StringUtils.isValid(app.state.currentAttachment.meetingId)) {
            Drawable drawable = ContextCompat.getDrawable(this, R.mipmap.ic_meetings_all);
            if (drawable != null) {
                Bitmap bm = ((BitmapDrawable) drawable).getBitmap();
                Drawable resizedDrawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bm, 80, 80, true));
                toolbar.setNavigationIcon(resizedDrawable);
            }
        } else
            toolbar.setNavigationIcon(null);

        /* RECORDING UPDATE */
        if (isOrientationChanged() && isCastConnected()) {
            ((MirroringService) CastRemoteDisplayLocalService.getInstance()).setOrientation(orientation);//Set new screenOrientation
        }

        // The speech fragment is added again if onStop removed it.
        if (speechDialog == null || !speechDialog.isAdded())
            showSpeechDialog();
        SysConfig sysConfig = SysConfigDataSource.getSysConfigByName("docAutoSave");
        // Auto save needs a document that was not created manually and a boolean docAutoSave row
        // set to true.
        autoSaveEnabled = !isManuallyCreated && sysConfig != null && sysConfig.isValueBoolean() && Boolean.parseBoolean(sysConfig.sys_value);
        if (autoSaveEnabled) {
            if (autoSaveThread == null)
                autoSaveThread = new Thread(autoSaveRunnable);
            autoSaveThread.start();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The atid lets onCreate reload the attachment after the process is recreated.
        if (app.state.currentAttachment != null)
            outState.putString("arg_atid", app.state.currentAttachment.atid);

        outState.putBoolean("FIRSTLOAD", firstLoad); //First load
        outState.putBoolean("SHOWWARNINGS", showWarnings);
    }

    @Override
    public void onScrollStateChanged(@NonNull PdfFragment pdfFragment, @NonNull ScrollState scrollState) {
        // Each scroll state change passes the current page to sendPageUpdate.
        sendPageUpdate(pdfFragment.getPageIndex());
    }

    @Override
    public void onSetActivityTitle(@NonNull PdfActivityConfiguration pdfActivityConfiguration, @NonNull PdfDocument pdfDocument) {
        try {
            if (app == null) return;

            // Versions get a revision suffix in the title.
            if (app.state.currentVersion != null)
                setTitle(app.state.currentAttachment.name + " - " + getString(R.string.label_revision));
            else
                setTitle(app.state.currentAttachment.name);
        } catch (Exception e) {
            Log.e("CDALOG", "Error setting document title");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Cast route events are received only between onStart and onStop.
        castRouter.addCallback(mediaRouteSelector, castCallback, 1);
    }

    @Override
    protected void onStop() {
        // While casting, a rotation keeps the session and updates the static orientation. Any
        // other stop without a pending cast page counts as a disconnection, which stops casting
        // and finishes.
        if (isCastConnected()) { //if connection is active doesn't interrupt, check if is rotation or not
            if (!isFinishing() && isOrientationChanged()) {//is rotation
                orientation = getResources().getConfiguration().orientation;
            } else {
                if (castRouter != null && pageState == null)
                    castCallback.onRouteUnselected(castRouter, castRouter.getSelectedRoute(), 0);
            }
        }
        if (castRouter != null) {
            castRouter.removeCallback(castCallback);
        }

        // The speech fragment is removed here and added again in onResume.
        removeSpeechDialog();
        super.onStop();
    }

    @Override
    public void onUserInteraction() {
        // Any touch restarts the auto-logout timer.
        AutoLogoutHelper.scheduleAutoLogout(app);
    }

    /**
     * Returns true only for a non-empty reply to a known command. An error, a null command or an
     * empty reply shows a toast, reports the failure to RequestManager and unlocks orientation.
     */
    public boolean handleCommandResult(String message, String requestCommand, boolean error) {
        if (error) {
            Log.d("CDALOG", "Error executing: " + requestCommand);
            Toast.makeText(this, getString(R.string.message_comm_error), Toast.LENGTH_LONG).show();
            RequestManager.getInstance().onResponseReceived(requestCommand, false);//clean queue in case of error
            unlockOrientation();
            return false;
        }
        if (message != null && !message.isEmpty()) {
            if (requestCommand == null) {
                Log.d("CDALOG", "Unrecognized command: " + requestCommand);
                Toast.makeText(this, getString(R.string.message_unrecognize_command), Toast.LENGTH_LONG).show();
                RequestManager.getInstance().onResponseReceived(requestCommand, false);
                unlockOrientation();
                return false;
            }
            return true;
        }
        Log.d("CDALOG", "Null response to: " + requestCommand);
        Toast.makeText(this, getString(R.string.message_null_resp), Toast.LENGTH_LONG).show();
        RequestManager.getInstance().onResponseReceived(requestCommand, false);
        unlockOrientation();
        return false;
    }

    public void hideLaserPointer() {
        laserPointerVisible = false;

        if (laserPointerView != null) {
            laserPointerView.setVisibility(View.GONE);
        }
    }

    /**
     * Exceptions from dismiss are ignored; the slot is cleared only when dismiss succeeds.
     */
    public void dismissWaitDialog() {
        try {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        } catch (Exception e) {
            // ignored
        }
    }

    /*Locks the current screen orientation*/
    protected void lockOrientation() {
        // Locks the orientation the screen shows now, accounting for devices whose natural
        // rotation is landscape.
        int rotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        int currentOrientation = getResources().getConfiguration().orientation;
        // Default kept when no branch changes it, as for rotation 270 on a phone.
        int requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        // True when the rotation and the orientation disagree in the way a landscape-natural
        // device produces. On such a tablet, rotation 0 locks LANDSCAPE, 90 locks
        // REVERSE_PORTRAIT, 180 keeps REVERSE_LANDSCAPE and 270 locks PORTRAIT.
        if (((rotation != Surface.ROTATION_0 && rotation != Surface.ROTATION_180) || currentOrientation != Configuration.ORIENTATION_PORTRAIT)
                && ((rotation != Surface.ROTATION_90 && rotation != Surface.ROTATION_270) || currentOrientation != Configuration.ORIENTATION_LANDSCAPE)) {
            if (rotation == Surface.ROTATION_0) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            } else if (rotation == Surface.ROTATION_90) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            } else if (rotation != Surface.ROTATION_180) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        } else if (rotation == Surface.ROTATION_0) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if (rotation == Surface.ROTATION_90) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else if (rotation == Surface.ROTATION_180) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        }
        // On a portrait-natural phone, rotation 0 locks PORTRAIT, 90 locks LANDSCAPE, 180 locks
        // REVERSE_PORTRAIT and 270 locks REVERSE_LANDSCAPE.
        setRequestedOrientation(requestedOrientation);
    }

    /**
     * Refreshes visibleRect and scrolls to rect over 400 ms; errors are logged.
     */
    public void scrollToRect(int pageIndex, float left, float top, float right, float bottom, RectF rect, String ouuid) {
        try {
            if (pdfFragment != null && pdfDocument != null) {
                visibleRect = getVisibleRect(pageIndex);
                pdfFragment.scrollTo(rect, pageIndex, 400, false);
            }
        } catch (Exception ex) {
            Log.e("CDALOG", "Error executing drag:" + ex.getMessage());
        }
    }

    /**
     * Returns true only when the permission is already held or the platform predates runtime
     * permissions. Otherwise it shows a rationale dialog or the system request and returns false;
     * the answer comes back in onRequestPermissionsResult.
     */
    protected boolean requestPermission(String permission, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showPermissionRationale(permission, requestCode);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }

            return false;
        }
        return true;
    }

    public void clearPendingActions() {
    }

    @Override
    public void onSaved(String ouuid) {
    }

    @Override
    public void onMoved(String ouuid, String name) {
    }

    @Override
    public void onAnnotationZOrderChanged(int i, @NonNull List<Annotation> list, @NonNull List<Annotation> list1) {
    }

    @Override
    public void onDisplayContextualToolbar(@NonNull ContextualToolbar contextualToolbar) {
    }

    @Override
    public boolean onDocumentClick() {
        return false;
    }

    @Override
    public void onDocumentScrolled(@NonNull PdfFragment pdfFragment, int i, int i1, int i2, int i3, int i4, int i5) {
    }

    /**
     * Reports every page tap as handled to the viewer.
     */
    @Override
    public boolean onPageClick(@NonNull PdfDocument pdfDocument, int i, @NonNull MotionEvent motionEvent, @Nullable PointF pointF, @Nullable Annotation annotation) {
        return true;
    }

    @Override
    public void onRemoveContextualToolbar(@NonNull ContextualToolbar contextualToolbar) {
    }

    @Override
    public void onFinish() {
    }

    /**
     * Immutable capture parameters produced by computeCaptureConfig or by the mirroring service.
     */
    public static final class CaptureConfig {
        public final int width;
        public final int height;
        public final int frameRate;
        public final int densityDpi;

        public CaptureConfig(final int width, final int height, final int frameRate, final int densityDpi) {
            this.width = width;
            this.height = height;
            this.frameRate = frameRate;
            this.densityDpi = densityDpi;
        }
    }

    /*Cast*/
    private class ProjectionCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            // Runs when the projection stops from outside this activity. Because the reference is
            // dropped first, releaseProjection inside stopVirtualDisplay skips the projection and
            // only the display is released.
            mediaProjection = null;
            stopVirtualDisplay();
        }
    }
}
