/*
 * Shows and edits the signed-in user's profile: picture, secondary emails, PECs and phones,
 * language, time zone, date format, document-window switches, the document autosave setting and
 * the order of home widgets. When the activity resumes without a profile, it asks RequestManager
 * for the data, or reads UserProfileDataSource for guests. onProgress then builds the views and
 * stores the reply locally. Edits go into editedProfile, a clone made by setEditMode(true, ...),
 * while profile stays the committed copy. saveEdits validates, copies the clone back and sends it,
 * and the server's reply leaves edit mode. A new picture passes from launchImagePicker through
 * onActivityResult, an optional crop step and handlePickedImage into storeProfilePicture.
 */
package com.dornetix.cda.Activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.woxthebox.draglistview.DragListView;
import com.dornetix.cda.App;
import com.dornetix.cda.CustomView.CDAEditText;
import com.dornetix.cda.CustomView.CdaWidgetView;
import com.dornetix.cda.CustomView.SecondaryInfoLayout;
import com.dornetix.cda.CustomView.TextDragItem;
import com.dornetix.cda.DataSource.DateFormatDataSource;
import com.dornetix.cda.DataSource.PrincipalPictureDataSource;
import com.dornetix.cda.DataSource.SysConfigDataSource;
import com.dornetix.cda.DataSource.TimeZoneDataSource;
import com.dornetix.cda.DataSource.UserProfileDataSource;
import com.dornetix.cda.Dialog.ChangePasswordDialog;
import com.dornetix.cda.Dialog.PinDialog;
import com.dornetix.cda.Helpers.SysConfigSync;
import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda.Models.DateFormat;
import com.dornetix.cda.Models.Language;
import com.dornetix.cda.Models.PrincipalPicture;
import com.dornetix.cda.Models.SysConfig;
import com.dornetix.cda.Models.TimeZone;
import com.dornetix.cda.Models.UserProfile;
import com.dornetix.cda.Utils.FileUtils;
import com.dornetix.cda.Utils.ImageUtils;
import com.dornetix.cda.Utils.RequestManager;
import com.dornetix.cda.Utils.ServiceManager;
import com.dornetix.cda.Utils.StringUtils;
import com.dornetix.cda.Utils.ValidationUtils;
import com.dornetix.cda.adapters.BaseSpinnerAdapter;
import com.dornetix.cda.adapters.WidgetSortAdapter;
import com.dornetix.cda.callbacks.SyncCallback;
import com.dornetix.cda3.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener for the picture, PIN, servers and password rows, the
 * SyncCallback for the get and set principal-data requests, and the drag listener for reordering
 * widgets.
 */
public class ProfileActivity extends CdaBaseActivity implements View.OnClickListener, SyncCallback, DragListView.DragListListener{
    /**
     * Committed profile shown outside edit mode. It is null until the first load, and onResume
     * uses that null to start loading.
     */
    private UserProfile profile;
    /**
     * Clone that holds unsaved edits. It is null outside edit mode, so every handler that writes
     * to it checks for null or runs only while edit mode is active.
     */
    private UserProfile editedProfile;
    /**
     * Saved in onSaveInstanceState and restored in onCreate, so that onProgress can reopen edit
     * mode after the activity is recreated. saveEdits sends data only while it is true.
     */
    private boolean editMode;
    /**
     * Raised by textWatcher and consumed on focus loss, so that only fields whose text was typed
     * into are copied into editedProfile.
     */
    private boolean textChanged;
    /**
     * True after a picture is picked or reset. It is sent as "pictureChanged", passed to the local
     * store by saveRunnable, and cleared there or by setEditMode on cancel.
     */
    private boolean pictureChanged;
    /**
     * Committed picture as a bitmap. loadProfilePicture decodes it from the stored bytes only
     * while it is null, and saveEdits replaces it from newPictureBitmap.
     */
    private Bitmap pictureBitmap;
    /**
     * Picked image after scaling. It is shown at once but reaches pictureBitmap only when the
     * edits are saved.
     */
    private Bitmap newPictureBitmap;
    /**
     * Rounded background of pictureCard; both picture animations drive its cornerRadius property.
     */
    private GradientDrawable pictureCornerDrawable;
    /**
     * Comma-joined widget keys built by onItemDragEnded. While it is blank, saveProfile neither
     * sends nor stores a widget order.
     */
    private String widgetPositions;
    /**
     * The "docAutoSave" system config row. onCreate inserts it with "false" if it is missing, so
     * it is never null afterwards.
     */
    private SysConfig docAutoSaveConfig;
    /**
     * Pending value of the autosave switch. setEditMode reloads it from docAutoSaveConfig, and
     * only saveEdits writes it back.
     */
    private boolean autoSaveEnabled;

    private MenuItem settingsMenuItem;
    private MenuItem modifyMenuItem;
    private MenuItem saveMenuItem;
    private MenuItem discardMenuItem;
    private FrameLayout infoContainer;
    private CardView pictureCard;
    private RelativeLayout pictureContainer;
    private ImageView avatarImage;
    private View pictureBar;
    /**
     * True while the picture is round and in place. The end callbacks of the two animations set
     * it, and onClick reads it to pick the direction.
     */
    private volatile boolean pictureVisible=true;
    private ImageButton resetPictureButton;
    private View changePictureIcon;
    private View secondaryInfoContainer, emailRowContainer, pecRowContainer, phoneRowContainer;
    private LinearLayout emailsContainer, pecsContainer, phonesContainer;
    private Switch openDocSwitch;
    private Switch reuseWindowSwitch;
    private Switch autoSaveSwitch;
    /**
     * Each list lines up by index with editedProfile's otherEmails, otherPECs or otherPhones.
     * removeSecondaryField and updateSecondaryField locate values by the field's position in these
     * lists.
     */
    private List<SecondaryInfoLayout> emailFields, pecFields, phoneFields;
    /**
     * Set by onError and passed to loginUser on the next reply.
     */
    private boolean loadFailed = false;
    private DragListView widgetSortList;
    private Spinner languageSpinner;
    private Spinner timeZoneSpinner;
    private Spinner dateFormatSpinner;
    private LanguageAdapter languageAdapter;
    private TimeZoneAdapter timeZoneAdapter;
    private DateFormatAdapter dateFormatAdapter;
    private WidgetSortAdapter widgetSortAdapter;
    private RelativeLayout serversListContainer;
    private RelativeLayout passwordContainer;
    private RelativeLayout pinContainer;
    private TextView addEmailButton;
    private TextView addPecButton;
    private TextView addPhoneButton;

    /**
     * Writes the committed profile to UserProfileDataSource, with pictureChanged telling the store
     * whether the picture changed. The flag is then cleared so that later stores don't mark the
     * picture again.
     */
    private Runnable saveRunnable = new Runnable() {
        @Override
        public void run() {
            if(profile != null) {
                if (UserProfileDataSource.insertOrUpdateUserProfile(profile, pictureChanged)) {
                    Log.d("CDALOG", "Informazioni profilo aggiornate correttamente");
                } else
                    Log.d("CDALOG", "Errore aggiornamento informazioni profilo");
            }
            pictureChanged=false;
        }
    };

    /**
     * Committing on focus loss, rather than on each keystroke, updates editedProfile once per
     * edited field. hideKeyboard2's clearFocus also triggers this path, so pending text is
     * committed before edit mode changes.
     */
    View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (!hasFocus) {
                ((CDAEditText)view).setCursorVisible(false);
                if(textChanged){
                    updateSecondaryField((CDAEditText)view);
                    textChanged = false;
                    editMode = true;
                }
            }
        }
    };

    /**
     * Only raises textChanged; the text itself is read later from the field in
     * updateSecondaryField.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public void afterTextChanged(Editable s) {
            textChanged = true;
        }
    };

    /**
     * Attached to each secondary field as its remove action. removeSecondaryField walks three
     * parents up from the clicked view to reach the SecondaryInfoLayout.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            editMode = true;
            removeSecondaryField(view);
        }
    };

    /**
     * Picks the container, field list and value list by comparing the clicked view with the three
     * add buttons, so the new entry lands in the matching pair of lists.
     */
    View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            editMode = true;
            if(view == addEmailButton){
                addSecondaryField(emailsContainer, emailFields, editedProfile.otherEmails, "EMAIL", SecondaryInfoLayout.InputType.INPUT_TYPE_EMAIL);
            }else if(view == addPecButton){
                addSecondaryField(pecsContainer, pecFields, editedProfile.otherPECs, "PEC", SecondaryInfoLayout.InputType.INPUT_TYPE_EMAIL);
            }else if(view == addPhoneButton){
                addSecondaryField(phonesContainer, phoneFields, editedProfile.otherPhones, "PHONE", SecondaryInfoLayout.InputType.INPUT_TYPE_PHONE);
            }
        }
    };

    /**
     * Stores the adapter key of the selected row in editedProfile: the country code for language,
     * the time zone Id, or the date format Name. A later setSelection during edit mode also passes
     * through here.
     */
    AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener(){
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            editMode = true;
            if(adapterView == languageSpinner){
                editedProfile.countryCode = ((LanguageAdapter)adapterView.getAdapter()).getItemKey(i);
            }else if(adapterView == timeZoneSpinner){
                editedProfile.timeZone = ((TimeZoneAdapter)adapterView.getAdapter()).getItemKey(i);
            }else if(adapterView == dateFormatSpinner){
                editedProfile.cultureInfo = ((DateFormatAdapter)adapterView.getAdapter()).getItemKey(i);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) { }
    };

    /**
     * The autosave switch is not part of the profile. Its value waits in autoSaveEnabled until
     * saveEdits writes it to docAutoSaveConfig.
     */
    CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener(){
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            editMode=true;
            if(openDocSwitch==compoundButton) {
                if (editedProfile != null)
                    editedProfile.openDocLinkInAnotherWindow = b;
            }else if(reuseWindowSwitch==compoundButton) {
                if (editedProfile != null)
                    editedProfile.reuseSameWindowToOpenDocs = b;
            }else if(autoSaveSwitch==compoundButton) {
                autoSaveEnabled = b;
            }
        }
    };

    @Override
    public void onTaskStart() {
        updateOrientation();
    }

    @Override
    public void onStatus(int status, String request_id) { }

    /**
     * loginUser decides whether the reply is usable. When it is not, the profile is read from
     * UserProfileDataSource instead. A get reply rebuilds every view from the parsed profile. A
     * set reply confirms a save that saveEdits has already committed to profile.
     */
    @Override
    public void onProgress(String data, String request_id) {
        if(loginUser(data, request_id, loadFailed)) {
            switch (request_id) {
                case "GetPrincipalDataByUsername":
                    profile = UserProfile.fromString(data);
                    populateViews();
                    // editMode can only be true here after onCreate restored it, because
                    // populateViews does not reset it. Edit mode is then rebuilt with a fresh
                    // clone of the new profile.
                    if(editMode){
                        setEditMode(true, false);
                    }
                    new Thread(saveRunnable).run();
                    break;
                case "SetPrincipalDataByUsername":
                    // The picture id is taken from app.state.principal.ppid, the same id
                    // loadProfilePicture uses to look the picture up in
                    // PrincipalPictureDataSource.
                    if(profile.principalPicture!=null && app.state.principal.ppid!=null)
                        profile.principalPicture.PPID = app.state.principal.ppid;
                    // aggiorno i dati sul DB locale
                    new Thread(saveRunnable).run();
                    // setEditMode(false, false) keeps the new picture on screen, because the
                    // refresh that reloads the committed picture runs only when the second
                    // argument is true.
                    setEditMode(false, false);
                    postUiUpdate();
                    break;
            }
        }else
            loadProfileFromServer();

        // Releases the orientation after every response. updateOrientation is applied in onTaskStart.
        unlockOrientation();
    }

    /**
     * Builds the request from editedProfile; the reply comes back to onProgress as
     * "SetPrincipalDataByUsername". The file name is fileName.extension, for example "abc" and
     * "png" give "abc.png", and it falls back to "default.png" only when there is no picture
     * object. After resetPicture it is "default.png" as well, because resetPicture sets fileName
     * "default".
     */
    private void saveProfile(){
        JSONObject request = new JSONObject();
        PrincipalPicture principalPicture = editedProfile.principalPicture == null ? null : editedProfile.principalPicture;
        String profilePictureName = principalPicture == null ? "default.png" : String.format("%s.%s", principalPicture.fileName, principalPicture.extension);

        try {
            request.put("openDocLinkInAnotherWindow", editedProfile.openDocLinkInAnotherWindow);
            request.put("reuseSameWindowToOpenDocs", editedProfile.reuseSameWindowToOpenDocs);
            request.put("pictureChanged", pictureChanged);
            request.put("cultureInfo", editedProfile.cultureInfo);
            request.put("countryCode", editedProfile.countryCode);
            request.put("timeZone", editedProfile.timeZone);
            request.put("otherEmails", toJsonArray(editedProfile.otherEmails));
            request.put("otherPECs", toJsonArray(editedProfile.otherPECs));
            request.put("otherPhones", toJsonArray(editedProfile.otherPhones));

            // The widget order is stored locally through saveWidgetPositions as soon as the
            // request is built, before any reply arrives.
            if(!StringUtils.isBlank(widgetPositions)) {
                // The value is the text form of a JSON array. For example
                // "LastDocumentsViewed,PreviewMeetings" becomes the string
                // ["LastDocumentsViewed","PreviewMeetings"].
                request.put("HomePageWidgetsPosition", splitToJsonArray(widgetPositions).toString());
                saveWidgetPositions();
            }
            // Picture fields are sent only when pictureChanged is set. pictureBitmap was set by
            // saveEdits, to the new bitmap or to null after a reset.
            if(pictureChanged) {
                request.put("fileName", profilePictureName);
                request.put("b64Image", ImageUtils.encodeBitmapToBase64(pictureBitmap));
            }
        } catch (JSONException e) {
            // On a JSON error the request is still sent, holding whatever was put before the
            // failure.
            Log.e("CDALOG", "Error during creation JSON request to upload profile info");
        }

        RequestManager.getInstance().setPrincipalDataByUsername(ProfileActivity.this, request);
    }

    /**
     * Guests don't query the server; they go straight to the stored profile.
     */
    private void requestProfile(){
        if(!app.state.isGuest)
            RequestManager.getInstance().getPrincipalDataByUsername(this);
        else
            loadProfileFromServer();
    }

    /**
     * Inflates the layout again and looks up every view afresh, with all inputs disabled and drag
     * off. setEditMode later enables them. Nothing is built when profile is null, apart from
     * dismissing the loading indicator.
     */
    private void populateViews(){
        postUiUpdate();
        if(profile != null) {
            setContentView(R.layout.activity_profile);

            Toolbar toolbarApp = findViewById(R.id.toolbarMain);
            toolbarApp.setBackgroundColor(ThemeStorage.getPrimaryColor());
            TextView toolbarTitle = toolbarApp.findViewById(R.id.toolbarTitle);
            toolbarTitle.setText(String.format("%s %s", profile.firstName, profile.lastName));
            LinearLayout toolbarTitleLayout = toolbarApp.findViewById(R.id.llToolbarTitle);
            Toolbar.LayoutParams tbTitleParams = (Toolbar.LayoutParams) toolbarTitleLayout.getLayoutParams();
            tbTitleParams.leftMargin = 150;
            findViewById(R.id.toolbarAppBarLayout).setBackgroundColor(ThemeStorage.getPrimaryColor());
            findViewById(R.id.toolbarDashboard).setVisibility(View.GONE);
            setSupportActionBar(toolbarApp);

            findViewById(R.id.rlMainContainerProfile).setOnClickListener(this);

            findViewById(R.id.llContainerHeder).setBackgroundColor(ThemeStorage.getPrimaryColor());
            infoContainer = findViewById(R.id.containerInfoProfile);
            pictureCard = findViewById(R.id.cardViewPictureProfile);
            pictureContainer = findViewById(R.id.rlContainerPictureProfile);
            avatarImage = findViewById(R.id.avatarProfile);
            pictureBar = findViewById(R.id.widgetBarPictureProfile);
            changePictureIcon = findViewById(R.id.ivChangePictureProfile);

            loadProfilePicture();

            openDocSwitch = findViewById(R.id.sOpenDocProfile);
            openDocSwitch.setChecked(profile.openDocLinkInAnotherWindow);
            openDocSwitch.setEnabled(false);
            reuseWindowSwitch = findViewById(R.id.sReuseWindowDocProfile);
            reuseWindowSwitch.setChecked(profile.reuseSameWindowToOpenDocs);
            reuseWindowSwitch.setEnabled(false);
            autoSaveSwitch = findViewById(R.id.sAutoSaveDocumentProfile);
            // parseBoolean yields true only for "true" in any letter case, so any other stored
            // value shows the switch off.
            autoSaveSwitch.setChecked(Boolean.parseBoolean(docAutoSaveConfig.sys_value));
            autoSaveSwitch.setEnabled(false);

            ((TextView)findViewById(R.id.tvUsernameProfile)).setText(profile.userName);
            ((TextView)findViewById(R.id.tvEmailProfile)).setText(StringUtils.isValid(profile.email)?profile.email:"-");
            ((TextView)findViewById(R.id.tvPECProfile)).setText(StringUtils.isValid(profile.PEC)?profile.PEC:"-");
            ((TextView)findViewById(R.id.tvPhoneProfile)).setText(StringUtils.isValid(profile.phone)?profile.phone:"-");

            secondaryInfoContainer = findViewById(R.id.rlContainersecondaryInfoProfile);

            emailsContainer = findViewById(R.id.llListSecondaryEmailProfile);
            pecsContainer = findViewById(R.id.llListSecondaryPECProfile);
            phonesContainer = findViewById(R.id.llListSecondaryPhoneProfile);

            emailRowContainer = findViewById(R.id.rlContainerSecondayMailProfile);
            pecRowContainer = findViewById(R.id.rlContainerSecondayPECProfile);
            phoneRowContainer = findViewById(R.id.rlContainerSecondayPhoneProfile);

            // Each call also hides its whole row when the matching list is empty.
            emailFields = createSecondaryFields(emailRowContainer, emailsContainer, profile.otherEmails, "EMAIL", SecondaryInfoLayout.InputType.INPUT_TYPE_EMAIL);
            pecFields = createSecondaryFields(pecRowContainer, pecsContainer, profile.otherPECs, "PEC", SecondaryInfoLayout.InputType.INPUT_TYPE_EMAIL);
            phoneFields = createSecondaryFields(phoneRowContainer, phonesContainer, profile.otherPhones, "PHONE", SecondaryInfoLayout.InputType.INPUT_TYPE_PHONE);

            languageSpinner = findViewById(R.id.sLanguageProfile);
            languageAdapter = new LanguageAdapter(this, profile.allLanguages);
            languageSpinner.setAdapter(languageAdapter);
            // findPosition turns the stored key into the adapter index that setSelection needs;
            // the other two spinners do the same.
            languageSpinner.setSelection(languageAdapter.findPosition(profile.countryCode));
            languageSpinner.setEnabled(false);

            timeZoneSpinner = findViewById(R.id.sTimeZoneProfile);
            timeZoneAdapter = new TimeZoneAdapter(this);
            timeZoneSpinner.setAdapter(timeZoneAdapter);
            timeZoneSpinner.setSelection(timeZoneAdapter.findPosition(profile.timeZone));
            timeZoneSpinner.setEnabled(false);

            dateFormatSpinner = findViewById(R.id.sDateFormatProfile);
            dateFormatAdapter = new DateFormatAdapter(this);
            dateFormatSpinner.setAdapter(dateFormatAdapter);
            dateFormatSpinner.setSelection(dateFormatAdapter.findPosition(profile.cultureInfo));
            dateFormatSpinner.setEnabled(false);

            widgetSortList = findViewById(R.id.dlvWidgetSort);
            widgetSortList.setLayoutManager(new LinearLayoutManager(this));
            widgetSortList.setCanDragHorizontally(false);
            widgetSortList.setCustomDragItem(new TextDragItem(this, R.layout.adapter_widget_sort, R.id.llWidgetSort, R.id.tvWidgetName));
            widgetSortList.setDragEnabled(false);
            widgetSortList.setDragListListener(null);
            // Builds a read-only widget list; setEditMode(true, ...) rebuilds it with editing on.
            setupWidgetSort(false);

            serversListContainer = findViewById(R.id.rlContainerServersListProfile);
            passwordContainer = findViewById(R.id.rlContainerPasswordProfile);
            // Both rows are hidden for guests, and they depend on needsRemoteLogout in opposite
            // ways. The password row needs it false plus autoRefresh. The PIN row needs it true,
            // with the offline PIN enabled and not disabled for the principal.
            passwordContainer.setVisibility(!app.state.isGuest && !app.state.needsRemoteLogout && app.state.autoRefresh?View.VISIBLE:View.GONE);
            pinContainer = findViewById(R.id.rlContainerPINProfile);
            pinContainer.setVisibility(!app.state.isGuest && app.state.needsRemoteLogout && !app.state.principal.disablePINOffline && app.state.principal.enablePinForMobileOffline?View.VISIBLE:View.GONE);
        }
    }

    /**
     * Queues the loading dismissal on handler instead of running it inline.
     */
    private void postUiUpdate(){
        handler.post(createDismissLoadingTask());
    }

    /**
     * Single switch between read and edit state. With active true it clones profile into
     * editedProfile, enables the inputs and attaches the field listeners. With false it drops the
     * clone and detaches them. forceRefreshComponent is true only on the cancel path: it restores
     * the committed picture, and setSecondaryFieldsState passes it on as the clear flag.
     */
    private void setEditMode(boolean active, boolean forceRefreshComponent){
        hideKeyboard2();
        // The keyboard is hidden first, so that a focused field commits into the old clone before
        // the clone is replaced.
        editedProfile = active ? profile.cloneValue() : null;
        autoSaveEnabled = Boolean.valueOf(docAutoSaveConfig.sys_value);
        if(forceRefreshComponent && pictureChanged) {
            loadProfilePicture();
            pictureChanged = false;
        }

        if(active && resetPictureButton==null) {
            resetPictureButton = findViewById(R.id.tvResetPictureProfile);
            resetPictureButton.setOnClickListener(this);
        }

        // Tapping the avatar opens the picture actions only when the profile allows photo changes
        // and edit mode is active.
        if(avatarImage!=null){
            if(profile.clientCanChangePhoto)
                avatarImage.setOnClickListener(active ? this : null);
        }

        // The menu items exist only after onCreateOptionsMenu, and guests never get save or
        // discard, hence the null checks.
        if(settingsMenuItem!=null)
            settingsMenuItem.setVisible(!active);
        if(modifyMenuItem!=null)
            modifyMenuItem.setVisible(!active);
        if(saveMenuItem!=null)
            saveMenuItem.setVisible(active);
        if(discardMenuItem!=null)
            discardMenuItem.setVisible(active);

        if(addEmailButton==null) {
            addEmailButton = findViewById(R.id.tvAddSecondaryEmailProfile);
            addEmailButton.setOnClickListener(active ? addClickListener : null);
        }

        if(addPecButton==null) {
            addPecButton = findViewById(R.id.tvAddSecondaryPECProfile);
            addPecButton.setOnClickListener(active ? addClickListener : null);
        }

        if(addPhoneButton==null) {
            addPhoneButton = findViewById(R.id.tvAddSecondaryPhoneProfile);
            addPhoneButton.setOnClickListener(active ? addClickListener : null);
        }

        if(pictureContainer!=null && changePictureIcon!=null) {
            pictureContainer.setOnClickListener(active ? this : null);
            changePictureIcon.setOnClickListener(active ? this : null);
        }

        // The field views are rebuilt from the committed lists. This drops views added during
        // editing and keeps the field indices aligned with the new clone's value lists.
        emailFields = createSecondaryFields(emailRowContainer, emailsContainer, profile.otherEmails, "EMAIL", SecondaryInfoLayout.InputType.INPUT_TYPE_EMAIL);
        pecFields = createSecondaryFields(pecRowContainer, pecsContainer, profile.otherPECs, "PEC", SecondaryInfoLayout.InputType.INPUT_TYPE_EMAIL);
        phoneFields = createSecondaryFields(phoneRowContainer, phonesContainer, profile.otherPhones, "PHONE", SecondaryInfoLayout.InputType.INPUT_TYPE_PHONE);

        // Add buttons and editable fields are offered only when the profile allows secondary data
        // edits.
        if(profile.clientCanEditSecondaryData) {
            setSecondaryFieldsState(emailFields, active, forceRefreshComponent);
            setSecondaryFieldsState(pecFields, active, forceRefreshComponent);
            setSecondaryFieldsState(phoneFields, active, forceRefreshComponent);

            addEmailButton.setVisibility(active ? View.VISIBLE : View.GONE);
            addPecButton.setVisibility(active ? View.VISIBLE : View.GONE);
            addPhoneButton.setVisibility(active ? View.VISIBLE : View.GONE);
        }

        // In edit mode all three rows are shown even when empty, so that a first entry can be
        // added. Leaving edit mode does not hide them again here; createSecondaryFields hides only
        // rows whose list is empty.
        if(profile.clientCanEditSecondaryData && active) {
            secondaryInfoContainer.setVisibility(View.VISIBLE);

            emailRowContainer.setVisibility(View.VISIBLE);
            pecRowContainer.setVisibility(View.VISIBLE);
            phoneRowContainer.setVisibility(View.VISIBLE);
        }

        languageSpinner.setEnabled(active);
        languageSpinner.setOnItemSelectedListener(active ? itemSelectedListener : null);
        timeZoneSpinner.setEnabled(active);
        timeZoneSpinner.setOnItemSelectedListener(active ? itemSelectedListener : null);
        dateFormatSpinner.setEnabled(active);
        dateFormatSpinner.setOnItemSelectedListener(active ? itemSelectedListener : null);

        // Re-selecting the committed values makes a cancel revert any spinner change shown on
        // screen.
        languageSpinner.setSelection(languageAdapter.findPosition(profile.countryCode));
        timeZoneSpinner.setSelection(timeZoneAdapter.findPosition(profile.timeZone));
        dateFormatSpinner.setSelection(dateFormatAdapter.findPosition(profile.cultureInfo));

        openDocSwitch.setChecked(profile.openDocLinkInAnotherWindow);
        openDocSwitch.setEnabled(active);
        openDocSwitch.setOnCheckedChangeListener(active ? checkedListener : null);
        reuseWindowSwitch.setChecked(profile.reuseSameWindowToOpenDocs);
        reuseWindowSwitch.setEnabled(active);
        reuseWindowSwitch.setOnCheckedChangeListener(active ? checkedListener : null);
        // autoSaveEnabled was just reloaded from the config, so the switch also reverts on cancel.
        autoSaveSwitch.setChecked(autoSaveEnabled);
        autoSaveSwitch.setEnabled(active);
        autoSaveSwitch.setOnCheckedChangeListener(active ? checkedListener : null);

        pinContainer.setOnClickListener(active?this:null);
        pinContainer.setEnabled(active);
        serversListContainer.setOnClickListener(active?this:null);
        serversListContainer.setEnabled(active);
        passwordContainer.setOnClickListener(active?this:null);
        passwordContainer.setEnabled(active);
        // Dragging, and onItemDragEnded, are live only in edit mode.
        widgetSortList.setDragEnabled(active);
        widgetSortList.setDragListListener(active?this:null);
        setupWidgetSort(active);

        editMode = active;
        textChanged = false;
        hideKeyboard2();
    }

    /**
     * A non-blank app.state.lastSearchTerm is parsed as comma-separated widget keys and replaces
     * defaultNavItems. The LinkedHashSet keeps the parsed order and drops duplicates, and unknown
     * keys are skipped. For example "PreviewMeetings,LastDocumentsViewed" yields MEETING_PREVIEW
     * then LAST_DOC. The list then shows ids 0 and 1 with capitalized labels.
     */
    private void setupWidgetSort(boolean editMode){
        ArrayList<Pair<Long, String>> widgetList = new ArrayList<>();
        if(!StringUtils.isBlank(app.state.lastSearchTerm)){
            List<CdaWidgetView.WidgetType> widgets = new ArrayList<>();
            String[] widgetsStr = app.state.lastSearchTerm.split(",");
            for (String w : widgetsStr) {
                if (w.equals("LastDocumentsViewed")) {
                    widgets.add(CdaWidgetView.WidgetType.LAST_DOC);
                } else if (w.equals("LastUserMeetings")) {
                    widgets.add(CdaWidgetView.WidgetType.MEETING_PAST);
                } else if (w.equals("PreviewMeetings")) {
                    widgets.add(CdaWidgetView.WidgetType.MEETING_PREVIEW);
                }
            }
            app.state.defaultNavItems = new LinkedHashSet<>(widgets);
        }

        // Types without a label hit continue before i++, so ids stay consecutive over the shown
        // items only.
        if(app.state.defaultNavItems!=null && app.state.defaultNavItems.size()>0) {
            int i=0;
            for (CdaWidgetView.WidgetType type : app.state.defaultNavItems){
                String displayName = "";
                if (type.equals(CdaWidgetView.WidgetType.LAST_DOC))
                    displayName = getString(R.string.label_ULTIMI_DOCUMENTI);
                else if (type.equals(CdaWidgetView.WidgetType.MEETING_PAST))
                    displayName = getString(R.string.label_RIUNIONI_PASSATE);
                else if (type.equals(CdaWidgetView.WidgetType.MEETING_PREVIEW))
                    displayName = getString(R.string.label_PreviewMeetings);
                else
                    continue;
                widgetList.add(new Pair<>((long) i++, StringUtils.capitalize(displayName)));
            }
        }

        // A new adapter is built on each call, with the editMode argument passed through to it.
        widgetSortAdapter = new WidgetSortAdapter(this, widgetList, R.id.llWidgetSort,false, editMode);
        widgetSortList.setAdapter(widgetSortAdapter, true);
    }

    /**
     * @return true if every secondary field holds a valid value.
     * **/
    private boolean validateAllFields(){
        // A focused field gets no focus-loss callback before validation, so it is handled here.
        // Its third ancestor is its SecondaryInfoLayout. It is removed if empty, otherwise its
        // text is committed.
        if(getCurrentFocus()!=null && getCurrentFocus() instanceof CDAEditText) {
            if (((SecondaryInfoLayout)getCurrentFocus().getParent().getParent().getParent()).getValue().isEmpty())
                removeSecondaryField(getCurrentFocus());
            else
                updateSecondaryField((CDAEditText)getCurrentFocus());
        }

        // every list is validated so that all invalid fields get marked
        return validateFieldList(emailFields) & validateFieldList(pecFields) & validateFieldList(phoneFields);
    }

    /**
     * The tag set in createSecondaryField picks the check: email rules for "EMAIL" and "PEC",
     * phone rules for "PHONE", none for other tags. A null list gives false and an empty list
     * gives true. Every failing field is marked with setError.
     */
    private boolean validateFieldList(List<SecondaryInfoLayout> fields){
        boolean valid = false;
        if(fields!=null){
            valid = true;
            for(SecondaryInfoLayout f : fields){
                String fieldTag = (String) f.getTag();
                if(fieldTag.equals("EMAIL") || fieldTag.equals("PEC")){
                    if(!ValidationUtils.isValidEmail(f.getValue())){
                        f.setError(true);
                        valid = false;
                    }
                }else if(fieldTag.equals("PHONE")){
                    if(!ValidationUtils.isValidPhone(f.getValue())){
                        f.setError(true);
                        valid = false;
                    }
                }
            }
        }
        return valid;
    }

    /**
     * The tag records the field kind, which validation, removal and update read back. addView
     * appends the view, so container order follows list order.
     */
    private SecondaryInfoLayout createSecondaryField(LinearLayout container, String content, String fieldName, SecondaryInfoLayout.InputType valueType){
        SecondaryInfoLayout secondaryInfo = new SecondaryInfoLayout(this);
        secondaryInfo.setText(content);
        secondaryInfo.setTag(fieldName);
        secondaryInfo.setInputTypeEditText(valueType);
        ViewGroup.LayoutParams ll = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        secondaryInfo.setLayoutParams(ll);
        container.addView(secondaryInfo);
        return secondaryInfo;
    }

    /**
     * If the last field is still empty it is reused instead of adding another, so at most one
     * blank entry sits at the end. Otherwise the view, the field and an empty value are appended
     * together to keep indexes aligned. The field is then enabled and focused.
     */
    private void addSecondaryField(LinearLayout container, List<SecondaryInfoLayout> fieldList, List<String> fieldValues, String fieldName, SecondaryInfoLayout.InputType valueType){
        SecondaryInfoLayout secondaryInfo;
        if(!fieldList.isEmpty() && fieldList.get(fieldList.size() - 1).getValue().isEmpty()){
            secondaryInfo = fieldList.get(fieldList.size() - 1);
        }else{
            secondaryInfo = createSecondaryField(container, "", fieldName, valueType);
            fieldList.add(secondaryInfo);
            fieldValues.add("");
        }
        secondaryInfo.configure(true, false, focusListener, clickListener, textWatcher);
        secondaryInfo.requestFocus();
    }

    /**
     * Rebuilds the container from the value list, one field per value, after removing the old
     * views. The last phone field hides its separator. An empty list hides the whole row and
     * returns an empty list.
     */
    private List<SecondaryInfoLayout> createSecondaryFields(View containerRow, LinearLayout container, List<String> value, String fieldName, SecondaryInfoLayout.InputType valueType){
        List<SecondaryInfoLayout> ret = new ArrayList<>();
        if(!value.isEmpty()){
            if(container!=null) {
                container.removeAllViews();
                for (String content : value) {
                    ret.add(createSecondaryField(container, content, fieldName, valueType));
                }
                container.invalidate();
            }

            if(fieldName.equals("PHONE"))
                ret.get(ret.size() - 1).setSeparatorVisible(false);
        }else {
            containerRow.setVisibility(View.GONE);
        }

        return ret;
    }

    /**
     * Entries are removed by the field's position. The view is
     * only hidden, and the container keeps it until the fields are rebuilt.
     */
    private void removeSecondaryField(View v){
        // The index is read with indexOf before the field leaves its list, so the value at the
        // same position leaves editedProfile. Later entries shift down in both lists together.
        // Nothing is removed outside edit mode, but the view is still hidden.
        SecondaryInfoLayout info = (SecondaryInfoLayout) v.getParent().getParent().getParent();
        String fieldType = (String)info.getTag();

        switch(fieldType){
            case "EMAIL":
                if(editedProfile!=null && emailFields.contains(info)){
                    editedProfile.otherEmails.remove(emailFields.indexOf(info));
                    emailFields.remove(info);
                }
                break;
            case "PEC":
                if(editedProfile!=null && pecFields.contains(info)){
                    editedProfile.otherPECs.remove(pecFields.indexOf(info));
                    pecFields.remove(info);
                }
                break;
            case "PHONE":
                if(editedProfile!=null && phoneFields.contains(info)){
                    editedProfile.otherPhones.remove(phoneFields.indexOf(info));
                    phoneFields.remove(info);
                }
                break;
        }
        info.setVisibility(View.GONE);
        info.clearFocus();
    }

    /**
     * Overwrites the value at the field's position in the matching editedProfile list. This needs
     * the index alignment that addSecondaryField and setEditMode keep.
     */
    private void updateSecondaryField(CDAEditText v){
        SecondaryInfoLayout info = (SecondaryInfoLayout) v.getParent().getParent().getParent();
        String fieldType = (String)info.getTag();
        int fieldIndex;

        switch(fieldType){
            case "EMAIL":
                if(emailFields.contains(info)){
                    fieldIndex = emailFields.indexOf(info);
                    if(editedProfile!=null && fieldIndex >= 0){
                        editedProfile.otherEmails.set(fieldIndex, v.getText().toString());
                    }
                }
                break;
            case "PEC":
                if(pecFields.contains(info)){
                    fieldIndex = pecFields.indexOf(info);
                    if(editedProfile!=null && fieldIndex >= 0){
                        editedProfile.otherPECs.set(fieldIndex, v.getText().toString());
                    }
                }
                break;
            case "PHONE":
                if(phoneFields.contains(info)){
                    fieldIndex = phoneFields.indexOf(info);
                    if(editedProfile!=null){
                        editedProfile.otherPhones.set(fieldIndex, v.getText().toString());
                    }
                }
                break;
        }
    }

    /**
     * Null or empty lists are skipped. Each field gets the same listeners and the active and clear
     * flags.
     */
    private void setSecondaryFieldsState(List<SecondaryInfoLayout> infos, boolean active, boolean clearContent){
        if((infos!=null && !infos.isEmpty())) {
            for (SecondaryInfoLayout info : infos) {
                info.configure(active, clearContent, focusListener, clickListener, textWatcher);
            }
        }
    }

    /**
     * Acts only when a CDAEditText has focus. Clearing focus also fires focusListener, which
     * commits any typed text.
     */
    private void hideKeyboard2() {
        View focused = getCurrentFocus();
        if(focused instanceof  CDAEditText) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
            focused.clearFocus();
            ((CDAEditText)focused).setCursorVisible(false);
        }
    }

    /**
     * Rebuilds one adapter from its data source and reselects the committed value: true refreshes
     * the time zone spinner, false the date format spinner.
     */
    public void refreshSpinners(boolean timeZoneSpinner) {
        if(timeZoneSpinner && this.timeZoneSpinner!=null){
            timeZoneAdapter = new TimeZoneAdapter(this);
            this.timeZoneSpinner.setAdapter(timeZoneAdapter);
            this.timeZoneSpinner.setSelection(timeZoneAdapter.findPosition(profile.timeZone));
            this.timeZoneSpinner.requestLayout();
        }else if(dateFormatSpinner!=null){
            dateFormatAdapter = new DateFormatAdapter(this);
            dateFormatSpinner.setAdapter(dateFormatAdapter);
            dateFormatSpinner.setSelection(dateFormatAdapter.findPosition(profile.cultureInfo));
            dateFormatSpinner.requestLayout();
        }
    }

    /**
     * Languages come from the profile itself; the key is the country code that is stored in
     * countryCode.
     */
    private class LanguageAdapter extends BaseSpinnerAdapter<Language> {
        LanguageAdapter(Context context, List<Language> items) {
            super(context, items);
        }

        @Override
        public String getItemKey(int index){
            return items.get(index).countryCode;
        }

        @Override
        public String getItemLabel(int index) {
            return items.get(index).name;
        }
    }

    /**
     * Items come from TimeZoneDataSource; the Id is the key stored in timeZone.
     */
    private class TimeZoneAdapter extends BaseSpinnerAdapter<TimeZone> {
        TimeZoneAdapter(Context context) {
            super(context, TimeZoneDataSource.getTimeZones());
        }

        @Override
        public String getItemKey(int index){
            return items.get(index).Id;
        }

        @Override
        public String getItemLabel(int index) {
            return items.get(index).DisplayName;
        }
    }

    /**
     * Items come from DateFormatDataSource; the Name is the key stored in cultureInfo.
     */
    private class DateFormatAdapter extends BaseSpinnerAdapter<DateFormat> {
        DateFormatAdapter(Context context) {
            super(context, DateFormatDataSource.getDateFormat());
        }

        @Override
        public String getItemKey(int index){
            return items.get(index).Name;
        }

        @Override
        public String getItemLabel(int index) {
            return items.get(index).DisplayName;
        }
    }

    /**
     * Keeps list order and puts each string as it is, including empty strings.
     */
    private JSONArray toJsonArray(List<String> stringList){
        JSONArray ret = new JSONArray();

        for(String s : stringList){
            ret.put(s);
        }

        return ret;
    }

    /**
     * String.split drops trailing empty parts: "a,b," gives ["a","b"], while "a,,b" keeps the
     * middle "".
     */
    private JSONArray splitToJsonArray(String data) {
        JSONArray ret = new JSONArray();
        String[] parts = data.split(",");
        for(String p : parts)
            ret.put(p);
        return ret;
    }

    /**
     * Shows the processing message; postUiUpdate dismisses it when the profile is built.
     */
    private void showProcessing(){
        handler.post(createLoadingTask(getResources().getString(R.string.msg_processing_wait)));
    }

    /**
     * The in-memory copy lets setupWidgetSort pick up the new order at once. SysConfigSync
     * persists it under "widgetPosition".
     */
    private void saveWidgetPositions(){
        app.state.lastSearchTerm = widgetPositions;
        SysConfigSync.saveSysConfig("widgetPosition", widgetPositions);
    }

    private boolean openSettings(MenuItem item){
        startActivity(new Intent(this, SettingsActivity.class));
        return true;
    }

    private boolean enterEditMode(MenuItem item){
        setEditMode(true, false);
        return true;
    }

    /**
     * Validation runs first; invalid input shows a toast and returns false, keeping edit mode
     * open. profile takes the clone before the server replies, and the autosave value is stored
     * locally right away. For the picture, a new image gives newPictureBitmap, while a reset (no
     * bytes) gives null, so saveProfile encodes whatever this leaves.
     */
    private boolean saveEdits(MenuItem item){
        if(validateAllFields()) {
            if(editMode) {
                showProcessing();

                docAutoSaveConfig.sys_value = String.valueOf(autoSaveEnabled);
                SysConfigDataSource.updateSysConfig(docAutoSaveConfig);
                profile = editedProfile.cloneValue();
                if(pictureChanged)
                    pictureBitmap = editedProfile.principalPicture != null && editedProfile.principalPicture.b64Image != null ? newPictureBitmap : null;
                saveProfile();
            }else
                setEditMode(false, true);
            return true;
        }

        Toast.makeText(app, getString(R.string.label_profile_error_insert_values), Toast.LENGTH_SHORT).show();
        return false;
    }

    private boolean discardEdits(MenuItem item){
        cancelEdit();
        return true;
    }

    /**
     * Views added during editing are trimmed down to the committed counts, and the widget list and
     * picture are restored. setEditMode(false, true) then reloads the committed picture if it had
     * changed.
     */
    private void cancelEdit(){
        if(emailFields!=null && emailFields.size()>profile.otherEmails.size())
            removeExtraViews(emailsContainer, emailFields, profile.otherEmails);
        if(pecFields!=null && pecFields.size()>profile.otherPECs.size())
            removeExtraViews(pecsContainer, pecFields, profile.otherPECs);
        if(phoneFields!=null && phoneFields.size()>profile.otherPhones.size())
            removeExtraViews(phonesContainer, phoneFields, profile.otherPhones);

        setupWidgetSort(false);
        if(!pictureVisible)
            animatePictureIn();

        setEditMode(false, true);
    }

    /**
     * Removes from the end down to the committed size. For example, 3 views against 1 value
     * removes indices 2 then 1.
     */
    private void removeExtraViews(LinearLayout container, List<SecondaryInfoLayout> childViews, List<String> dataSource){
        for(int i=childViews.size() - 1; i >= dataSource.size(); i--){
            container.removeView(childViews.get(i));
            childViews.remove(i);
        }
    }

    /**
     * The chooser offers content picking as the main option, plus gallery and camera as extra
     * intents. The result returns with request code 100, which onActivityResult matches.
     */
    private void launchImagePicker(){
        Intent pickPhoto = new Intent(Intent.ACTION_GET_CONTENT);
        pickPhoto.setType("image/*");

        Intent galleryIntent = new Intent(Intent.ACTION_PICK);
        galleryIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        galleryIntent.putExtra("return-data", true);

        Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePicture.putExtra(MediaStore.EXTRA_OUTPUT, true);
        takePicture.putExtra("return-data", true);

        Intent chooser = Intent.createChooser(pickPhoto, "Select Image");
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { galleryIntent, takePicture});

        startActivityForResult(chooser, 100);
    }

    /**
     * Reads the profile from UserProfileDataSource and fills its principal data from app state. If
     * nothing is stored, the activity shows a message and closes.
     */
    private void loadProfileFromServer(){
        profile = UserProfileDataSource.getUserProfile();
        if(profile!=null) {
            Toast.makeText(app, getString(R.string.label_profile_info_profile_online), Toast.LENGTH_SHORT).show();

            profile.setPrincipalInfo(app.state.principal);
            populateViews();
        }else {
            Toast.makeText(app, getString(R.string.message_not_available), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * No layout is set here; populateViews inflates it once the profile arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (App) getApplication();

        try {
            // FLAG_SECURE keeps the window out of screenshots and off non-secure displays.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }catch(Exception e){
            Log.e("CDALOG", "Error setting flasg secure:" + e.getMessage());
        }

        try{
            setTitle("");
        }catch(Exception e){
            Log.e("CDALOG", "Error setting title toolbar:" + e.getMessage());
        }

        editMode = false;
        textChanged = false;
        pictureChanged = false;
        // The autosave row is created with "false" when it is missing, so later code can read
        // sys_value without a null check.
        docAutoSaveConfig = SysConfigDataSource.getSysConfigByName("docAutoSave");
        if(docAutoSaveConfig==null){
            docAutoSaveConfig = new SysConfig();
            docAutoSaveConfig.sys_name = "docAutoSave";
            docAutoSaveConfig.sys_value = "false";
            SysConfigDataSource.insertSysConfig(docAutoSaveConfig);
        }

        if(savedInstanceState!=null) {
            editMode = savedInstanceState.getBoolean("EDIT_MODE", false);
        }

        // Guests start no profile service; requestProfile sends them to local data.
        if(!app.state.isGuest)
            ServiceManager.getInstance().startService(this, ServiceManager.ServiceType.GET_PROFILE_INFO);
    }

    /**
     * Guests never get save or discard items and their modify item is hidden, so setEditMode's
     * null checks skip those items. All icons are tinted white.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_profile, menu);

        settingsMenuItem = menu.findItem(R.id.action_settings);
        settingsMenuItem.getIcon().setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
        settingsMenuItem.setOnMenuItemClickListener(item -> openSettings(item));

        modifyMenuItem = menu.findItem(R.id.action_modify);
        if(app.state.isGuest){
            modifyMenuItem.setVisible(false);
        }else{
            saveMenuItem = menu.findItem(R.id.action_save);
            discardMenuItem = menu.findItem(R.id.action_discard);

            saveMenuItem.getIcon().setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
            modifyMenuItem.getIcon().setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
            discardMenuItem.getIcon().setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);

            modifyMenuItem.setOnMenuItemClickListener(item -> enterEditMode(item));

            saveMenuItem.setOnMenuItemClickListener(item -> saveEdits(item));

            discardMenuItem.setOnMenuItemClickListener(item -> discardEdits(item));
        }

        return true;
    }

    /**
     * Code 100 is the chooser result. Before Android M, with no Uri, or with a non-content Uri,
     * the image goes through a crop intent that returns as code 101. A content Uri on M and later
     * is used directly. Code 101 is handled whatever its result code, since handlePickedImage
     * copes with a null intent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);

        if (requestCode == 100 && resultCode == RESULT_OK) {
            if(returnedIntent!=null){
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M || returnedIntent.getData() == null || !returnedIntent.getData().getScheme().equals("content")){

                    Uri pictureUri = returnedIntent.getData();

                    // Without a Uri the camera thumbnail in the "data" extra is saved to
                    // MediaStore to get one for the crop intent.
                    if(pictureUri == null){
                        Bitmap bitmap= (Bitmap) returnedIntent.getExtras().get("data");
                        pictureUri = ImageUtils.saveBitmapToMediaStore(this, bitmap);
                    }

                    Intent intent = new Intent("com.android.camera.action.CROP");
                    intent.setDataAndType(pictureUri,"*/*");
                    intent.putExtra("crop", true);
                    intent.putExtra("scale", true);
                    intent.putExtra("aspectX", 1);
                    intent.putExtra("aspectY", 1);
                    intent.putExtra("outputX", 128);
                    intent.putExtra("outputY", 128);
                    intent.putExtra("return-data", true);
                    startActivityForResult(intent, 101);
                }else {
                    handlePickedImage(returnedIntent);
                }
            }
        }else if(requestCode == 101){
            handlePickedImage(returnedIntent);
        }
    }

    /**
     * A bitmap in the "data" extra is preferred. Otherwise the image is loaded from the Uri and
     * rotated by its EXIF orientation, and an IOException stops here without changes. The result
     * is scaled, shown, marked as changed and copied into editedProfile.
     */
    private void handlePickedImage(Intent dataIntent){
        if(dataIntent!=null &&
                dataIntent.getExtras()!=null &&
                dataIntent.getExtras().get("data")!=null) {
            Log.d("CDALOG", "Profile picture uploaded successfully");
            newPictureBitmap = (Bitmap) dataIntent.getExtras().get("data");
        }else if(dataIntent!=null && dataIntent.getData()!=null) {
            try {
                String filePath = FileUtils.getFilePath(this, dataIntent.getData());
                int exif = ImageUtils.getExifOrientation(filePath);

                newPictureBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), dataIntent.getData());
                //orient photo in portrait mode
                newPictureBitmap = ImageUtils.applyExifOrientation(newPictureBitmap, exif);
            } catch (IOException e) {
                Log.d("CDALOG", String.valueOf(e.getMessage()));
                return;
            }

            Log.d("CDALOG", "Error during upload new profile picture");
        }

        // A null result from scaling, or a missing avatarImage, leaves pictureChanged unset and
        // shows an error toast.
        if(newPictureBitmap!=null){
            newPictureBitmap = ImageUtils.scaleBitmap(newPictureBitmap, 300, 300);
            if(newPictureBitmap!=null && avatarImage!=null) {
                avatarImage.setImageBitmap(newPictureBitmap);
                pictureChanged = true;
                storeProfilePicture(newPictureBitmap);
                animatePictureIn();
            }else
                Toast.makeText(app, getString(R.string.error_change_photo_profile), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Needs editedProfile to be non-null; the picker is only reachable through listeners attached
     * in edit mode. b64Image receives raw bytes, decoded back from the base64 text of the bitmap.
     * An existing fileName is kept; the username is used only when there is none.
     */
    private void storeProfilePicture(Bitmap bitmap){
        byte[] imgArr;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        imgArr = stream.toByteArray();

        if(imgArr!=null) {
            if(editedProfile.principalPicture == null)
                editedProfile.principalPicture = new PrincipalPicture();
            editedProfile.principalPicture.b64Image = Base64.decode(ImageUtils.encodeBitmapToBase64(bitmap), Base64.DEFAULT);
            if(editedProfile.principalPicture.fileName==null)
                editedProfile.principalPicture.fileName = app.state.principal.userName;
            editedProfile.principalPicture.extension = "png";
        }else
            Toast.makeText(app, getString(R.string.error_change_photo_profile), Toast.LENGTH_SHORT).show();
    }

    /**
     * Acts only in edit mode and when the committed profile has a picture. It marks the change with file name
     * "default" and no image bytes.
     */
    private void resetPicture(){
        if(editedProfile!=null && profile.principalPicture!=null) {
            avatarImage.setImageDrawable(ContextCompat.getDrawable(ProfileActivity.this, R.mipmap.ic_user));
            pictureChanged = true;
            editedProfile.principalPicture = new PrincipalPicture();
            editedProfile.principalPicture.b64Image = null;
            editedProfile.principalPicture.fileName = "default";
            editedProfile.principalPicture.extension = "png";
            avatarImage.setImageDrawable(ContextCompat.getDrawable(ProfileActivity.this, R.mipmap.ic_user));
            // Brings the picture back into place in case it was moved out.
            animatePictureIn();
        }
    }

    /**
     * The card gets a new rounded background each call, so the animations act on the current
     * drawable. The bitmap is decoded only while pictureBitmap is null and then reused. A missing
     * picture or failed decode shows the default user icon.
     */
    private void loadProfilePicture(){
        pictureCornerDrawable = new GradientDrawable();
        pictureCornerDrawable.setCornerRadius(1000);
        pictureCornerDrawable.setShape(GradientDrawable.RECTANGLE);
        pictureCard.setBackground(pictureCornerDrawable);

        // When the profile carries no picture, one is looked up locally by the principal's ppid.
        if(profile.principalPicture==null)
            profile.principalPicture = PrincipalPictureDataSource.getPrincipalPictureById(app.state.principal.ppid);

        if(profile.principalPicture!=null){
            if(pictureBitmap==null)
                pictureBitmap = ImageUtils.decodeByteArrayToBitmap(profile.principalPicture.b64Image);

            if(avatarImage!=null && pictureBitmap!=null)
                avatarImage.setImageBitmap(pictureBitmap);
            else if(avatarImage!=null)
                avatarImage.setImageDrawable(ContextCompat.getDrawable(ProfileActivity.this, R.mipmap.ic_user));
        }else{
            avatarImage.setImageDrawable(ContextCompat.getDrawable(ProfileActivity.this, R.mipmap.ic_user));
        }
    }

    /**
     * Only the edit flag survives recreation, not the edits. onProgress rebuilds edit mode from
     * the reloaded profile with a fresh clone.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("EDIT_MODE", editMode);
    }

    /**
     * Over 500 ms the corners animate from 0 to 1000, the same radius loadProfilePicture sets,
     * while the card slides back. The overlay background and picture bar are cleared at the start,
     * and pictureVisible is set only at the end.
     */
    private void animatePictureIn(){
        ObjectAnimator cornerAnim = ObjectAnimator.ofFloat(pictureCornerDrawable, "cornerRadius", 0f, 1000f);

        Animator slideAnim = AnimatorInflater.loadAnimator(this, R.animator.slide_left_up_profile_picture);
        slideAnim.setTarget(pictureCard);

        AnimatorSet interactiveAnimation = new AnimatorSet();

        interactiveAnimation.setDuration(500);
        interactiveAnimation.playTogether(cornerAnim, slideAnim);
        interactiveAnimation.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animator) {
                infoContainer.setBackgroundColor(ContextCompat.getColor(ProfileActivity.this, android.R.color.transparent));
                pictureBar.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                pictureVisible = true;
            }

            @Override
            public void onAnimationCancel(Animator animator) { }

            @Override
            public void onAnimationRepeat(Animator animator) { }
        });
        interactiveAnimation.start();
    }

    /**
     * The reverse of animatePictureIn: corners go from 1000 to 0 while the card slides out. The
     * info container darkens at the start, and the picture bar appears and pictureVisible clears
     * only at the end.
     */
    private void animatePictureOut() {
        ObjectAnimator cornerAnim = ObjectAnimator.ofFloat(pictureCornerDrawable, "cornerRadius", 1000f, 0f);

        Animator slideAnim = AnimatorInflater.loadAnimator(this, R.animator.slide_right_down_profile_picture);
        slideAnim.setTarget(pictureCard);

        AnimatorSet interactiveAnimation = new AnimatorSet();

        interactiveAnimation.setDuration(500);
        interactiveAnimation.playTogether(cornerAnim, slideAnim);
        interactiveAnimation.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animator) {
                infoContainer.setBackgroundColor(ContextCompat.getColor(ProfileActivity.this, R.color.CDA_BG_greyTransparentDark));
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                pictureBar.setVisibility(View.VISIBLE);
                pictureVisible = false;
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        interactiveAnimation.start();
    }

    @Override
    public void onItemDragStarted(int position) { }

    @Override
    public void onItemDragging(int itemPosition, float x, float y) { }

    /**
     * Display labels are turned back into keys by comparing them with the same capitalized
     * resource strings that setupWidgetSort shows. A drop at the same position changes nothing.
     * For example, moving "Preview…" above "Ultimi…" gives "PreviewMeetings,LastDocumentsViewed",
     * which is sent only when the edits are saved.
     */
    @Override
    public void onItemDragEnded(int fromPosition, int toPosition) {
        if (fromPosition != toPosition) {
            List<String> widgetOrder = new ArrayList<>();

            for(String name : widgetSortAdapter.getItemNames()){
                if(name.equals(StringUtils.capitalize(getString(R.string.label_ULTIMI_DOCUMENTI))))
                    widgetOrder.add("LastDocumentsViewed");
                else if(name.equals(StringUtils.capitalize(getString(R.string.label_RIUNIONI_PASSATE))))
                    widgetOrder.add("LastUserMeetings");
                else if(name.equals(StringUtils.capitalize(getString(R.string.label_PreviewMeetings))))
                    widgetOrder.add("PreviewMeetings");
            }

            widgetPositions = TextUtils.join(",", widgetOrder);
        }
    }

    /**
     * loadFailed is passed to loginUser on later replies, and the loading indicator is dismissed.
     */
    @Override
    public void onError(Exception e) {
        e.getMessage();
        loadFailed = true;
        postUiUpdate();
    }

    @Override
    public void onFinish() { }

    /**
     * Request code 9 is the one onClick passes to ensurePermission for the camera.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 9: {
                launchImagePicker();
            }
        }
    }

    /**
     * Dispatches by view identity or id. The PIN, servers and password rows and the picture
     * controls get this listener only in edit mode, while the main container always has it and
     * only hides the keyboard.
     */
    @Override
    public void onClick(View v) {
        if(v == resetPictureButton)
            resetPicture();
        else if(v == changePictureIcon){
            if(ensurePermission(Manifest.permission.CAMERA, 9))
                launchImagePicker();
        }else if(v.getId() == R.id.rlMainContainerProfile) {
            hideKeyboard2();
        }else if(v.getId() == R.id.rlContainerPINProfile){
            PinDialog pinDialog = PinDialog.newInstance(true);
            pinDialog.show(getSupportFragmentManager(), "changePinDialog");
        }else if(v.getId() == R.id.rlContainerServersListProfile){
            startActivity(new Intent(getApplicationContext(), ServerSelectionActivity.class));
            // This activity closes after opening server selection.
            finish();
        }else if(v.getId() == R.id.rlContainerPasswordProfile){
            ChangePasswordDialog changePasswordDialog = ChangePasswordDialog.newInstance("username", "");
            changePasswordDialog.show(getSupportFragmentManager(), "changePasswordDialog");
        }else if(v.equals(pictureContainer) || v.getId() == R.id.avatarProfile){
            if(pictureVisible)
                animatePictureOut();
            else
                animatePictureIn();
        }
    }

    /**
     * In edit mode, back discards the edits instead of leaving the screen.
     */
    @Override
    public void onBackPressed() {
        if(editMode)
            cancelEdit();
        else
            super.onBackPressed();
    }

    /**
     * Takes the same path as the reset button in onClick.
     */
    public void onResetPictureProfileClick(View v){
        resetPicture();
    }

    /**
     * Loads only while no profile is held, so returning to an already loaded screen does not fetch
     * again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(profile == null) {
            showProcessing();
            requestProfile();
        }
    }
}
