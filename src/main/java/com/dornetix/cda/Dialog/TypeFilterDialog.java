/*
 * Shows a popup of six independent on/off filters for news categories, each with a check icon that
 * is visible while the filter is on. newInstance puts the target code, the six flags and the
 * anchor position and width into the arguments. onCreate copies them into fields, onCreateView
 * wires the rows and sets each icon, and onResume places the window at the anchor. Each tap flips
 * one flag, writes it back to the arguments, updates its icon and forwards the view's tag to the
 * hosting activity, leaving the dialog open for more toggles. The screen orientation is pinned
 * while a click is handled.
 */
package com.dornetix.cda.Dialog;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentManager;

import com.dornetix.cda.callback.StatusListener;
import com.dornetix.cda3.R;

public class TypeFilterDialog extends PriorityDialogFragment implements View.OnClickListener {

    /**
     * Replaced on every newInstance call and passed to showDefault in show, whichever object show
     * is called on.
     */
    private static TypeFilterDialog instance;
    private View genericIcon;
    private View priorityIcon;
    private View genDocIcon;
    private View meetingIcon;
    private View usersIcon;
    private View systemIcon;
    /**
     * One of the six toggle states; each is mirrored into the arguments under its upper-case key
     * whenever it changes.
     */
    private boolean generic;
    private int top;
    private int left;
    private int targetCode;
    private boolean priority;
    private boolean genDoc;
    private boolean system;
    private boolean meeting;
    private boolean users;
    private int width;
    /**
     * Guards onClick against handling a click while another is still in progress.
     */
    private boolean clickInProgress=false;

    /**
     * The message carries only the tag, not the new flag value, so the same tag is sent whether a
     * filter turned on or off. A non-StatusListener activity or a null tag is only logged.
     */
    private void notifyCommand(View view) {
        try {
           ((StatusListener)getActivity()).onStatus(targetCode, view.getTag().toString());
        } catch (Exception ex) {
            Log.e("CDALOG", "Error passing command from NewsOptionsTypeFilterDialog" + ex.getMessage());
        }
    }

    /**
     * Returns 0 when the platform has no status_bar_height dimension; the value is subtracted from
     * window y in onResume.
     */
    private int getStatusBarHeight() {
        int statusBarHeight = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    /**
     * The flags give the initial state of each toggle. top, left and width describe the anchor
     * view and are used only for placement in onResume.
     */
    public static TypeFilterDialog newInstance(int target ,boolean generic,boolean priority,boolean genDoc,boolean meeting,boolean users,boolean system, int top, int left,int width) {
        instance = new TypeFilterDialog();
        Bundle args = new Bundle();
        args.putInt("TARGET", target);
        args.putBoolean("GENERIC",generic);
        args.putBoolean("PRIORITY",priority);
        args.putBoolean("GENDOC",genDoc);
        args.putBoolean("MEETING",meeting);
        args.putBoolean("USERS",users);
        args.putBoolean("SYSTEM",system);
        args.putInt("TOP", top);
        args.putInt("LEFT", left);
        args.putInt("WIDTH",width);
        instance.setArguments(args);
        return instance;
    }

    /**
     * Goes straight to the base show, not through the showDefault route taken by show below.
     */
    @Override
    public void showDialog(FragmentManager fm, String tag) {
        super.show(fm, tag);
    }

    @Override
    public void onClick(View view) {
        // The lock is taken before the in-progress check, so an ignored click returns with the
        // orientation still fixed.
        lockOrientation();
        if (clickInProgress) {
            return;
        }
        clickInProgress = true;
        try {
            // A tag must contain a colon, for example "GENERIC:x"; otherwise split[1] throws and
            // only the catch below runs.
            String[] split = view.getTag().toString().split(":");
            String command = split[0];
            String value = split[1];
            if (command == null || value == null) return;
            switch (command) {
                case "GENERIC":
                    // Each case flips its flag, so tapping "PRIORITY" twice returns the flag to
                    // its starting value and sends the same tag twice.
                    generic = !generic;
                    // Saving into the arguments lets a recreated dialog show the current toggles
                    // rather than the ones given to newInstance.
                    getArguments().putBoolean("GENERIC",generic);
                    // INVISIBLE rather than GONE keeps the icon's space, so rows do not shift when
                    // a filter is toggled.
                    genericIcon.setVisibility(generic ? View.VISIBLE : View.INVISIBLE);
                    notifyCommand(view);
                    break;
                case "PRIORITY":
                    priority = !priority;
                    getArguments().putBoolean("PRIORITY",priority);
                    priorityIcon.setVisibility((priority) ? View.VISIBLE : View.INVISIBLE);
                    notifyCommand(view);
                    break;
                case "GENDOC":
                    genDoc = !genDoc;
                    getArguments().putBoolean("GENDOC",genDoc);
                    genDocIcon.setVisibility((genDoc) ? View.VISIBLE : View.INVISIBLE);
                    notifyCommand(view);
                    break;
                case "MEETING" :
                    meeting = !meeting;
                    getArguments().putBoolean("MEETING",meeting);
                    meetingIcon.setVisibility((meeting) ? View.VISIBLE : View.INVISIBLE);
                    notifyCommand(view);
                    break;
                case "USERS":
                    users = !users;
                    getArguments().putBoolean("USERS",users);
                    usersIcon.setVisibility((users) ? View.VISIBLE : View.INVISIBLE);
                    notifyCommand(view);
                    break;
                case "SYSTEM" :
                    system = !system;
                    getArguments().putBoolean("SYSTEM",system);
                    systemIcon.setVisibility((system) ? View.VISIBLE : View.INVISIBLE);
                    notifyCommand(view);
                    break;
                // Any other command is forwarded and also closes the dialog, unlike the six
                // toggles, which leave it open.
                default:
                    notifyCommand(view);
                    dismiss();
                    break;
            }
        } catch (Exception ex) {
            Log.d("CDALOG", "ERROR:" + ex.getMessage());
        }
        clickInProgress = false;
        unlockOrientation();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // No defaults are given, so missing keys leave the int fields at 0 and the flags
            // false.
            targetCode =args.getInt("TARGET");
            generic = args.getBoolean("GENERIC");
            priority = args.getBoolean("PRIORITY");
            genDoc = args.getBoolean("GENDOC");
            meeting = args.getBoolean("MEETING");
            users = args.getBoolean("USERS");
            system = args.getBoolean("SYSTEM");
            top=args.getInt("TOP");
            left =args.getInt("LEFT");
            width = args.getInt("WIDTH");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_news_options_type_filter, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        rootView.findViewById(R.id.ONTGeneric).setOnClickListener(this);
        rootView.findViewById(R.id.ONTPriority).setOnClickListener(this);
        rootView.findViewById(R.id.ONTGenDoc).setOnClickListener(this);
        rootView.findViewById(R.id.ONTMeeting).setOnClickListener(this);
        rootView.findViewById(R.id.ONTUsers).setOnClickListener(this);
        rootView.findViewById(R.id.ONTSystem).setOnClickListener(this);
        genericIcon = rootView.findViewById(R.id.ivONTGeneric);
        // Each icon starts in the state of its flag as read in onCreate.
        genericIcon.setVisibility((generic) ? View.VISIBLE : View.INVISIBLE);
        priorityIcon = rootView.findViewById(R.id.ivONTPriority);
        priorityIcon.setVisibility((priority) ? View.VISIBLE : View.INVISIBLE);
        genDocIcon =  rootView.findViewById(R.id.ivONTGenDoc);
        genDocIcon.setVisibility((genDoc) ? View.VISIBLE : View.INVISIBLE);
        meetingIcon = rootView.findViewById(R.id.ivONTMeeting);
        meetingIcon.setVisibility((meeting) ? View.VISIBLE : View.INVISIBLE);
        usersIcon = rootView.findViewById(R.id.ivONTUsers);
        usersIcon.setVisibility((users) ? View.VISIBLE : View.INVISIBLE);
        systemIcon = rootView.findViewById(R.id.ivONTSystem);
        systemIcon.setVisibility((system) ? View.VISIBLE : View.INVISIBLE);
        return rootView;
    }



    @Override
    public void onResume() {
        super.onResume();
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            // Uses absolute top-left placement, matching the offsets worked out below.
            params.gravity= Gravity.TOP | Gravity.START;
            // Raises the window by half of size_5 plus the status bar height; for example, top
            // 500, size_5 = 10px and a bar of 60px give 435.
            params.y = top-((int) ((getResources().getDimension(R.dimen.size_5) )/2))-getStatusBarHeight();
            // Shifts left by half the difference between the size_180 width and the anchor width;
            // for example, left 200, width 80 and size_180 at 360px give 200 - 140 = 60.
            params.x = left-((int)((getResources().getDimension(R.dimen.size_180)-width)/2));
        getDialog().getWindow().setAttributes(params);

    }

    @Override
    public void show(FragmentManager manager, String tag) {
          showDefault(instance,manager,tag);
    }

    // Fixes the activity to its current screen orientation
    protected void lockOrientation() {
        Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int rotation = display.getRotation();
        int currentOrientation = getResources().getConfiguration().orientation;
        int orientation = 0;
        // Pairing rotation with the reported orientation tells whether the display's natural
        // orientation is portrait (this branch) or landscape (the else branch).
        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && currentOrientation == Configuration.ORIENTATION_PORTRAIT) ||
                ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
                        && currentOrientation == Configuration.ORIENTATION_LANDSCAPE)) {
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
            }

        } else {

            // For a landscape-natural display, rotation 270 falls to the default and becomes plain
            // portrait.
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        }
        // Holds the chosen orientation until unlockOrientation runs at the end of onClick.
        getActivity().setRequestedOrientation(orientation);

    }

    /**
     * Restores SCREEN_ORIENTATION_UNSPECIFIED so that the activity can rotate freely again.
     */
    protected void unlockOrientation() {
        Activity parent = getActivity();
        parent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
