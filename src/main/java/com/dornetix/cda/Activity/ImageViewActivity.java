/*
 * Shows one image attachment full screen, with a right-hand drawer whose body is swapped between
 * fragments for info, properties, versions, sharing, notes and conversations. onCreate finds the
 * image bytes in three places, tried in turn: the shared app state, the local file store, or an
 * attachment ID passed in the intent. It then builds the action bar, the drawer and the reading
 * statistics shared through app.state.docStats. onResume displays the bitmap and starts a
 * repeating validity check, which onPause stops while it saves the time spent viewing. Fragments
 * and dialogs report back through onStatus as "CODE:value" strings, and server requests answer
 * through onProgress, keyed by the target method name.
 */
package com.dornetix.cda.Activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dornetix.cda.App;
import com.dornetix.cda.AppState;
import com.dornetix.cda.CustomView.CDATextView;
import com.dornetix.cda.DataSource.AttachmentDataSource;
import com.dornetix.cda.DataSource.CapabilityDataSource;
import com.dornetix.cda.DataSource.DocStatDataSource;
import com.dornetix.cda.DataSource.MeetingDataSource;
import com.dornetix.cda.DataSource.NoteDataSource;
import com.dornetix.cda.DataSource.PrincipalDataSource;
import com.dornetix.cda.Dialog.FilesystemBrowserDialog;
import com.dornetix.cda.Dialog.GenericDialog;
import com.dornetix.cda.Fragment.BaseFragment;
import com.dornetix.cda.Fragment.attachment.AttachmentConversationFragment;
import com.dornetix.cda.Fragment.attachment.AttachmentInfoFragment;
import com.dornetix.cda.Fragment.attachment.AttachmentNoteFragment;
import com.dornetix.cda.Fragment.attachment.AttachmentPropertyFragment;
import com.dornetix.cda.Fragment.attachment.AttachmentSharingFragment;
import com.dornetix.cda.Fragment.attachment.AttachmentVersionsFragment;
import com.dornetix.cda.Helpers.LocalFileManager;
import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda.Helpers.ServerVersionChecker;
import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda.Models.Attachment;
import com.dornetix.cda.Models.DocStat;
import com.dornetix.cda.Models.Meeting;
import com.dornetix.cda.Models.Note;
import com.dornetix.cda.Provider.EmailAttachmentContentProvider;
import com.dornetix.cda.Utils.ConversationNotifier;
import com.dornetix.cda.Utils.DateUtils;
import com.dornetix.cda.Utils.FileUtils;
import com.dornetix.cda.Utils.ImageUtils;
import com.dornetix.cda.Utils.RequestManager;
import com.dornetix.cda.Utils.SyncResponseParser;
import com.dornetix.cda.callback.DocumentEventListener;
import com.dornetix.cda.callback.StatusListener;
import com.dornetix.cda.callbacks.ClientMessage;
import com.dornetix.cda.callbacks.SyncCallback;
import com.dornetix.cda3.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Listens for clicks on the close button, the star in the drawer header and the conversations
 * action button, and receives request results from RequestManager through the SyncCallback
 * methods.
 */
public class ImageViewActivity extends CdaBaseActivity implements SyncCallback, DocumentEventListener, View.OnClickListener {

    private DrawerLayout drawerLayout;
    private View infoContainer;
    private AttachmentSharingFragment shareFragment;
    private AttachmentNoteFragment notesFragment;
    private AttachmentVersionsFragment versionsFragment;
    private AttachmentConversationFragment conversationsFragment;
    /**
     * Bound in bindInfoHeader; until then updateFavouriteIcon has nothing to update and does
     * nothing.
     */
    private ImageView favouriteIcon;

    private FrameLayout documentBody;
    /**
     * Created by the PRESENCE event only when none is showing; every onProgress callback dismisses
     * it and sets it back to null.
     */
    private ProgressDialog loadingDialog2;
    /**
     * Bound to the main looper, so the expired overlay posted from expiryChecker is always shown
     * on the UI thread.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Set once in onCreate; if it is still null there, the rest of the setup is skipped.
     */
    private Attachment attachment=null;
    private Bitmap bitmap=null;
    /**
     * Reset in onResume, so updatePageStats measures only the current visible stretch rather than
     * the time since construction.
     */
    private long pageStartTime = new Date().getTime();

    /**
     * Same object as app.state.docStats; the print, download and mail counters and the time spent
     * are collected here and persisted by onPause.
     */
    private DocStat docStat;
    /**
     * Written as a side effect of isWithinValidity and read by expiryChecker straight after a
     * failed check, to fill the expiry dialog.
     */
    private String validityMessage;
    /**
     * Flips the star, flags it as changed with an ISO UTC timestamp and saves it locally before
     * any network call. The flag stays set until a successful InsertAttachmentFavourites response
     * resets it, so a change made offline is sent with the next sync.
     */
    private void toggleFavourite(Attachment attachment){
        Log.i("CDALOG", String.format("Update favourite staste attachment: %s",attachment.name));
        attachment.isStar=!attachment.isStar;
        attachment.isStarChanged =true;
        attachment.starChangedDate=DateUtils.formatIsoUtc(new Date());
        updateFavouriteIcon();
        AttachmentDataSource.updateAttachmentFavouriteState(attachment);

        // Guests and offline devices skip the upload; routing through onStatus lets the
        // FAVOURITECHANGE case start syncFavouriteChanges.
        if(!app.state.isGuest && RequestManager.getInstance().isNetworkAvailable()){
            try {
                onStatus(1,String.format("FAVOURITECHANGE:%s", attachment.atid));
            } catch (Exception e) {
                Log.e("CDALOG","Caller activity does not implement IFragmentClickInteraction");
            }
        }
    }
    /**
     * Adds the seconds since pageStartTime to the total stored under page key 0, the only key this
     * single-page view uses. Example: a stored 45.0 and a start 30 s ago give 75.0. When docStat
     * is null, the exception is caught and false is returned.
     */
    private boolean updatePageStats(){

        double pageSpentSeconds = (System.currentTimeMillis() - pageStartTime) / 1000.0;
        boolean success=false;
        try{
            if (docStat.pageStatDictionary.containsKey(0)){
                double time = docStat.pageStatDictionary.get(0);
                // A non-positive elapsed time is stored as it is instead of being added, which
                // replaces the previous total.
                if (pageSpentSeconds>0){
                    pageSpentSeconds=pageSpentSeconds+time;
                }

            }
            docStat.pageStatDictionary.put(0,pageSpentSeconds);
            success=true;
        }
        catch (Exception e) {
            Log.e("CDALOG","error updating page stats dictionary");
        }
        return success;
    }
    /**
     * Guests get a warning dialog only. Otherwise the note is requested from the server, and the
     * wait dialog stays up until the request answers through the callbacks.
     */
    private void openNote(Note n){

        if (app.state.isGuest){

            GenericDialog.newInstance(0, getString(R.string.title_warning), getString(R.string.message_offline_note_not_available),null, getString(R.string.label_OK),null,null,null,null,true)
                    .show(getSupportFragmentManager(), "offlineMode");
            return;

        }else{
            RequestManager.getInstance().getPersonalNoteById(this, n.noteID);

            showLoadingDialog(getString(R.string.message_wait_a_sec));
        }
    }
    /**
     * The header and the info fragment are filled in before the listener is attached, so the
     * drawer already has content when it first opens.
     */
    private void setupDrawer() {
        infoContainer = findViewById(R.id.imageViewInfoContainer);
        bindInfoHeader(infoContainer);
        setupInfoFragment(infoContainer);

        drawerLayout = (DrawerLayout) findViewById(R.id.docDrawerLayout);
        // The info container is hidden whenever the drawer is closed and made visible as soon as a
        // drag starts, so a swipe-open shows content.
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerClosed(View drawerView) {
                infoContainer.setVisibility(View.GONE);
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                if (newState == DrawerLayout.STATE_DRAGGING) {
                    infoContainer.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }
        });
     }
    /**
     * findViewById on a view also matches that view itself, so passing documentBody directly, as
     * onOptionsItemSelected does, resolves to the same frame. The fragment is tagged
     * "attachmentInfo".
     */
    private void setupInfoFragment(View container){
        documentBody=(FrameLayout)container.findViewById(R.id.documentBody);
        AttachmentInfoFragment attachmentInfoFragment = new AttachmentInfoFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(documentBody.getId(), attachmentInfoFragment,"attachmentInfo");
        transaction.commit();
    }
    /**
     * Fills the drawer header from app.state.currentAttachment: the theme colour bar, the title,
     * the white-tinted file-type icon, the download dots and the star.
     */
    private void bindInfoHeader(View view) {

        //Color the top
        View colorView = view.findViewById(R.id.bgDocumentInfoTitleBar);
        colorView.setBackgroundColor(ThemeStorage.getPrimaryColor());

        //Set bold title
        CDATextView titleView = (CDATextView)view.findViewById(R.id.tvDocumentInfoTitle);
        titleView.setText(app.state.currentAttachment.name);

        //Set filetype image
        ImageView iconImageView = (ImageView)view.findViewById(R.id.imageViewDocumentInfoIcon);
        int attachmentIcon = app.state.currentAttachment.getIdCircleIconAttachment();
        iconImageView.setImageResource(attachmentIcon);
        iconImageView.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP));

        //Set download and update indicators
        final View downloadDot = view.findViewById(R.id.vImageDocumentInfoDot);
        final View redDownloadDot = view.findViewById(R.id.vImageDocumentInfoRedDot);
        // Not downloaded: both dots are hidden. Downloaded: the first dot shows when isUpdated()
        // is true, and the red one otherwise. For downloads not served offline, guests skip this
        // step, so the dots keep their layout defaults.
        try {
            AppState appState = this.app.state;

            if (appState.currentAttachment.localDownloadDate!=null) {
                if (appState.currentAttachment.serveOffline){
                    if (appState.currentAttachment.isUpdated()){
                        downloadDot.setVisibility(View.VISIBLE);
                        redDownloadDot.setVisibility(View.INVISIBLE);
                    }else{
                        redDownloadDot.setVisibility(View.VISIBLE);
                        downloadDot.setVisibility(View.INVISIBLE);
                    }

                }else{
                    if (!appState.isGuest){
                        if (appState.currentAttachment.isUpdated()){
                            downloadDot.setVisibility(View.VISIBLE);
                            redDownloadDot.setVisibility(View.INVISIBLE);
                        }else{
                            redDownloadDot.setVisibility(View.VISIBLE);
                            downloadDot.setVisibility(View.INVISIBLE);
                        }

                    }
                }
            }
            else{
                downloadDot.setVisibility(View.INVISIBLE);
                redDownloadDot.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            Log.e("CDALOG","Error showing attachment dot");
        }


        //Initialize the star button
        ImageView tmpView = (ImageView)view.findViewById(R.id.ivDocumentInfoFavourite);
        favouriteIcon=tmpView;
        updateFavouriteIcon();
    }
    /**
     * baseNoteId is null when the TEXTNOTE event asks for a new note. The meeting extras are empty
     * strings, and NOTE_WRITE_ONLY is always true from this screen.
     */
    private void openTextualNote(String baseNoteId, boolean canNote){

            Intent intent = new Intent(this, TextualNoteActivity.class);

            intent.putExtra("NOTE_CANNOTE", canNote);
            intent.putExtra("NOTE_ID", baseNoteId);
            intent.putExtra("NOTE_MID", "");
            intent.putExtra("NOTE_MPID", "");
            intent.putExtra("NOTE_ATID", this.app.state.currentAttachment.atid);
            intent.putExtra("NOTE_HATID", this.app.state.currentAttachment.hatid);

            intent.putExtra("NOTE_WRITE_ONLY",true);

            startActivity(intent);

    }
    /**
     * The prints counter goes up before printing and even when no bitmap is loaded. Failures from
     * the print helper are logged and shown as a generic error.
     */
    private void printDocument() {

        if (docStat!=null) docStat.prints++;
        try {
            androidx.print.PrintHelper helper = new androidx.print.PrintHelper(this);
            // Scale mode 1 is PrintHelper's fit mode: the whole image is scaled to fit the page.
            helper.setScaleMode(1);
            if (bitmap!=null)
                helper.printBitmap(attachment.name, bitmap);

        }
        catch (Exception e) {
            Log.e("CDALOG","Error printing document: "+e.getMessage());
            showGenericError(getString(R.string.error_printing_document));
        }
    }
    /**
     * Non-guests start the upload of unsynced notes on a new thread, and the notes list is
     * reloaded immediately, without waiting for that upload to finish.
     */
    private void refreshNotes(){
        if (!app.state.isGuest)
            new Thread(syncRunnable).start();
        //When offline we don't need to sync

        notesFragment.reloadNotes();
    }
    //<editor-fold desc="Attachment Save To Local Methods...">
    private void saveFileToLocal(){

            // The || short-circuits, so ensurePermission runs only when the permission is missing.
            // The downloads counter counts the opening of the save dialog, not a completed save.
            if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)|| ensurePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 5)) {
                if (docStat!=null) docStat.downloads++;
                FilesystemBrowserDialog.newInstance(0,attachment.atid,false,false).show(getSupportFragmentManager(), "saveFile");
            }
    }
    //</editor-fold>
    //<editor-fold desc="ActionBar Methods...">
    private void setupActionBar() {

        // The action bar layout is inflated against the activity background for layout params only
        // (attachToRoot false), then installed as the custom view.
        ViewGroup v = (ViewGroup)getLayoutInflater().inflate(R.layout.action_bar_image_view_activity,(ViewGroup)findViewById(R.id.activity_background),false);
        final ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setDisplayShowHomeEnabled(false);
        supportActionBar.setDisplayShowTitleEnabled(false);
        supportActionBar.setDisplayShowCustomEnabled((true));
        supportActionBar.setCustomView(v);
        supportActionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.CDA_android_bar)));
        TextView txtTitle = (TextView)v.findViewById(R.id.tvTitleImageView);
        // Reads this.attachment, so onCreate must have set it before this runs.
        txtTitle.setText(this.attachment.name);

        ImageView imageClose = (ImageView)v.findViewById(R.id.ivCloseImageView);

        Drawable drawablex = ImageUtils.getTintedDrawable(this,R.drawable.ic_dialog_close_dark,ContextCompat.getColor(this, R.color.CDABlue));
        imageClose.setImageDrawable(drawablex);

        // Handled in onClick, where the close button triggers onBackPressed.
        imageClose.setOnClickListener(this);

    }
    private void updateFavouriteIcon(){
        if (app.state.currentAttachment!=null && favouriteIcon!=null ) {
            // The click listener is (re)attached on every refresh, and the tint is reapplied
            // because setImageDrawable replaces the drawable.
            favouriteIcon.setOnClickListener(this);
            favouriteIcon.setImageDrawable(ContextCompat.getDrawable(this, (app.state.currentAttachment.isStar) ? R.mipmap.ic_favourite_full : R.mipmap.ic_favorites));
            favouriteIcon.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP));
        }
    }
    //</editor-fold>
    //<editor-fold desc="RequestManager SyncCallback Methods">
    private Runnable syncRunnable = new Runnable() {
        @Override
        public void run() {
            startSync();
        }
    };
    private void startSync(){
        //Use the below method to insert non synced notes
        RequestManager.getInstance().insertUnsyncedNotes(this);
    }
    /**
     * Sends every attachment whose star is flagged as changed, not only the current one. An OK
     * response in onProgress clears all the flags.
     */
    private void syncFavouriteChanges(){
        try{
            RequestManager.getInstance().insertAttachmentFavourites(this, AttachmentDataSource.getStarChangedAttachments());
        }
        catch (Exception ex){
            Log.e("CDALOG","Error synchronising favourites state");
        }
    }
    //</editor-fold>
    protected boolean isWithinValidity(Attachment attachment) {

        // Decides whether the attachment may still be viewed, by validityType, and leaves a
        // matching user message in validityMessage. A null attachment counts as invalid and keeps
        // the previous message.
        if (attachment == null) return false;

        final Date now = new Date();

        // A general message is set first so that every path, including the early returns, leaves
        // some text for the expiry dialog.
        validityMessage = getString(R.string.message_attachment_validity_time_general);
        switch (attachment.validityType) {

            // Fixed window, exclusive at both ends. For example, a window from 1 Jan 09:00 to 2
            // Jan 09:00 is valid at 1 Jan 12:00 but not at exactly 09:00 on either day. Missing
            // dates count as invalid.
            case 1:

                if (attachment.validFrom == null || attachment.validTo == null) return false;

                SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm", LocaleManager.locale);

                validityMessage = String.format(getString(R.string.message_attachment_validity_fixed), dateFormat.format(attachment.validFrom), dateFormat.format(attachment.validTo));

                if (now.after(attachment.validFrom) && now.before(attachment.validTo)) return true;

                return false;

            case 2:

                // When both offsets are zero, the plain meeting message is used instead of one
                // quoting hour counts.
                if (attachment.validityHourBeforeMeeting == 0 && attachment.validityHourAfterMeeting == 0) {
                    validityMessage = getString(R.string.message_attachment_validity_meeting);
                }
                else {
                    validityMessage = String.format(getString(R.string.message_attachment_validity_relative_to_meeting), getResources().getQuantityString(R.plurals.plural_hour, attachment.validityHourBeforeMeeting, attachment.validityHourBeforeMeeting), getResources().getQuantityString(R.plurals.plural_hour, attachment.validityHourAfterMeeting, attachment.validityHourAfterMeeting));
                }

                // The window is relative to the attachment's meeting; if that meeting is not
                // stored locally, the attachment counts as invalid.
                Meeting meeting = MeetingDataSource.getMeetingById(attachment.meetingId);

                if (meeting == null) return false;

                Calendar calendar = Calendar.getInstance();

                calendar.setTime(meeting.startDate);

                // The actual start time is preferred over the scheduled one when it has been
                // recorded.
                if (meeting.effectiveStartDate != null) calendar.setTime(meeting.effectiveStartDate);

                // Example: a start at 10:00 with validityHourBeforeMeeting 2 opens the window
                // after 08:00; at 08:00 exactly it is still closed.
                calendar.add(Calendar.HOUR, -attachment.validityHourBeforeMeeting);

                if (!now.after(calendar.getTime())) return false;

                // The closing check runs only once an actual end has been recorded, but it
                // measures from the scheduled endDate. Example: endDate 12:00 plus 1 hour means
                // valid only before 13:00.
                if (meeting.effectiveEndDate != null) {
                    calendar.setTime(meeting.endDate);
                    calendar.add(Calendar.HOUR, +attachment.validityHourAfterMeeting);
                    if (!now.before(calendar.getTime())) return false;
                }

                return true;

            case 3:
                validityMessage = getString(R.string.message_attachment_validity_meeting);
                meeting = MeetingDataSource.getMeetingById(attachment.meetingId);
                // Valid only while the meeting exists locally and its status equals 30.
                if (meeting == null || meeting.status != 30)
                    return false;
                return true;

            default:



                // Any other validity type puts no time limit on viewing.
                return true;

        }
    }
    public boolean isInfoDrawerOpen() {
        // Reports whether the right-hand info drawer is currently open; a drawer that has not been
        // set up yet counts as closed.
        return drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.END);
    }
    @Override
    public void onClick(View v) {
        // The close button acts like the back key, and the header star toggles the favourite.
        if (v.getId()== R.id.ivCloseImageView){
            onBackPressed();
        }
        else if (v.getId()== R.id.ivDocumentInfoFavourite){
            toggleFavourite( this.app.state.currentAttachment);
        }
        else if (v.getTag().toString().split(":")[0].equals("DISCUSSIONS")) {

            // Any other clicked view must carry a tag whose first colon-separated part is
            // DISCUSSIONS. It toggles the drawer, showing a fresh conversations fragment when it
            // opens.
            if (drawerLayout.isDrawerOpen(Gravity.END)) {
                drawerLayout.closeDrawer(Gravity.END);
                infoContainer.setVisibility(View.GONE);
            } else {
                documentBody.removeAllViews();
                conversationsFragment = new AttachmentConversationFragment();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(documentBody.getId(), conversationsFragment);
                transaction.commit();
                drawerLayout.openDrawer(Gravity.END);
                infoContainer.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * Receives "CODE:value" events. Step 1 first runs the dialog and system codes. Steps 1 and 2
     * then both go through the fragment codes, and every other step is ignored. Exceptions,
     * including those from data without a colon, are caught and logged.
     */
    @Override
    public void onStatus(int step, String data) {
        try {
            String[] dataSplit = data.split(":");
            String actionCode = dataSplit[0];
            // Data without a colon makes this index fail, so the event is dropped in the outer
            // catch.
            String actionValue = dataSplit[1];


            switch (step) {
                // The inner switch has no break after it, so step 1 falls into case 2's break and
                // then continues to the second switch, where codes unknown there are passed on to
                // the container fragment.
                case 1:
                    switch (actionCode){
                        case "FINISH":

                            finish();

                            break;
                        case "EXPIRED":
                            try {
                                // Deletes the local copy of an expired attachment before closing;
                                // a failed delete is only logged, and the activity closes anyway.
                                LocalFileManager.deleteExpiredAttachment(app.state.currentAttachment.atid);
                            } catch (Exception e) {
                                Log.e("CDALOG","fast expired deletion error:" + e.getMessage());
                            }
                            finish();
                            break;
                        case "NOTNOW":
                            break;
                        // The action code is the permission name itself and the value is the
                        // request code, for example "WRITE_EXTERNAL_STORAGE permission:5" gives
                        // request code 5.
                        case Manifest.permission.WRITE_EXTERNAL_STORAGE:

                            try {

                                int requestCode = Integer.valueOf(actionValue);
                                ActivityCompat.requestPermissions(this, new String[]{actionCode}, requestCode);

                            } catch (Exception e) {
                                Log.e("CDALOG","Error requesting permission " + actionCode + " " + e.getMessage());
                                showGenericError(getString(R.string.message_failed_permission_request));
                            }

                            break;
                        case "FAVOURITECHANGE":
                            //perform sync changes
                            syncFavouriteChanges();
                            break;
                        case "PRESENCE":

                            // Shows at most one loading dialog; the next onProgress callback
                            // dismisses it.
                            if (loadingDialog2 == null) {
                                loadingDialog2 = ProgressDialog.show(ImageViewActivity.this, "", app.getString(R.string.message_info_loading), true);
                            }

                            break;
                    }
                case 2:
                    break;
                default:
                    return;
            }

            switch (actionCode){
                //region Fragment interactions
                case "TEXTNOTE":
                // A new textual note is opened only when the user may note on the attachment's
                // cpid.
                if (CapabilityDataSource.canUserPerformAction( "CanNoteMeetingPoint", this.app.state.currentAttachment.cpid)){
                    openTextualNote(null,true);
                }
                break;
                case "OPENTEXTNOTE":
                    boolean readWriteTextualNote=CapabilityDataSource.canUserPerformAction( "CanNoteMeetingPoint", this.app.state.currentAttachment.cpid);
                    Note n = NoteDataSource.getNoteById(actionValue);
                    if (n != null) {
                        // Notes with images are fetched from the server first when they need an
                        // update or have no local copy; otherwise they open directly, writable if
                        // the capability allows.
                        if (n.hasImages && (n.updateNeeded() || !LocalFileManager.noteExists(actionValue))) {
                            openNote(n);
                        } else {
                            openTextualNote(actionValue,readWriteTextualNote);
                        }
                    }
                    break;
                case "SETVISIBILITY":
                    // Flips the note's visibility and marks it unsynced. It then falls into SHOW
                    // with the note ID as its value, which matches no fragment name, so the info
                    // fragment is shown.
                    n = NoteDataSource.getNoteById(actionValue);
                    if (n != null) {
                        n.isPublic = !n.isPublic;
                        n.isSync = false;
                        NoteDataSource.updateNote(n);
                        refreshNotes();
                    }
                    // no break: continues with SHOW
                case "SHOW":

                    // Each choice builds a new fragment and keeps a reference where later events
                    // need one: shareFragment for MASTERCODEOK and notesFragment for refreshNotes.
                    documentBody.removeAllViews();

                    BaseFragment fragment;

                    if (actionValue.equals("PROPERTY")) {
                        fragment = new AttachmentPropertyFragment();
                    } else if (actionValue.equals("VERSIONS")) {
                        versionsFragment = new AttachmentVersionsFragment();
                        fragment = versionsFragment;
                    } else if (actionValue.equals("SHARE")) {
                        shareFragment = new AttachmentSharingFragment();
                        fragment = shareFragment;
                    } else if (actionValue.equals("NOTES")) {
                        notesFragment = new AttachmentNoteFragment();
                        fragment = notesFragment;
                    } else if(actionValue.equals("CONVERSATIONS")) {

                          // Conversations commit their own transaction and return, skipping the
                          // shared transaction below.
                          conversationsFragment = new AttachmentConversationFragment();
                          FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                          transaction.setCustomAnimations(R.animator.slide_in_left_dialog,0,0,R.animator.slide_out_left_dialog);
                          transaction.replace(documentBody.getId(), conversationsFragment);
                          transaction.commit();
                          return;
                      } else {
                        fragment = new AttachmentInfoFragment();
                    }

                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.animator.slide_in_left_dialog,0,0,R.animator.slide_out_left_dialog);
                    transaction.replace(documentBody.getId(), fragment);
                    transaction.commit();
                    break;
                case "DELETENOTE":
                    // Deletion is soft: status 0 plus the unsynced flag lets the next note sync
                    // send the removal.
                    Note note = NoteDataSource.getNoteById(actionValue);
                    if (note != null) {

                        note.status = 0;
                        note.isSync = false;
                        NoteDataSource.updateNote(note);
                        refreshNotes();
                    }
                    break;
                case "MASTERCODEOK":
                    if (shareFragment != null) shareFragment.verifyMasterCode();
                    break;
                default:
                    // Unrecognised codes go to the fragment in the container, which must implement
                    // StatusListener; a failed cast is caught and logged.
                    Fragment containerFragment = getSupportFragmentManager().findFragmentById(com.pspdfkit.R.id.container);
                    if (containerFragment != null) {
                        try {
                            ((StatusListener)containerFragment).onStatus(step,data);
                        } catch (Exception e) {
                            Log.e("CDALOG","Error on calling fragment for interaction" +e.getMessage());
                        }
                    } else {
                        Log.e("CDALOG","Error fragment is null");
                    }
                    break;

            }
            //endregion
        } catch (Exception e) {
            Log.e("CDALOG","Error in fragment interactions to LoginActivity " + e.getMessage());
        }
    }
    @Override
    public void onTaskStart() {
        // Called when a request starts; the orientation handling here is undone by
        // unlockOrientation when presence or favourite responses arrive.
        updateOrientation();
    }
    @Override
    public void onProgress(String response, String tagetMethod) {
        // Any response closes the loading dialog first, whatever method it belongs to.
        if (loadingDialog2 != null) {
            loadingDialog2.dismiss();
            loadingDialog2 = null;
        }
        switch(tagetMethod){
            case "StoreConversations":
                Log.d("CDALOG", String.format("%s: %s", tagetMethod, response));
                if(conversationsFragment!=null){
                    // A new conversations response refreshes the open conversations fragment's
                    // tabs, if one exists.
                    conversationsFragment.refreshTabs();
                }
                break;
            case "StorePersonalNotes":
                Log.d("CDALOG", String.format("%s: %s", tagetMethod, response));
                break;
            case "InsertPresence":
                Log.d("CDALOG", "INSERT_PRESENCE response:" + response);
                try {
                    // A response that is not OK is passed to handleErrorResponse; parsing errors
                    // are only logged.
                    if (!SyncResponseParser.isResponseOk(response)) {
                        handleErrorResponse(response);
                    }
                } catch (Exception e) {
                    Log.d("CDALOG", "ERROR:" + e.getMessage());
                }
                unlockOrientation();
                break;
            case "InsertAttachmentFavourites":
                Log.d("CDALOG", "INSERT_ATTACHMENT_FAVOURITES response:" + response);
                try {
                    if (SyncResponseParser.isResponseOk(response)) {
                        // The changed flags are cleared only after the server accepts the
                        // favourites; on failure they stay set and are sent again next time.
                        AttachmentDataSource.resetStarChangedAttachments();
                    }
                    else {
                        Log.e("CDALOG", "Error synchronizing favourites attachments changes");
                    }
                } catch (Exception e) {
                    Log.d("CDALOG", "ERROR: " + e.getMessage());
                }
                unlockOrientation();
                break;
        }
    }
    @Override
    public void onFinish() {

    }
    @Override
    public void onError(Exception e) {
        // String.valueOf keeps logging from failing when the exception has no message.
        Log.e("CDALOG", String.valueOf(e.getMessage()));
        e.printStackTrace();
    }
    //<editor-fold desc="Activity Lifecycle Methods...">
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view);

        // app is reassigned from the Application before any app.state access below.
        app = (App)getApplication();

        String attachmentId = this.getIntent().getStringExtra("ATTACHMENTID");

        // A new instance always starts with a null bitmap, so the lookup below always runs: bytes
        // already in memory, then the local file of the current attachment, then the intent's
        // ATTACHMENTID.
        if (bitmap==null ){
            Attachment attTemp=null;
            byte[] bytes;

            if (this.app.state.currentAttachment!= null
                    && this.app.state.currentAttachment.dataContent!= null
                    && this.app.state.currentAttachment.dataContent.length>0 ){
                // In-memory bytes win over the file store, so an attachment already loaded into
                // app state is not read from disk again.
                attTemp=this.app.state.currentAttachment;
                bytes = app.state.currentAttachment.dataContent;
                bitmap = ImageUtils.decodeByteArrayToBitmap(bytes);
            }
            else if (this.app.state.currentAttachment!=null && this.app.state.currentAttachment.atid!=null && !this.app.state.currentAttachment.atid.isEmpty())
            {
                attTemp=this.app.state.currentAttachment;
                bytes = LocalFileManager.readAttachmentFile(this.app.state.currentAttachment.atid);
                bitmap = ImageUtils.decodeByteArrayToBitmap(bytes);
            }
            else if (attachmentId!= null && !attachmentId.isEmpty()){
                // In this branch the attachment comes from the local database by ID rather than
                // from app.state.currentAttachment.
                attTemp=AttachmentDataSource.getAttachmentById(attachmentId,false);
                bytes =LocalFileManager.readAttachmentFile(attachmentId);
                bitmap = ImageUtils.decodeByteArrayToBitmap(bytes);
            }
            else{
                // The dialog's "FINISH:FINISH" value comes back through onStatus and closes the
                // activity when the user confirms.
                GenericDialog.newInstance(1, getString(R.string.title_generic_error), getString(R.string.attachment_not_found),null, getString(R.string.label_OK),null,null,"FINISH:FINISH",null,false)
                        .show(getSupportFragmentManager(), "finish");
                Log.e("CDALOG","Error: attachment not found");

            }

            // This stays null when no source was found, and the rest of the setup below is then
            // skipped.
            attachment= attTemp;
            if (attachment == null) return;
        }
        // The action bar reads this.attachment, and the drawer header reads
        // app.state.currentAttachment, so both must be in place first.
        setupActionBar();
        setupDrawer();

        //check dodstat
        if (app.state.docStats==null){
            // The first viewer in the app state creates the shared statistics object.
            app.state.docStats= new DocStat();
            docStat=app.state.docStats;
        }
        else{
            docStat=app.state.docStats;

            // Statistics left over from a different attachment are closed out and persisted before
            // a new object replaces them, so their time is not counted against this image.
            if (docStat.atid != null && !docStat.atid.equalsIgnoreCase(app.state.currentAttachment.atid)){
                updatePageStats();
                docStat.preparePageStatus();
                DocStatDataSource.insertOrUpdateDocStat(docStat);
                //create a new one
                app.state.docStats= new DocStat();
                docStat=app.state.docStats;
            }
        }

        // The statistics are always stamped with the current attachment and principal, whether new
        // or reused.
        docStat.atid=app.state.currentAttachment.atid;
        docStat.pid=app.state.principal.pid;

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // While a sync is pending and hidden items are not shown, the menu is empty; otherwise
        // each optional item is made visible only when its capability check passes. Errors are
        // logged and true is still returned, so a menu is always shown.
        try {
            if (app.state.syncPending && !app.state.showHidden) {
                getMenuInflater().inflate(R.menu.menu_empty, menu);
            } else {
                getMenuInflater().inflate(R.menu.menu_image_view, menu);

                // Printing is offered only for image extensions, since printDocument can print
                // only the decoded bitmap.
                if (FileUtils.isImageExtension(app.state.currentAttachment.extension) && CapabilityDataSource.canUserPerformActionOnAttachment(this.attachment.atid, "CanPrint")) {
                    MenuItem item = menu.findItem(R.id.action_document_print);
                    if (item != null) {
                        item.setVisible(true);
                    }
                }
                if (CapabilityDataSource.canUserPerformActionOnAttachment(this.attachment.atid, "CanSaveOnLocal")) {

                    MenuItem item = menu.findItem(R.id.action_document_save_local);
                    if (item != null) {
                        item.setVisible(true);
                    }
                }
                MenuItem item = menu.findItem(R.id.action_document_dialog);
                if (item != null) {
                    // The info icon turns red when the attachment has versions.
                    if (attachment.attachmentVersions != null && attachment.attachmentVersions.size() > 0) {
                        item.setIcon(ContextCompat.getDrawable(this, R.mipmap.ic_document_dialog_red));
                    } else {
                        item.setIcon(ContextCompat.getDrawable(this, R.mipmap.ic_document_dialog));
                    }
                }
                if (CapabilityDataSource.canUserPerformActionOnAttachment(this.attachment.atid, "CanSendViaEmail")) {
                    item = menu.findItem(R.id.action_document_mail);
                    if (item != null) {
                        item.setVisible(true);
                    }
                }
                // Conversations need a recent enough server and an active recording; the action
                // view gets a badge and routes clicks back to onClick.
                if (ServerVersionChecker.isVersionSupported("3.0.0") && this.app.state.isRecording){
                    item = menu.findItem(R.id.action_document_conversations);
                    item.setVisible(true);
                    View conversationView = item.getActionView();

                    if(conversationView != null) {
                        ConversationNotifier.getInstance().registerBadge(this.app.state.currentAttachment, conversationView);
                        ImageButton actionButton = (ImageButton) conversationView.findViewById(R.id.ib_conversations);
                        actionButton.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.ic_conversations_blue));
                        actionButton.setOnClickListener(this);
                    }
                }
            }
        }
        catch (Exception ex) {
            Log.e("CDALOG","Error preparing image toolbar:" + ex.getMessage());
        }
        return true;
    }
    @Override
    public void onDestroy() {
        // Clears the shared statistics, which onPause has already persisted, so the next viewer
        // starts afresh.
        if(app != null && app.state != null) {

            app.state.docStats=null;

            // With a pending sync and hidden items shown, the meeting participants are told that
            // screen sharing stops.
            if (app.state.syncPending && app.state.showHidden) {
                List<String> participantUserNames = PrincipalDataSource.getMeetingsParticipantsUserName(attachment.meetingId);

                ClientMessage.sendStopScreenSharing(app, participantUserNames);

            }
        }

        super.onDestroy();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the info item counts as handled here; all others fall back to the superclass
        // result.
        boolean success = true;
        switch (item.getItemId()) {
            case R.id.action_document_dialog:

                success = true;

                // The info fragment is rebuilt on every tap, replacing whichever fragment was last
                // shown in the drawer.
                documentBody.removeAllViews();
                setupInfoFragment(documentBody);

                if (drawerLayout.isDrawerOpen(Gravity.END)) {
                    drawerLayout.closeDrawer(Gravity.END);
                    infoContainer.setVisibility(View.GONE);
                } else {
                    drawerLayout.openDrawer(Gravity.END);
                    infoContainer.setVisibility(View.VISIBLE);
                }

                break;
            case R.id.action_document_print:
                success = false;

                printDocument();

                break;
            case R.id.action_document_save_local:
                success = false;

                saveFileToLocal();

                break;

            case R.id.action_document_mail:

                success = false;

                String attachmentName = this.attachment.name + '.' + this.attachment.extension;
                String uuid = this.attachment.atid;

                if (docStat!=null) docStat.mails++;

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("vnd.android.cursor.dir/email");
                String contentUri = "content://" + EmailAttachmentContentProvider.AUTHORITY + "/" + uuid + "/" + attachmentName;
                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(contentUri));

                this.startActivity(Intent.createChooser(intent, getString(R.string.label_send_mail)));

                break;
            default:
                success = false;
                break;
        }
        if (!success) {
            success = super.onOptionsItemSelected(item);
        }
        return success;
    }

    @Override
    public void onPause() {
        // Stopping the expiry checks first keeps them from running while the activity is not
        // visible; onResume restarts them.
        handler3.removeCallbacksAndMessages(null);
        if (docStat != null) {
            // Time viewed is added and persisted on every pause, not only when the activity is
            // destroyed.
            updatePageStats();
            docStat.preparePageStatus();
            DocStatDataSource.insertOrUpdateDocStat(docStat);
        }

        super.onPause();
    }

    /**
     * Created during construction, so it runs on that thread's looper; onPause clears every
     * callback queued on it.
     */
    Handler handler3 = new Handler();
    /**
     * Checks validity every 10 s while visible. On the first failure it shows the expiry dialog,
     * whose "EXPIRED" value deletes the local file and closes the activity, reveals the expired
     * overlay and stops rescheduling.
     */
    Runnable expiryChecker = new Runnable() {

        private void showExpiredView() {
            View expireView = findViewById(R.id.rlExpired);
            if (expireView != null) expireView.setVisibility(View.VISIBLE);
        }

        @Override
        public void run() {

            if(!isWithinValidity(attachment)) {

                GenericDialog.newInstance(1, getString(R.string.title_attachment_validity_expired), validityMessage,null, getString(R.string.label_OK),null,null,"EXPIRED:EXPIRED",null,false)
                        .show(getSupportFragmentManager(), "expired");

                // The overlay is shown a moment after the dialog has been requested.
                uiHandler.postDelayed(() -> showExpiredView(), 10);

                return;
            }

            handler3.postDelayed(expiryChecker, 10000);
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // Without a bitmap, the error dialog's FINISH value closes the activity.
        if (bitmap!=null ){
            ImageView imageView = findViewById(R.id.imagePreview);
            imageView.setImageBitmap(bitmap);
         }
        else
        {
            GenericDialog.newInstance(1, getString(R.string.title_generic_error), getString(R.string.image_not_loaded),null, getString(R.string.label_OK),null,null,"FINISH:FINISH",null,false)
                    .show(getSupportFragmentManager(), "finish");
            Log.e("CDALOG","Error: bitmap not loaded");

        }

        // The first validity check runs almost immediately on each resume, then repeats every 10
        // s.
        handler3.postDelayed(expiryChecker, 10);
        // Restarting the clock here means time spent paused is never counted.
        pageStartTime = System.currentTimeMillis();
    }

    //</editor-fold>

}
