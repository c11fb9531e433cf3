/*
 * Collects a name, description and visibility for the file held in the app state's importFile,
 * then uploads it to a company folder or a meeting. A factory stores the arguments and a static
 * listener. onCreate reads them and, for non-guest users, asks RequestManager for the principals
 * who can see the folder or meeting; onProgress turns the reply into a user list. The upload
 * button sends the file bytes to the backend. When the "UploadAttachment" reply passes
 * handleResponse, saveAttachment runs on a new thread: it writes the file locally, records an
 * Attachment in the database, calls the listener and dismisses on the UI thread.
 */
package com.dornetix.cda.Dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dornetix.cda.Activity.CdaBaseActivity;
import com.dornetix.cda.App;
import com.dornetix.cda.AppState;
import com.dornetix.cda.CustomView.CDAEditText;
import com.dornetix.cda.CustomView.CDATextView;
import com.dornetix.cda.DataSource.AttachmentDataSource;
import com.dornetix.cda.DataSource.AttachmentFolderDataSource;
import com.dornetix.cda.DataSource.MeetingDataSource;
import com.dornetix.cda.DataSource.MeetingPointDataSource;
import com.dornetix.cda.Helpers.LocalFileManager;
import com.dornetix.cda.Models.Attachment;
import com.dornetix.cda.Models.AttachmentFolder;
import com.dornetix.cda.Models.Capability;
import com.dornetix.cda.Models.Meeting;
import com.dornetix.cda.Models.MeetingPoint;
import com.dornetix.cda.Models.Principal;
import com.dornetix.cda.Utils.Constants;
import com.dornetix.cda.Utils.FileUtils;
import com.dornetix.cda.Utils.RequestManager;
import com.dornetix.cda.Utils.RotationAnimator;
import com.dornetix.cda.Utils.StringUtils;
import com.dornetix.cda.adapters.UsersVisibilityAdapter;
import com.dornetix.cda.callbacks.SyncCallback;
import com.dornetix.cda3.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadAttachmentDialog extends PriorityDialogFragment implements SyncCallback, View.OnClickListener {

    public enum UploadTarget{
        MeetingUpload,DocRootUpload
    }
    public interface UploadListener{
        void onUploadFinished();
    }
    /**
     * Holds the last instance built by either factory; show hands it to showDefault.
     */
    private static UploadAttachmentDialog dialogInstance;
    private View uploadButton;
    private CDAEditText fileNameField,descriptionField;
    private CDATextView explanationLabel;
    private RadioGroup visibilityGroup;
    private RecyclerView visibilityUsersList;
    private AppState session;
    private String companyId,meetingId,meetingPointId,folderId,attachmentId,fileName,description;
    private boolean hasError;
    private int sourceType,status;
    /**
     * Static, so the listener from the latest factory call serves whichever instance finishes an
     * upload.
     */
    private static UploadListener uploadListener;
    private View loadingContainer;
    private View bodyContainer;

    /**
     * Folder uploads carry no meeting ids, so meetingId and meetingPointId stay null and
     * saveAttachment takes the plain insert path.
     */
    public static UploadAttachmentDialog newFolderUpload(UploadListener listener, UploadTarget target, String cpid, String folderId, int sourceType){
        dialogInstance = new UploadAttachmentDialog();
        Bundle b = new Bundle();
        uploadListener = listener;
        b.putSerializable("TARGET",target);
        b.putString("COMPANYID",cpid);
        b.putString("FOLDERID",folderId);
        b.putInt("SOURCETYPE",sourceType);
        dialogInstance.setArguments(b);
        return dialogInstance;
    }

    public static UploadAttachmentDialog newMeetingUpload(UploadListener listener, UploadTarget target, String cpid,String meetingId,String meetingPointId,String folderId, int sourceType){
        dialogInstance = new UploadAttachmentDialog();
        Bundle b = new Bundle();
        uploadListener = listener;
        b.putSerializable("TARGET",target);
        b.putString("COMPANYID",cpid);
        b.putString("MEETINGID",meetingId);
        b.putString("MEETINGPOINTID",meetingPointId);
        b.putString("FOLDERID",folderId);
        b.putInt("SOURCETYPE",sourceType);
        dialogInstance.setArguments(b);
        return dialogInstance;
    }

    private void saveAttachment(){
        // attachmentId is only set in onClick; an empty id stops the save before anything is
        // written.
        if(attachmentId.isEmpty())
            return;

        //saving the file in the app local path
        LocalFileManager.writeAttachment(attachmentId, FileUtils.readUriBytes(getActivity(),session.importFile.getUriPathFile()), session.importFile.getExtension());

        // Meeting uploads without a folder use the meeting point id, or else the meeting id, as
        // folder id. Example: folderId null, meetingPointId "P", meetingId "M" gives folderId "P".
        if(!StringUtils.isValid(folderId)){
            //it's a meeting directly on the MEETING area
            folderId = StringUtils.isValid(meetingPointId) ? meetingPointId : meetingId;

        }
        //building the attachment
        Attachment attachment=buildAttachment();

        //inserting into the db
        if(meetingId ==null && meetingPointId ==null) {
            if(AttachmentDataSource.insertAttachment(attachment))
                Log.d("CDALOG",String.format("Inserimento documento %s avvenuto correttamente",fileNameField.getText().toString()));
            else
                Log.d("CDALOG",String.format("Errore inserimento documento %s",fileNameField.getText().toString()));
        } else {
            // Meeting uploads are recorded through session.currentMeeting, which must be set by
            // the caller.
            Meeting m = session.currentMeeting;
            // sourceType picks where the record goes: 4 adds it to the current meeting (loading
            // its attachments first if the list is null) and saves the whole meeting; 5 adds it to
            // the matching meeting point; 1 inserts it alone. Any other value, including the
            // default -1, stores no record, though the file is already written and the listener
            // still runs.
            switch (sourceType) {
                case 4:
                    if (m.Attachments == null)
                        m.Attachments = AttachmentDataSource.getAttachmentsOfMeeting(m.mid, "");

                    m.Attachments.add(attachment);
                    if(MeetingDataSource.insertOrUpdateMeeting(m))
                        Log.d("CDALOG",String.format("Inserimento documento %s nel meeting avvenuto correttamente",fileNameField.getText().toString()));
                    else
                        Log.d("CDALOG",String.format("Errore inserimento documento %s nel meeting",fileNameField.getText().toString()));
                    break;
                case 5:
                    // Null when meetingPointId is null or no point of the current meeting matches
                    // it; that case is only logged.
                    MeetingPoint mp = findMeetingPoint(m);
                    if(mp !=null) {
                        mp.Attachments.add(attachment);
                        if(MeetingPointDataSource.insertOrUpdateMeetingPoint(mp))
                            Log.d("CDALOG",String.format("Inserimento documento %s nel meeting point avvenuto correttamente",fileNameField.getText().toString()));
                        else
                            Log.d("CDALOG",String.format("Errore inserimento documento %s nel meeting point",fileNameField.getText().toString()));
                    } else {
                        Log.d("CDALOG",String.format("Errore inserimento documento %s nel meeting point",fileNameField.getText().toString()));
                    }
                    break;
                case 1:
                    if(AttachmentDataSource.insertAttachment(attachment))
                        Log.d("CDALOG",String.format("Inserimento documento %s avvenuto correttamente",fileNameField.getText().toString()));
                    else
                        Log.d("CDALOG",String.format("Errore inserimento documento %s",fileNameField.getText().toString()));
                    break;
            }
        }

        //clearing the resources
        session.importFile.clearAll();

        // The listener runs whether or not the database write worked, since failures here are only
        // logged.
        uploadListener.onUploadFinished();

        //it must run on UI thread cause we are on background
        getActivity().runOnUiThread(this::dismiss);
    }

    private void showLoadingState(){
        bodyContainer.setVisibility(View.GONE);
        loadingContainer.setVisibility(View.VISIBLE);
        // The user cannot cancel while the request runs; the dialog only closes from code.
        setCancelable(false);
    }

    private void setKeyboardVisible(boolean visible){
        EditText field = null;
        // Only a field that has focus is acted on; if neither has focus, the method does nothing.
        if(fileNameField.hasFocus())
            field = fileNameField;
        else if(descriptionField.hasFocus())
            field = descriptionField;

        if(field==null)
            return;
        if(getActivity()==null)
            return;

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(visible) {
            field.requestFocus();
            imm.showSoftInput(field, 0);
        } else{
            imm.hideSoftInputFromWindow(field.getWindowToken(),0);
            field.clearFocus();
        }
    }

    private void uploadInBackground(){
        //saving the attachment in a background thread
        new Thread(this::saveAttachment).start();
    }

    private Attachment buildAttachment(){
        Attachment a = new Attachment();
        a.atid = attachmentId;
        a.cpid = companyId;
        a.meetingId = meetingId;
        a.meetingPointId = meetingPointId;
        a.folderId = folderId;
        a.descr = description;
        // Copies the session's guest flag.
        a.isSynch = session.isGuest;
        a.status = status;
        a.extension = session.importFile.getExtension();
        a.name = fileName;
        // All three dates refer to one Date object.
        a.creationDate = a.localDownloadDate = a.modifiedDate = new Date();
        a.creatorID = session.principal.pid;
        a.creatorName = session.principal.userName;
        // The length is narrowed to int, so a size above Integer.MAX_VALUE does not keep its
        // value.
        a.fileSize = (int) getFileSize();
        //building the capabilities
        a.capabilities = buildCapabilities();
        return a;
    }

    private List<Capability> buildCapabilities(){
        // Builds one Capability per entry in names, each holding only the company id, the
        // attachment id and that name.
        List<Capability> capabilities = new ArrayList<>();
        for(int i = 0; i< Constants.CapabilityNames.names.length; i++){
            Capability c = new Capability();
            c.cpid = companyId;
            c.atid = attachmentId;
            c.name = Constants.CapabilityNames.names[i];

            capabilities.add(c);
        }
        return capabilities;
    }

    private long getFileSize(){
        File f = new File(FileUtils.getFilePath(getActivity(),session.importFile.getUriPathFile()));
        // File.length gives 0 when the resolved path does not exist.
        return f.length();
    }

    private List<Principal> parsePrincipals(JSONArray jsonArray){
        List<Principal> entities = new ArrayList<>();
        // Each principal is added in finally even when parsing fails, so the list always has one
        // entry per array element; a failed entry keeps only the fields set before the error.
        for(int i=0;i<jsonArray.length();i++){
            Principal p = new Principal();
            try {
                JSONObject o = (JSONObject) jsonArray.get(i);
                p.pid = o.getString("PID");
                p.firstName = o.getString("FirstName");
                p.lastName = o.getString("LastName");

                if (o.has("PPID")) {
                    // A PPID also needs a PrincipalPicture object with B64Image; if either is
                    // missing, the JSONException leaves the picture unset but the principal is
                    // kept.
                    if(o.getString("PPID") != null) {
                        p.ppid = o.getString("PPID");
                        p.pictureBase64 = o.getJSONObject("PrincipalPicture").getString("B64Image");
                    }
                }

            } catch (JSONException e) {
                Log.e("CDALOG",String.format("Errore parsing lista utenti con visibilit\u00e0 sulla cartella: %s",e.getMessage()));
            } finally {
                entities.add(p);
            }
        }
        return entities;
    }

    private MeetingPoint findMeetingPoint(Meeting m){
        if(meetingPointId==null)
            return null;
        for(MeetingPoint mp:m.meetingPoints){
            if(mp.mpid.equals(meetingPointId))
                return mp;
        }
        return null;
    }

    /**
     * Returns status 2 for the private radio button and 1 otherwise, including when the group was
     * never created.
     */
    private int getVisibility(){
        if(visibilityGroup !=null){
            if(visibilityGroup.getCheckedRadioButtonId() == R.id.radioPrivateUpload)
                return 2;
        }
        return 1;
    }

    private void readArguments(){
        Bundle b = getArguments();
        if(b!=null){
            UploadTarget target = (UploadTarget) b.getSerializable("TARGET");
            switch (target){
                case MeetingUpload:
                    meetingId = b.getString("MEETINGID");
                    meetingPointId = b.getString("MEETINGPOINTID");
                    folderId = b.getString("FOLDERID");

                    // Only non-guest users request the visibility list; the reply arrives in
                    // onProgress.
                    if(!session.isGuest)
                        RequestManager.getInstance().getPrincipalsVisibilityOnMid(this,meetingId,null);

                    break;
                case DocRootUpload:
                    folderId = b.getString("FOLDERID");
                    // The folder must be known locally, because its lastSyncDate goes into the
                    // request; for an unknown folder no request is sent.
                    AttachmentFolder folder = AttachmentFolderDataSource.getAttachmentFolderById(folderId);

                    if(folder!=null) {
                        if (!session.isGuest)
                            RequestManager.getInstance().getPrincipalsVisibilityOnFid(this, folderId, folder.lastSyncDate);
                    }

                    break;
            }
            //common arguments
            companyId = b.getString("COMPANYID");
            // -1 when absent, which matches no case in saveAttachment.
            sourceType = b.getInt("SOURCETYPE",-1);
        }
    }

    private void onVisibilityChanged(View icon,RadioGroup group,int checkedId){
        //clearing focus and hides the keyboard
        setKeyboardVisible(false);

        // Public shows the user list and turns the arrow one way; private hides the list and turns
        // it back.
        if(checkedId== R.id.radioPublicUpload){
            explanationLabel.setText(getString(R.string.label_upload_explanation_public));
            RotationAnimator.startRotation(icon,0,90);
            visibilityUsersList.setVisibility(View.VISIBLE);
        }
        else if(checkedId == R.id.radioPrivateUpload) {
            explanationLabel.setText(getString(R.string.label_upload_explanation_private));
            RotationAnimator.startRotation(icon,90,-90);
            visibilityUsersList.setVisibility(View.GONE);
        }
    }

    @Override
    public void showDialog(FragmentManager fragmentManager, String tag) {
        super.show(fragmentManager,tag);
    }

    @Override
    public void onTaskStart() {
        if(getActivity()!=null)
            ((CdaBaseActivity)getActivity()).updateOrientation();
    }

    @Override
    public void onProgress(String response, String tag) {

        // handleResponse also receives hasError, which onError sets.
        if(RequestManager.getInstance().handleResponse(response,tag,hasError)) {
            switch (tag) {
                case "GetPrincipalsVisibilityOnFID":
                case "GetPrincipalsVisibilityOnMID":
                    try {
                        // The reply can come after the dialog has been detached, when getActivity
                        // and the views can no longer be used.
                        if (isAdded()) {
                            JSONObject jResponse = new JSONObject(response);
                            JSONArray jsonArray = jResponse.getJSONObject("DATA").getJSONArray("Principals");
                            // The parsed list is kept in importFile and handed to the adapter.
                            session.importFile.visibilityUsersItem = (ArrayList) parsePrincipals(jsonArray);

                            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
                            UsersVisibilityAdapter adapter = new UsersVisibilityAdapter(getActivity(), session.importFile.visibilityUsersItem
                                    , this.companyId, UsersVisibilityAdapter.VisibilityMode.DEFAULT, false);

                            final DividerItemDecoration itemDecoration = new DividerItemDecoration(visibilityUsersList.getContext(), DividerItemDecoration.VERTICAL);
                            itemDecoration.setDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.vertical_divider));
                            // Each accepted reply adds another divider decoration to the list.
                            visibilityUsersList.addItemDecoration(itemDecoration);
                            visibilityUsersList.setLayoutManager(layoutManager);
                            visibilityUsersList.setItemAnimator(new DefaultItemAnimator());
                            visibilityUsersList.setAdapter(adapter);
                            visibilityUsersList.requestLayout();
                        }
                    } catch (JSONException e) {
                        Log.e("CDALOG", String.format("Errore creazione lista utenti con visibilit\u00e0 sulla cartella: %s", e.getMessage()));
                    }
                    break;
                case "UploadAttachment":
                    //the upload request was good, we store the attachment locally
                    uploadInBackground();
                    break;
            }
        }
        else {
            //there was an error during the upload request
            if (tag.equals("UploadAttachment")) {
                //the request was bad, we stop it
                this.dismiss();
            }
        }
    }

    @Override
    public void onFinish() {

    }

    @Override
    public void onClick(View v) {
        if(v == uploadButton){
            // For guest users the upload button does nothing.
            if(!session.isGuest){
                //showing the loading state
                showLoadingState();

                //hides the keyboard
                setKeyboardVisible(false);

                //Generating the attachment default values
                attachmentId = UUID.randomUUID().toString().toUpperCase();
                description = descriptionField.getText().toString();
                status = getVisibility();
                fileName = fileNameField.getText().toString();

                Log.d("CDALOG",String.format("atid: %s\nfilename: %s\ncpid: %s\nmeeting id: %s\nmeeting point id: %s\nfolder id: %s\nvisibility: %s\ndescription: %s\n",
                        attachmentId,fileNameField.getText().toString(),companyId != null ? companyId : "",meetingId != null ? meetingId : "",meetingPointId != null ? meetingPointId : ""
                        ,folderId != null ? folderId : "",status,description));

                //to the backend, we send the infos of the attachment
                RequestManager.getInstance().uploadAttachment(this,
                        attachmentId,
                        String.format("%s.%s",fileNameField.getText().toString(),session.importFile.getExtension()),
                        description,
                        companyId, meetingId, meetingPointId,
                        folderId,FileUtils.readUriBytes(getActivity(),session.importFile.getUriPathFile()),status);
            }
        }else{
            // Any other clicked view skips the backend and saves locally; in this class only
            // uploadButton gets this listener.
            uploadInBackground();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The session must be set before readArguments, which reads isGuest and passes this dialog
        // to RequestManager.
        session = ((App)getActivity().getApplicationContext()).state;
        readArguments();
        hasError=false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_upload, container, false);

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        uploadButton = rootView.findViewById(R.id.tvButtonUploadFile);
        uploadButton.setOnClickListener(this);

        fileNameField = (CDAEditText) rootView.findViewById(R.id.etFileNameUploadDialog);
        String fileName = "";
        // The name field is prefilled only for files opened from outside the app; otherwise it
        // starts empty.
        if(session.importFile.isOpenFromExternalFile()) {
            //the name without its extension, if it has one
            String fullName = session.importFile.getFileName();
            // Cuts at the last dot, so "minutes.v2.pdf" becomes "minutes.v2". A name without a dot
            // is kept whole.
            int dotIndex = fullName.lastIndexOf('.');
            fileName = dotIndex >= 0 ? fullName.substring(0,dotIndex) : fullName;
        }
        fileNameField.setText(fileName);

        bodyContainer = rootView.findViewById(R.id.llContainerBodyUploadDialog);
        loadingContainer = rootView.findViewById(R.id.llContainerLoadingUploadFile);

        //if the meeting doesn't allow the client upload => we hide the public button
        if(meetingId!=null){
            View buttonPublic = rootView.findViewById(R.id.radioPublicUpload);
            Meeting meeting = session.currentMeeting;
            if(meeting!=null){
                if(!meeting.clientCanUploadAttachment)
                    buttonPublic.setVisibility(View.GONE);
            }
        }

        //getting the attachments fields
        visibilityGroup = (RadioGroup)rootView.findViewById(R.id.rVisibilityFileUploadDialog);
        visibilityGroup.getCheckedRadioButtonId();

        //view that acts as arrow
        View arrowIcon = rootView.findViewById(R.id.ivArrowCollapseListUsersUpload);

        //default visibility change listener
        visibilityGroup.setOnCheckedChangeListener((group, checkedId1) -> onVisibilityChanged(arrowIcon,group,checkedId1));

        //label that describes the attachment visibility
        explanationLabel = (CDATextView)rootView.findViewById(R.id.tvLabelExplanationVisibilityUpload);

        descriptionField = (CDAEditText)rootView.findViewById(R.id.etDescriptionAttachmentUploadDialog);

        visibilityUsersList = (RecyclerView)rootView.findViewById(R.id.rvListVisibilityUsersUploadDialog);

        return rootView;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        //to be sure, we clean the focus and the keyboard again here
        setKeyboardVisible(false);
    }

    @Override
    public void onError(Exception e) {
        // The flag is never cleared after onCreate, so every later reply is checked with hasError
        // true.
        hasError = true;
        Log.e("CDALOG",String.valueOf(e.getMessage()));
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        showDefault(dialogInstance,fragmentManager,tag);
    }
}
