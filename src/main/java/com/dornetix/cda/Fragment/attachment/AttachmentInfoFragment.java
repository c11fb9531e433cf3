/*
 * Shows details of app.state.currentAttachment: its description, the created, modified and
 * last-opened dates, and counts of versions, notes and conversations, with rows whose taps are
 * passed to the activity. onCreate caches the App singleton. onCreateView inflates the layout into
 * the view field and binds everything. The public reload methods later rewrite a single count from
 * the current attachment and use the same field, so they need onCreateView to have run. The note
 * and conversation counts need server support for version 3.0.0; otherwise their rows are hidden.
 */
package com.dornetix.cda.Fragment.attachment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dornetix.cda.App;
import com.dornetix.cda.CustomView.CDATextView;
import com.dornetix.cda.DataSource.CapabilityDataSource;
import com.dornetix.cda.DataSource.ConversationDataSource;
import com.dornetix.cda.DataSource.NoteDataSource;
import com.dornetix.cda.Fragment.BaseFragment;
import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda.Helpers.ServerVersionChecker;
import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda.Models.Attachment;
import com.dornetix.cda.Models.AttachmentVersion;
import com.dornetix.cda.Models.Conversation;
import com.dornetix.cda.Models.Note;
import com.dornetix.cda.Utils.StringUtils;
import com.dornetix.cda.callback.StatusListener;
import com.dornetix.cda3.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class AttachmentInfoFragment extends BaseFragment  implements  View.OnClickListener{
    /**
     * Set in onCreate; the reload methods read the current attachment through it.
     */
    private App app4;
    /**
     * Holds the inflated layout so the update and reload methods can find child views after
     * onCreateView; it is null before that.
     */
    private View view;


    /**
     * Counts every conversation with source "Attachment" and this attachment's atid; for example,
     * three found shows "3", and a null list shows "0". On servers below 3.0.0 the conversations
     * row is hidden instead.
     */
    private void updateConversationCount(Attachment attachment){
        if(null != attachment){
            if(ServerVersionChecker.isVersionSupported("3.0.0")) {
                List<Conversation> conversations = ConversationDataSource.getAllConversations("Attachment", attachment.atid);
                TextView tv = view.findViewById(R.id.tvDocumentConversationNum);
                tv.setText(String.valueOf(conversations != null ? conversations.size() : 0));
            } else {
                LinearLayout liner = view.findViewById(R.id.documentInfoConversations);
                liner.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills the description and the three date fields; each date goes through the same formatter.
     */
    private void bindDates(Attachment attachment, SimpleDateFormat simpleDateFormat) {

        TextView tvDescription = view.findViewById(R.id.tvAttachmentDescription);
        TextView tvAttachmentCreatedOn = view.findViewById(R.id.tvAttachmentCreatedOn);
        TextView tvAttachmentModifiedOn = view.findViewById(R.id.tvAttachmentModifiedOn);
        TextView tvAttachmentLastSeenOn = view.findViewById(R.id.tvAttachmentLastSeenOn);

        // When descr fails StringUtils.isValid, the localized no-description placeholder is shown.
        if ( StringUtils.isValid(attachment.descr)) {

            tvDescription.setText(attachment.descr);
        } else {
            tvDescription.setText(getString(R.string.label_no_description));
        }

        Date creationDate = attachment.creationDate;
        if (null != creationDate) {
            // Starts empty so that a formatting exception leaves a blank date, still combined with
            // the name when the author may be shown.
            String createdOn = "";
            try {
                createdOn = simpleDateFormat.format(creationDate);
            } catch (Exception ex) {
                //do nothing
            }

            // With the CanViewAuthor capability for the attachment's company, the date and
            // creatorName go into the format string, and a null name becomes an empty string.
            if(CapabilityDataSource.canUserPerformAction("CanViewAuthor",attachment.cpid)){
                tvAttachmentCreatedOn.setText(String.format(getString(R.string.format_document_date_user_info), createdOn,  attachment.creatorName == null ? "" : attachment.creatorName));
            } else {
                tvAttachmentCreatedOn.setText(createdOn);
            }
        } else {
            // A null date clears the field instead of leaving the layout's text.
            tvAttachmentCreatedOn.setText("");
        }

        Date modifiedDate = attachment.modifiedDate;
        if (null != modifiedDate) {
            String modifiedOn = "";
            try {
                modifiedOn = simpleDateFormat.format(modifiedDate);
            } catch (Exception ex) {
                //do nothing
            }

            if(CapabilityDataSource.canUserPerformAction("CanViewAuthor",attachment.cpid)) {
                // The modified line also uses creatorName as its name.
                tvAttachmentModifiedOn.setText(String.format(getString(R.string.format_document_date_user_info), modifiedOn, attachment.creatorName == null ? "" : attachment.creatorName));
            } else {
                tvAttachmentModifiedOn.setText(modifiedOn);
            }
        } else {
            tvAttachmentModifiedOn.setText("");
        }

        // The last-opened date never shows an author.
        Date lastOpenDate = attachment.lastOpenDate;
        if (null != lastOpenDate) {
            String lastSeenOn = "";
            try {
                lastSeenOn = simpleDateFormat.format(lastOpenDate);
            } catch (Exception ex) {
                //do nothing
            }

            tvAttachmentLastSeenOn.setText(lastSeenOn);
        } else {
            tvAttachmentLastSeenOn.setText("");
        }
    }

    /**
     * Counts the attachment's notes from NoteDataSource, with a null list shown as "0"; on servers
     * below 3.0.0 the notes row is hidden.
     */
    private void updateNotesCount(Attachment attachment){
        if(null != attachment){
            if(ServerVersionChecker.isVersionSupported("3.0.0")) {

                List<Note> notes = NoteDataSource.getNotesOfAttachment(attachment.atid,false);
                TextView tv = view.findViewById(R.id.tvDocumentNotesNum);
                tv.setText(String.valueOf(notes != null ? notes.size() : 0));
            } else {
                LinearLayout liner = view.findViewById(R.id.documentInfoNotes);
                liner.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Counts the versions held on the attachment itself, with no server version check; a null list
     * shows "0".
     */
    private void updateVersionsCount(Attachment attachment){
        if(null != attachment){
            TextView tv = view.findViewById(R.id.tvDocumentVersionsNum);
            List<AttachmentVersion> attachmentVersions = attachment.attachmentVersions;
            tv.setText(String.valueOf(attachmentVersions != null ? attachmentVersions.size() :  0));
        }
    }

/**
 * Each reload method reads the current attachment again; when it is null, the update method does
 * nothing.
 */
public void reloadConversationCount(){
    updateConversationCount(app4.state.currentAttachment);
}

public  void reloadNotesCount(){
    updateNotesCount(app4.state.currentAttachment);
}

public void reloadVersionsCount(){
    updateVersionsCount(app4.state.currentAttachment);
}
    /**
     * Ignores every status command sent to this fragment.
     */
    @Override
    public void onStatus(int command, String data) {

    }


    @Override
    public void onClick(View view) {
        try {
            // The tag becomes the command data; a row without a tag throws here and the outer
            // catch logs it.
            String returnCommand = view.getTag().toString();

            try {
                ((StatusListener) getActivity()).onStatus(2, returnCommand);
            } catch (Exception e) {
                Log.e("CDALOG", "Error passing command from AttachmentNoteFragment" + e.getMessage());
            }
        } catch (Exception e2) {
            Log.d("CDALOG", "ERROR:" + e2.getMessage());
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app4 = App.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated even without a current attachment, in which case it is returned unbound.
        view = inflater.inflate(R.layout.adapter_document_info, container, false);

        if (null != app4 && app4.state.currentAttachment != null) {
            Attachment attachment = app4.state.currentAttachment;
            // The pattern gives a two-digit day, an abbreviated month name in
            // LocaleManager.locale, a four-digit year and 24-hour time.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm", LocaleManager.locale);

            bindDates(attachment, simpleDateFormat);
            updateVersionsCount(attachment);
            updateNotesCount(attachment);
            updateConversationCount(attachment);

            CDATextView topicLabel = view.findViewById(R.id.tvAttachmentOptions);
            topicLabel.setBackgroundColor(ThemeStorage.getAccentColor());

            // onClick sends each row's tag as the command, so a row needs a tag for a tap to reach
            // the activity.
            LinearLayout llDocumentInfoProperty = view.findViewById(R.id.documentInfoProperty);
            llDocumentInfoProperty.setOnClickListener(this);

            LinearLayout llGoToVersion = view.findViewById(R.id.documentInfoVersions);
            llGoToVersion.setOnClickListener(this);

            LinearLayout llGoToShare = view.findViewById(R.id.documentInfoShare);
            llGoToShare.setOnClickListener(this);

            LinearLayout llGoToNote = view.findViewById(R.id.documentInfoNotes);
            llGoToNote.setOnClickListener(this);


            // This runs after updateConversationCount, so while recording the conversations row
            // ends up visible even when the version check hid it.
            if(app4.state.isRecording){
                LinearLayout llGoToConversations = view.findViewById(R.id.documentInfoConversations);
                llGoToConversations.setVisibility(View.VISIBLE);
                llGoToConversations.setOnClickListener(this);
            }



        }

        return view;
    }

}
