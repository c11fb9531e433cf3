/*
 * Pops up a small action menu for one attachment or folder, built from the four arguments that
 * newInstance stores in the fragment bundle. loadMenuFlags decides which rows appear, using the
 * server version, the recording state, the locally stored attachment and the user's capabilities.
 * Each shown row gets an "ITEM:id" tag, and onClick splits that tag to pick the action. If
 * setAnchor gave non-zero values before the dialog resumes, onResume pins the window to the
 * top-end corner at those offsets and draws an arrow at the anchor; otherwise the menu is centred.
 * Every click ends by dismissing the dialog.
 */
package com.dornetix.cda.Dialog;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.dornetix.cda.Activity.MainActivity;
import com.dornetix.cda.App;
import com.dornetix.cda.DataSource.AttachmentDataSource;
import com.dornetix.cda.DataSource.AttachmentVersionDataSource;
import com.dornetix.cda.DataSource.CapabilityDataSource;
import com.dornetix.cda.Helpers.ServerVersionChecker;
import com.dornetix.cda.Models.Attachment;
import com.dornetix.cda.Utils.FileUtils;
import com.dornetix.cda.Utils.RequestManager;
import com.dornetix.cda.Utils.ScreenUtils;
import com.dornetix.cda.Utils.ServiceManager;
import com.dornetix.cda.callback.StatusListener;
import com.dornetix.cda3.R;

import java.util.HashMap;

/**
 * Shows menu for a document
 */
public class DocumentMenuDialog extends DialogFragment implements View.OnClickListener {
    /**
     * 1 marks a folder, which becomes the AttachmentFolder conversation target; 0 marks an
     * attachment, and only then are the OPENWITH and DELETEFILE flags computed.
     */
    public int isFolder;
    private String companyId;
    private String tableId;
    private String titleName;
    /**
     * Keyed by menu item name; a missing key and a false value both hide the row. The map is
     * rebuilt from scratch on every loadMenuFlags call.
     */
    private HashMap<String, Boolean> menuItemFlags;
    private int hostId;
    /**
     * When all four anchor values are still 0, no anchor was given, and onResume centres the
     * dialog and hides the arrow.
     */
    private int anchorX = 0;
    private int anchorY = 0;
    private int anchorOffsetY = 0;
    private int anchorExtra = 0;
    private App app;
    private View rootView;

    private void loadMenuFlags() {
        menuItemFlags = new HashMap<>();
        // app is set in onCreate, so null here means the flags are requested before onCreate, for
        // example through countVisibleMenuItems; the arguments are read now so tableId and
        // isFolder are filled in.
        if (app == null) {
            app = App.getInstance();
            readArguments();
        }
        // Conversations need server 3.0.0 or later and app.state.isRecording set.
        menuItemFlags.put("DOCCONVERSATION", ServerVersionChecker.isVersionSupported("3.0.0") && app.state.isRecording);
        if (isFolder == 0) {
            Attachment attachment = AttachmentDataSource.getAttachmentById(tableId, false);
            // Open-with is offered only for a locally stored file the app cannot display itself,
            // on server 4.6.0 or later, when the user may both save locally and share. A null
            // attachment clears this flag and DELETEFILE.
            menuItemFlags.put("OPENWITH", (attachment != null && !FileUtils.isViewableExtension(attachment.extension)
                    && ServerVersionChecker.isVersionSupported("4.6.0")
                    && CapabilityDataSource.canUserPerformActionOnAttachment(tableId, "CanSaveOnLocal")
                    && CapabilityDataSource.canUserPerformActionOnAttachment(tableId, "CanShareDocuments")));
            // The attachment itself decides whether the current principal's pid may delete it.
            menuItemFlags.put("DELETEFILE", (attachment != null && attachment.canBeDeleted(app.state.principal.pid)));
        }
    }

    private void openConversations() {
        ServiceManager serviceManager = ServiceManager.getInstance();
        // A null intent from the service manager means nothing is started.
        Intent intent = serviceManager.createServiceIntent(getActivity(), ServiceManager.ServiceType.GET_CONVERSATIONS);
        if (intent != null) {
            intent.putExtra("TargetTableName", isFolder == 1 ? "AttachmentFolder" : "Attachment");
            intent.putExtra("TargetTableKeyValue", tableId);
            intent.putExtra("cpid", companyId);
            ServiceManager.getInstance().startServiceWithIntent(getActivity(), intent, ServiceManager.ServiceType.GET_CONVERSATIONS);
        }
    }

    private void readArguments() {
        Bundle args = getArguments();
        // Without a bundle the fields keep their values; getInt yields 0 for a missing key, so
        // isFolder then means an attachment.
        if (args != null) {
            companyId = args.getString("COMPANYID");
            isFolder = args.getInt("ISFOLDER");
            tableId = args.getString("TABLEID");
            titleName = args.getString("TITLENAME");
        }
    }

    public static DocumentMenuDialog newInstance(String companyId, int isFolder, String tableId, String title) {
        DocumentMenuDialog fragment = new DocumentMenuDialog();
        Bundle args = new Bundle();
        args.putString("COMPANYID", companyId);
        args.putInt("ISFOLDER", isFolder);
        args.putString("TABLEID", tableId);
        args.putString("TITLENAME", title);
        // Stored as fragment arguments, the values survive the framework recreating the fragment,
        // which is why readArguments reads them back instead of using fields set here.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (app == null) {
            app = App.getInstance();
        }
        readArguments();
    }

    /**
     * Rows without a true flag use GONE so they take no space, which keeps the menu height equal
     * to countVisibleMenuItems times the row height assumed in onResume.
     */
    private void setupMenuItems() {
        loadMenuFlags();
        LinearLayout button;
        button = rootView.findViewById(R.id.docMenuConversations);
        if (menuItemFlags.containsKey("DOCCONVERSATION") && menuItemFlags.get("DOCCONVERSATION")) {
            // The "ITEM:tableId" format is the contract that onClick splits on the colon.
            button.setTag("DOCCONVERSATION:" + tableId);
            button.setOnClickListener(this);
        } else {
            button.setVisibility(View.GONE);
        }
        button = rootView.findViewById(R.id.docMenuOpenWith);
        if (menuItemFlags.containsKey("OPENWITH") && menuItemFlags.get("OPENWITH")) {
            button.setTag("OPENWITH:" + tableId);
            button.setOnClickListener(this);
        } else {
            button.setVisibility(View.GONE);
        }
        button = rootView.findViewById(R.id.docMenuProperty);
        if (menuItemFlags.containsKey("DOCPROPERTY") && menuItemFlags.get("DOCPROPERTY")) {
            button.setTag("DOCPROPERTY:" + tableId);
            button.setOnClickListener(this);
        } else {
            button.setVisibility(View.GONE);
        }
        button = rootView.findViewById(R.id.docMenuDelete);
        if (menuItemFlags.containsKey("DELETEFILE") && menuItemFlags.get("DELETEFILE")) {
            button.setTag("DELETEFILE:" + tableId);
            button.setOnClickListener(this);
        } else {
            button.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView must be assigned before setupMenuItems, which looks up the rows in it.
        rootView = inflater.inflate(R.layout.dialog_document_menu, container, false);
        getDialog().requestWindowFeature(STYLE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setupMenuItems();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        View arrow = rootView.findViewById(R.id.docMenuBoxRightArrow);
        WindowManager.LayoutParams windowParams = getDialog().getWindow().getAttributes();
        if (anchorY == 0 && anchorX == 0 && anchorOffsetY == 0 && anchorExtra == 0) {
            arrow.setVisibility(View.GONE);

            windowParams.gravity = Gravity.CENTER;
            getDialog().getWindow().setAttributes(windowParams);
        } else {
            FragmentActivity activity = getActivity();
            int visibleItems = 0;
            int listFix = 0;
            // dy is used as the height of one menu row; half of dx is taken off both the window y
            // and the arrow margin.
            float dx = getResources().getDimension(R.dimen.size_12);
            float dy = getResources().getDimension(R.dimen.size_25);

            windowParams.gravity = Gravity.TOP|Gravity.END;
            windowParams.y = (int)(anchorY - anchorOffsetY - dx/2);
            windowParams.x = anchorX;
            int screenHeight = ScreenUtils.getScreenHeight(activity);
            // When the menu would run past the screen bottom, it is lifted so its end sits half a
            // row above the bottom. Example with dx 12, dy 25, anchorY 1000, anchorOffsetY 20,
            // three rows and a 1050 screen: y = 974; 1000 + 75 > 1050, so listFix = 1050 − 75 − 12
            // = 963, visibleItems = 974 − 963 = 11, and y becomes 963.
            if ((anchorY + countVisibleMenuItems() * dy) > screenHeight) {
                listFix = screenHeight - (int)(countVisibleMenuItems() * dy) - (int)dy/2;
                // visibleItems holds how far the window moved up, so the arrow can be pushed down
                // by the same amount and still point at the anchor.
                visibleItems = (windowParams.y - listFix);
                windowParams.y = listFix;
            }
            getDialog().getWindow().setAttributes(windowParams);

            arrow.setVisibility(View.VISIBLE);
            ViewGroup.MarginLayoutParams arrowParams = (ViewGroup.MarginLayoutParams) arrow.getLayoutParams();
            // Continuing the example: 11 + 20 − 6 = 25 px from the top of the menu.
            arrowParams.setMargins(0, visibleItems + anchorOffsetY - (int)dx/2, 0, 0);
            arrow.requestLayout();
        }
    }

    @Override
    public void onClick(View v) {
        String item = null;
        String id = null;
        try {
            String tag = v.getTag().toString();
            // A tag without a colon makes menu[1] throw; the outer catch only logs it, and finally
            // still dismisses.
            String[] menu = tag.split(":");
            item = menu[0];
            id = menu[1];
            if (item != null && id != null) {
                switch (item) {
                    case "OPENWITH":
                        OpenWithDialog openWithDialog = OpenWithDialog.newInstance(tableId);
                        openWithDialog.setTargetFragment(getTargetFragment(), 0);
                        openWithDialog.show(getFragmentManager(), "open_with");
                        break;
                    case "DOCCONVERSATION":
                        // The fetch service runs only for non-guests with a network; the
                        // conversation drawer is set up and toggled in every case.
                        if (!app.state.isGuest && RequestManager.getInstance().isNetworkAvailable()) {
                            openConversations();
                        }
                        ((MainActivity)getActivity()).setupConversationDrawer(companyId,isFolder == 1 ? "AttachmentFolder" : "Attachment", tableId, titleName);
                        ((MainActivity)getActivity()).toggleRightDrawer();
                        break;
                    case "DELETEFILE":
                        // Any stored version of the attachment selects the message that also
                        // mentions revisions.
                        int shareCount = AttachmentVersionDataSource.countAttachmentVersionOfAttachment(id);
                        String confirmItem = null;
                        String confirmLabel = shareCount > 0 ?
                                getString(R.string.message_delete_file_and_revisions) : getString(R.string.message_delete_file);
                        GenericDialog confirmDialog = GenericDialog.newInstance(
                                2,
                                getString(R.string.label_remove),
                                confirmLabel,
                                getString(R.string.label_no),
                                confirmItem,
                                getString(R.string.label_yes),
                                null,
                                confirmItem,"CONFIRMDELETEFILE:" + id,false
                        );
                        confirmDialog.show(getFragmentManager(), "confirm");
                        break;
                    // Any other tag, such as DOCPROPERTY, is passed whole to the activity as a
                    // StatusListener together with hostId; an activity of another type ends in a
                    // logged ClassCastException.
                    default:
                        try {
                            ((StatusListener) getActivity()).onStatus(hostId, tag);
                        } catch(Exception ex) {
                            Log.e("CDALOG", "Error passing command from " + this.getClass().getName() + " " + ex.getMessage());
                        }
                        break;
                }
            }
        } catch (Exception ex) {
            Log.d("CDALOG", "ERROR:" + ex.getMessage());
        } finally  {
            // In finally, so the menu closes after every click, including failed ones.
            dismiss();
        }
    }

    public int countVisibleMenuItems() {
        // Reloads the flags, so each call queries the data sources again; onResume calls it up to
        // twice. A folder can count at most 1, since only DOCCONVERSATION is set for it.
        loadMenuFlags();
        int n = 0;
        for (Boolean flag : menuItemFlags.values()) {
            if (flag) {
                n++;
            }
        }
        return n;
    }

    /**
     * Y comes before X in the parameters. hostId is only used to identify this menu in onStatus.
     */
    public void setAnchor(int hostId, int anchorY, int anchorX, int anchorOffsetY, int anchorExtra) {
        this.hostId = hostId;
        this.anchorY = anchorY;
        this.anchorX = anchorX;
        this.anchorOffsetY = anchorOffsetY;
        this.anchorExtra = anchorExtra;
    }
}
