/*
 * Resolves which attachment to show and hands it to a viewer: an editable or read-only PDF viewer,
 * an image viewer, or an external app picked through a chooser. onCreate reads the intent extras,
 * and onResume decides whether the content must first come from the server or can open at once.
 * Server results come back through onProgress: a "GetAttachmentByATID" response is parsed and
 * stored on a worker thread through StoreTask, and a "StoreAttachment" result opens the viewer.
 * The attachment and version being shown live in app.state, and the single progressDialog2 is
 * shown and dismissed across threads through mainHandler. Dialog results arrive in onStatus as
 * "ACTION:ARGUMENT" strings.
 */
package com.dornetix.cda.Activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.pspdfkit.PSPDFKit;
import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.configuration.activity.PdfActivityConfiguration;
import com.pspdfkit.configuration.annotations.AnnotationReplyFeatures;
import com.pspdfkit.configuration.page.PageLayoutMode;
import com.pspdfkit.configuration.page.PageScrollDirection;
import com.pspdfkit.configuration.page.PageScrollMode;
import com.pspdfkit.configuration.sharing.ShareFeatures;
import com.pspdfkit.configuration.theming.ThemeMode;
import com.pspdfkit.ui.PdfActivityIntentBuilder;
import com.dornetix.cda.App;
import com.dornetix.cda.DataSource.AttachmentDataSource;
import com.dornetix.cda.DataSource.CapabilityDataSource;
import com.dornetix.cda.Dialog.GenericDialog;
import com.dornetix.cda.Helpers.LocalFileManager;
import com.dornetix.cda.Helpers.ServerVersionChecker;
import com.dornetix.cda.Models.Attachment;
import com.dornetix.cda.Models.AttachmentVersion;
import com.dornetix.cda.Provider.FileContentProvider;
import com.dornetix.cda.Utils.AttachmentDataProvider;
import com.dornetix.cda.Utils.FileUtils;
import com.dornetix.cda.Utils.IntBox;
import com.dornetix.cda.Utils.RequestManager;
import com.dornetix.cda.Utils.StringUtils;
import com.dornetix.cda.annotation.AttachmentNavigator;
import com.dornetix.cda.callback.StatusListener;
import com.dornetix.cda.callbacks.SyncCallback;
import com.dornetix.cda.task.StoreTask;
import com.dornetix.cda3.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class PrepareDocumentActivity extends CdaBaseActivity implements SyncCallback, DialogInterface.OnDismissListener {

    /**
     * Set to this in onResume and used as the context for relaunching and for the dialog in
     * onProgress, so both need onResume to have run first.
     */
    private Activity hostActivity;
    /**
     * The one loading dialog; null means none is showing, and every show is guarded by a null
     * check so dialogs never stack.
     */
    private ProgressDialog progressDialog2;
    /**
     * Read from the "CurrentPage" extra and forwarded only by openPdfViewer; castDevice is read
     * and forwarded only when this is present.
     */
    private IntBox savedPage;
    private Parcelable castDevice;
    private String attachmentId;
    /**
     * Start page from the "CURRENTPAGE" extra, default 0, used only by the read-only viewer.
     */
    private int initialPage;

    /**
     * Clearing the current attachment makes the next onResume of a new instance fetch again
     * instead of reusing it.
     */
    public void bCloseClick(View v) {
        app.state.currentAttachment = null;
        finish();
    }

    /**
     * Splits status on ":", so "NOTSUPPORTED:CLOSE" gives action NOTSUPPORTED and argument "CLOSE"
     * and finishes the activity. A status with no colon fails at params[1], and the outer catch
     * only logs it. Type 1 is handled here; type 2 goes to the viewer fragment.
     */
    @Override
    public void onStatus(int type, String status) {
        try {
            // Status values are encoded as "ACTION:ARGUMENT"
            String[] params = status.split(":");
            String action = params[0];
            String atid = params[1];
            switch (type) {
                case 1:
                    if (action != null && atid != null) {
                        switch (action) {
                            case "CLOSE":
                            case "ERROR":
                            case "NOTSUPPORTED":
                                finish();
                                break;
                            case "CONFIRMOPENATTACHMENT":
                                // Reading the file runs on a new thread while the dialog is shown
                                // on this one; loadAttachmentAndOpen posts the dismissal and the
                                // relaunch back to the main thread.
                                new Thread(() -> loadAttachmentAndOpen(atid)).start();
                                if (progressDialog2 == null) {
                                    progressDialog2 = ProgressDialog.show(this, "",
                                            app.getString(R.string.message_info_loading), true);
                                }
                                break;
                        }
                    }
                    break;
                case 2:
                    // Type 2 statuses are passed to the fragment in the PSPDFKit container; if it
                    // is not a StatusListener, the cast fails and is only logged.
                    Fragment fragment = getSupportFragmentManager().findFragmentById(com.pspdfkit.R.id.container);
                    if (fragment != null) {
                        try {
                            StatusListener listener = (StatusListener) fragment;
                            listener.onStatus(type, status);
                        } catch (Exception e) {
                            Log.e("CDALOG", "Error on calling fragment for interaction" + e.getMessage());
                        }
                    } else {
                        Log.e("CDALOG", "Error fragment is null");
                    }
                    break;
            }
        } catch (Exception e) {
            Log.e("CDALOG", "Error in fragment interactions to LoginActivity " + e.getMessage());
        }
    }

    /**
     * Set from the "PASSIVEACTIVITY" extra; true routes PDFs to openReadOnlyPdfViewer.
     */
    private boolean passiveMode = false;
    /**
     * Forwarded to the editable viewer as "MARKLABEL" when present.
     */
    private String markLabel;
    /**
     * Set to this in onResume and handed to each StoreTask, so it is null until onResume runs.
     */
    private SyncCallback callback;
    /**
     * Lets worker threads post dialog and launch work back to the UI thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Safe to post more than once: the null check and reset make repeated runs do nothing.
     */
    private Runnable dismissDialogTask2 = new Runnable() {
        @Override
        public void run() {
            if (progressDialog2 != null) {
                progressDialog2.dismiss();
                progressDialog2 = null;
            }
        }
    };

    /**
     * Carries a server response from the onProgress worker thread into storeAttachmentTask. It is
     * set and consumed inside one synchronized block and reset to null after each run.
     */
    private String pendingResponse;
    private Runnable storeAttachmentTask = new Runnable() {
        @Override
        public void run() {
            try {
                AsyncTask<Object, Void, String> task = new StoreTask(callback);
                // The response must hold DATA.Attachment, as in {"DATA":{"Attachment":{...}}}; a
                // missing key throws, which handles the error and dismisses the dialog after 100
                // ms. On success the dialog stays until onProgress dismisses it.
                JSONObject data = new JSONObject(pendingResponse);
                data = data.getJSONObject("DATA");
                data = data.getJSONObject("Attachment");
                // The "StoreAttachment" case in onProgress handles the result that arrives under
                // that source name.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "StoreAttachment", app, data);
            } catch (Exception ex) {
                Log.d("CDALOG","ERROR:" + ex.getMessage());
                handleErrorResponse(pendingResponse);
                mainHandler.postDelayed(dismissDialogTask2, 100);
            } catch (OutOfMemoryError oex) {
                Log.d("CDALOG","ERROR:" + oex.getMessage());
                mainHandler.postDelayed(dismissDialogTask2, 100);
            }
            pendingResponse = null;
        }
    };

    /**
     * All three checks must hold: isVersionSupported("4.6.0") must return false, and the user
     * needs both the local-save and the share capability for the current attachment.
     */
    private boolean canSaveAndShare() {
        return (!ServerVersionChecker.isVersionSupported("4.6.0") &&
                CapabilityDataSource.canUserPerformActionOnAttachment(app.state.currentAttachment.atid, "CanSaveOnLocal") &&
                CapabilityDataSource.canUserPerformActionOnAttachment(app.state.currentAttachment.atid, "CanShareDocuments"));
    }

    /**
     * Called after the editable PDF viewer fails to open: marks the attachment unavailable and
     * deletes its local file. A failure here is only logged, so the error dialog still shows.
     */
    private void markAttachmentUnavailable() {
        try {
            AttachmentDataSource.markAsNotAvailable(app.state.currentAttachment);
            LocalFileManager.deleteAttachment(app.state.currentAttachment.atid);
        } catch (Exception ex) {
            Log.e("CDALOG", "Error removing corrupted attachment file: " + ex.getMessage());
        }
    }

    /**
     * Runs on a worker thread and needs a non-null current attachment. The relaunch is posted at
     * 50 ms and the dismissal at 100 ms, so the new instance starts before the dialog closes.
     */
    private void loadAttachmentAndOpen(String atid) {
        app.state.currentAttachment.dataContent = LocalFileManager.readAttachmentContent(app.state.currentAttachment.atid, app.state.currentAttachment.extension);
        app.state.currentAttachment.loadNewerVersionContent();
        mainHandler.postDelayed(dismissDialogTask2, 100);
        mainHandler.postDelayed(() -> relaunchWithId(atid), 50);
    }

    /**
     * Starts a fresh instance with "ATTACHMENTID"; its onResume compares that id with the current
     * attachment to decide whether to fetch.
     */
    private void relaunchWithId(String atid) {
        Intent intent = new Intent(hostActivity, PrepareDocumentActivity.class);
        intent.putExtra("ATTACHMENTID", atid);
        startActivity(intent);
    }

    /**
     * The data provider flag is true when a newer version with content was found, false to use the
     * base content.
     */
    private void openPdfViewer() {
        try {
            AttachmentDataProvider dataProvider = null;
            if (app.state.currentVersion != null) {
                dataProvider = new AttachmentDataProvider(app.state.currentAttachment.atid, true);
            } else {
                dataProvider = new AttachmentDataProvider(app.state.currentAttachment.atid, false);
            }
            LocalFileManager.readAttachmentContent(app.state.currentAttachment.atid, app.state.currentAttachment.extension);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            int scrollDirectionPreference = prefs.getInt(
                    "key_pspdfkit_scroll_direction",
                    PageScrollDirection.HORIZONTAL.ordinal());
            // View preferences are stored as enum ordinals; the default HORIZONTAL.ordinal() maps
            // back through values(). A stored value out of range throws, which reaches the catch
            // below: error dialog and attachment marked unavailable.
            PageScrollDirection pageScrollDirection = PageScrollDirection.values()[scrollDirectionPreference];
            int scrollModePreference = prefs.getInt(
                    "key_pspdfkit_scroll_mode",
                    PageScrollMode.PER_PAGE.ordinal());
            PageScrollMode pageScrollMode = PageScrollMode.values()[scrollModePreference];
            int layoutModePreference = prefs.getInt("key_pspdfkit_layout_mode",
                    PageLayoutMode.SINGLE.ordinal());
            PageLayoutMode pageLayoutMode = PageLayoutMode.values()[layoutModePreference];
            int themeModePreference = prefs.getInt("key_pspdfkit_theme_mode",
                    ThemeMode.DEFAULT.ordinal());
            ThemeMode themeValue = ThemeMode.values()[themeModePreference];

            PdfActivityConfiguration configuration = null;
            // The CanNote capability picks between two configurations that differ only in
            // annotations: nine editable types plus list reordering, or editing disabled. Both
            // disable printing, sharing, the document editor and replies.
            if (CapabilityDataSource.canUserPerformActionOnAttachment(app.state.currentAttachment.atid, "CanNote")) {
                List<AnnotationType> editableAnnotationTypes = new ArrayList<>();
                editableAnnotationTypes.add(AnnotationType.HIGHLIGHT);
                editableAnnotationTypes.add(AnnotationType.STRIKEOUT);
                editableAnnotationTypes.add(AnnotationType.UNDERLINE);
                editableAnnotationTypes.add(AnnotationType.SQUIGGLY);
                editableAnnotationTypes.add(AnnotationType.INK);
                editableAnnotationTypes.add(AnnotationType.SQUARE);
                editableAnnotationTypes.add(AnnotationType.CIRCLE);
                editableAnnotationTypes.add(AnnotationType.LINE);
                editableAnnotationTypes.add(AnnotationType.NOTE);
                configuration = new PdfActivityConfiguration.Builder(this).layout(R.layout.activity_document).scrollDirection(pageScrollDirection).scrollMode(pageScrollMode).layoutMode(pageLayoutMode).themeMode(themeValue).enableAnnotationEditing().editableAnnotationTypes(editableAnnotationTypes).setAnnotationListReorderingEnabled(true).hideThumbnailGrid().hideNavigationButtons().hideDocumentTitleOverlay().enableAnnotationList().disableDocumentInfoView().enableSearch().disablePrinting().setEnabledShareFeatures(ShareFeatures.none()).disableDocumentEditor().enableOutline().annotationReplyFeatures(AnnotationReplyFeatures.DISABLED).build();
            } else {
                configuration = new PdfActivityConfiguration.Builder(this).layout(R.layout.activity_document).scrollDirection(pageScrollDirection).scrollMode(pageScrollMode).layoutMode(pageLayoutMode).themeMode(themeValue).disableAnnotationEditing().hideThumbnailGrid().hideNavigationButtons().hideDocumentTitleOverlay().enableAnnotationList().disableDocumentInfoView().enableSearch().disablePrinting().setEnabledShareFeatures(ShareFeatures.none()).disableDocumentEditor().enableOutline().annotationReplyFeatures(AnnotationReplyFeatures.DISABLED).build();
            }
            // The open date is set in memory and persisted before the viewer starts.
            app.state.currentAttachment.lastOpenDate = new Date();
            updateLastOpenDate(app.state.currentAttachment);
            Intent intent = PdfActivityIntentBuilder.fromDataProvider(this, dataProvider).activityClass(DocumentActivity.class).configuration(configuration).build();
            if (this.markLabel != null) {
                intent.putExtra("MARKLABEL", markLabel);
            }
            // Cast device is forwarded only together with a saved page, matching how onCreate
            // reads them.
            if (this.savedPage != null) {
                intent.putExtra("CurrentPage",savedPage);
                if (this.castDevice != null) {
                    intent.putExtra("CastDevice", castDevice);
                }
            }
            startActivity(intent);
        } catch (Exception ex) {
            Log.e("CDALOG", "Error opening pdf activity" + ex.getMessage());
            ex.printStackTrace();
            // The "ERROR:CLOSE" status parses in onStatus to action ERROR, which finishes this
            // activity when it comes back there.
            GenericDialog dialog = GenericDialog.newInstance(1, getString(R.string.title_generic_error), getString(R.string.message_generic_error), null, getString(R.string.label_OK), null, null, "ERROR:CLOSE", null, false);
            dialog.show(getSupportFragmentManager(), "genericError");
            markAttachmentUnavailable();
        }
    }

    /**
     * Only the atid is passed; the image viewer loads the content itself.
     */
    private void openImageViewer() {
        Intent imageViewer = new Intent(this,ImageViewActivity.class);
        imageViewer.putExtra("ATTACHMENTID", app.state.currentAttachment.atid);
        startActivity(imageViewer);
    }

    /**
     * Fixed horizontal scrolling, opening at initialPage without restoring the last viewed page;
     * annotation list, search and outline are off. The attachment's capabilities are loaded before
     * opening. Unlike openPdfViewer, a failure here does not mark the attachment unavailable.
     */
    private void openReadOnlyPdfViewer() {
        try {
            AttachmentDataProvider dataProvider = null;
            if (app.state.currentVersion != null) {
                dataProvider = new AttachmentDataProvider(app.state.currentAttachment.atid, true);
            } else {
                dataProvider = new AttachmentDataProvider(app.state.currentAttachment.atid, false);
            }
            app.state.currentAttachment.capabilities = CapabilityDataSource.getCapabilityByAtid(app.state.currentAttachment.atid);

            PdfActivityConfiguration configuration = new PdfActivityConfiguration.Builder(this).layout(R.layout.activity_document).page(this.initialPage).restoreLastViewedPage(false).scrollDirection(PageScrollDirection.HORIZONTAL).disableAnnotationEditing().hideThumbnailGrid().hideNavigationButtons().hideDocumentTitleOverlay().disableAnnotationList().disableDocumentInfoView().disableSearch().setEnabledShareFeatures(ShareFeatures.none()).disablePrinting().disableOutline().disableDocumentEditor().annotationReplyFeatures(AnnotationReplyFeatures.DISABLED).build();
            app.state.currentAttachment.lastOpenDate = new Date();
            updateLastOpenDate(app.state.currentAttachment);
            Intent intent = PdfActivityIntentBuilder.fromDataProvider(this, dataProvider).activityClass(DocumentActivity.class).configuration(configuration).build();
            startActivity(intent);
        } catch (Exception ex) {
            Log.e("CDALOG", "Error opening pdf activity" + ex.getMessage());
            ex.printStackTrace();
            GenericDialog dialog = GenericDialog.newInstance(1, getString(R.string.title_generic_error), getString(R.string.message_generic_error), null, getString(R.string.label_OK), null, null, "ERROR:CLOSE", null, false);
            dialog.show(getSupportFragmentManager(), "genericError");
        }
    }

    /**
     * Closing any dialog this activity listens to finishes it.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        finish();
    }

    /**
     * Checked in order: image extensions go to the image viewer; other non-PDF files that cannot
     * be converted open in an external app; PDFs and convertible files go to the read-only viewer
     * in passive mode, else to the editable one. The PDF match ignores case, so "PDF" counts.
     */
    public void openAttachment() {
        if (FileUtils.isImageExtension(app.state.currentAttachment.extension)) {
            openImageViewer();
        } else if (!app.state.currentAttachment.extension.equalsIgnoreCase("pdf") && !app.state.currentAttachment.canBeConvertedInPdf()) {
            try {
                // External opening goes ahead when a sync is in progress or canSaveAndShare holds.
                // isSyncing is cleared after passing, so that exemption covers one open.
                if (!app.state.isSyncing && !canSaveAndShare()) {
                    GenericDialog dialog = GenericDialog.newInstance(1, getString(R.string.title_not_authorized), getString(R.string.error_message_internal_supported_file_only), null, getString(R.string.label_OK), null, null, "NOTSUPPORTED:CLOSE", null, false);
                    dialog.show(getSupportFragmentManager(), "genericError");
                    return;
                }
                app.state.isSyncing = false;
                String mimeType = FileUtils.getMimeType(app.state.currentAttachment.extension);
                if (mimeType == null) {
                    GenericDialog dialog = GenericDialog.newInstance(1, getString(R.string.title_generic_error), getString(R.string.error_message_unsupported_file), null, getString(R.string.label_OK), null, null, "NOTSUPPORTED:CLOSE", null, false);
                    dialog.show(getSupportFragmentManager(), "genericError");
                    return;
                }
                String fileUri = app.state.currentAttachment.name + "." + app.state.currentAttachment.extension;
                Uri uri = Uri.parse("content://" + FileContentProvider.AUTHORITY + "/" + app.state.currentAttachment.atid + "/" + fileUri);
                Intent openFile = new Intent(Intent.ACTION_VIEW);
                openFile.setDataAndType(uri, mimeType);
                openFile.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(openFile, "open file"));
            } catch (Exception e) {
                Log.e("CDALOG", "ERROR OPEN FILE EXTERNALLY: " + e.getMessage());
                GenericDialog dialog = GenericDialog.newInstance(1, getString(R.string.title_generic_error), getString(R.string.error_message_unsupported_file), null, getString(R.string.label_OK), null, null, "NOTSUPPORTED:CLOSE", null, false);
                dialog.show(getSupportFragmentManager(), "genericError");
            }
        } else if (passiveMode) {
            openReadOnlyPdfViewer();
        } else {
            openPdfViewer();
        }
    }

    /**
     * Nothing is persisted for a null attachment or a blank atid.
     */
    private void updateLastOpenDate(Attachment attachment) {
        if (attachment != null) {
            if (!StringUtils.isBlank(attachment.atid)) {
                AttachmentDataSource.updateLastOpenDate(attachment.atid);
            }
        }
    }

    @Override
    public void onError(Exception ex) {

    }

    /**
     * Paired with the unlockOrientation calls in onProgress.
     */
    @Override
    public void onTaskStart() {
        updateOrientation();
    }

    @Override
    public void onFinish() {

    }

    /**
     * Any loading dialog, local or request-managed, is dismissed first, then the response is
     * routed by source.
     */
    @Override
    public void onProgress(String response, String source) {
        if (progressDialog2 != null) {
            progressDialog2.dismiss();
            progressDialog2 = null;
        }
        RequestManager.getInstance().dismissLoadingDialog();
        switch (source) {
            case "GetAttachmentByATID":
                Log.d("CDALOG","GET_ATTACH response:" + response);
                try {
                    // isLoading is set by onResume before a version refresh; without it the
                    // current attachment is cleared before the stored one arrives.
                    if (!app.state.isLoading) {
                        app.state.currentAttachment = null;
                    }
                    if (progressDialog2 == null) {
                        progressDialog2 = ProgressDialog.show(hostActivity, "",
                                app.getString(R.string.message_wait_a_sec), true);
                    }
                    // Parsing and storing run off the UI thread; the lock keeps setting
                    // pendingResponse and running the task together when responses overlap.
                    new Thread(() -> {
                        synchronized (storeAttachmentTask) {
                            pendingResponse = response;
                            storeAttachmentTask.run();
                        }
                    }).start();
                } catch (Exception ex) {
                    if (progressDialog2 != null) {
                        progressDialog2.dismiss();
                        progressDialog2 = null;
                    }
                    Log.d("CDALOG","ERROR:" + ex.getMessage());
                    handleErrorResponse(response);
                    unlockOrientation();
                }
                break;
            case "StoreAttachment":
                try {
                    // With no current attachment at this point, the response is handled as an
                    // error and no viewer opens.
                    if (app.state.currentAttachment == null) {
                        handleErrorResponse(response);
                        unlockOrientation();
                        return;
                    }
                    // Recomputed so the PDF viewers pick the right data provider flag for the
                    // freshly stored content.
                    app.state.currentVersion = app.state.currentAttachment.getNewerVersionWithContent();
                    if (FileUtils.isImageExtension(app.state.currentAttachment.extension)) {
                        openImageViewer();
                    } else if (passiveMode) {
                        openReadOnlyPdfViewer();
                    } else {
                        openPdfViewer();
                    }
                } catch (Exception ex) {
                    Log.d("CDALOG","ERROR:" + ex.getMessage());
                    handleErrorResponse(response);
                }
                // Orientation is unlocked on every exit from this case.
                unlockOrientation();
                break;
            // Any other source only unlocks orientation.
            default:
                unlockOrientation();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prepare_document);

        app = (App) getApplication();
        if (app.state.currentAttachment != null) {
            TextView docTitle = (TextView) findViewById(R.id.tvDocTitle);
            docTitle.setText(app.state.currentAttachment.name);
            // A null version means no newer content exists and the viewers read the base content.
            app.state.currentVersion = app.state.currentAttachment.getNewerVersionWithContent();
        }

        // The cast device is read only when a saved page is present.
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().getSerializable("CurrentPage") != null) {
                savedPage = (IntBox) getIntent().getExtras().getSerializable("CurrentPage");
                if (getIntent().getExtras().getParcelable("CastDevice") != null) {
                    castDevice = (Parcelable) getIntent().getExtras().getParcelable("CastDevice");
                }
            }
        }

        try {
            // Initializes PSPDFKit if needed, then clears its caches; any failure is only logged
            // and the activity carries on.
            if (!PSPDFKit.isInitialized()) {
                PSPDFKit.initialize(this, "YOUR_PSPDFKIT_LICENSE_KEY");
            }
            if (PSPDFKit.isInitialized()) {
                PSPDFKit.clearCaches(this, true);
            }
        } catch (Exception pex) {
            Log.e("CDALOG", "Error cleaning cache on pspdfkit");
        }

        try {
            // If reading fails, passive mode falls back to false; the start page default is 0.
            passiveMode = getIntent().getBooleanExtra("PASSIVEACTIVITY", false);
            initialPage = getIntent().getIntExtra("CURRENTPAGE", 0);
        } catch (Exception e) {
            passiveMode = false;
        }
        try {
                attachmentId = getIntent().getStringExtra("ATTACHMENTID");
        } catch (Exception e) {
            attachmentId = null;
        }
        markLabel = getIntent().getStringExtra("MARKLABEL");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_document, menu);
        return true;
    }

    /**
     * Launching a viewer pauses and therefore finishes this activity, so it does not stay on the
     * back stack.
     */
    @Override
    public void onPause() {
        super.onPause();
        finish();
    }

    /**
     * Fetch rules: no id means open the current attachment as is. A missing or different current
     * attachment means fetch. The same id with loadNewerVersionContent returning false also means
     * fetch; otherwise the newer version is taken.
     */
    @Override
    public void onResume() {
        super.onResume();
        this.hostActivity = this;
        this.callback = this;
        boolean fetchFromServer = false;
        if (!StringUtils.isBlank(attachmentId)) {
            if (app.state.currentAttachment == null || !attachmentId.equalsIgnoreCase(app.state.currentAttachment.atid)) {
                fetchFromServer = true;
            } else {
                if (!app.state.currentAttachment.loadNewerVersionContent()) {
                    fetchFromServer = true;
                } else {
                    app.state.currentVersion = app.state.currentAttachment.getNewerVersionWithContent();
                }
            }
        }
        if (fetchFromServer) {
            AttachmentNavigator navigator = new AttachmentNavigator(this, this, mainHandler);
            // The navigator runs on a worker thread with the loading and dismissal tasks, and its
            // results come back through this activity's callbacks.
            new Thread(navigator.createAttachmentRunnable(attachmentId, false, createLoadingTask(getString(R.string.message_info_loading)), this.dismissDialogTask2, null, dismissProgressTask, null)).start();
        } else {
            if (app.state.currentVersion != null) {
                // A version that is not yet updated is requested from the server with isLoading
                // set. The return defers opening to the GetAttachmentByATID response.
                if (!app.state.currentVersion.isUpdated()) {
                    app.state.isLoading = true;
                    RequestManager.getInstance().getAttachmentByAtid(this, true, app.state.currentAttachment.canBeConvertedInPdf(), new String[]{app.state.currentVersion.toAtid, app.state.currentVersion.avid});
                    return;
                }
            }
            // Content is already local here, so the attachment opens directly.
            openAttachment();
        }

    }
}
