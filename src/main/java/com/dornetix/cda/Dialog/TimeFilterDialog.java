/*
 * Shows a small popup of four mutually exclusive date-range filters, with a check icon marking the
 * active one. newInstance stores the target code, anchor position, anchor width and current filter
 * in the arguments; onCreate reads them, onCreateView wires the four rows and sets the icons, and
 * onResume places the window over the anchor. A tap maps its tag command to a filter code from -1
 * to 2, saves it back into the arguments, forwards the tag to the hosting activity and closes the
 * dialog. The screen orientation is pinned while each click is handled.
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

public class TimeFilterDialog extends PriorityDialogFragment implements View.OnClickListener {

    /**
     * Replaced by every newInstance call; show passes this static value on rather than the
     * receiving object.
     */
    private static TimeFilterDialog instance;
    private View last30DaysIcon;
    private View last3MonthsIcon;
    private View currentMonthIcon;
    private View noFilterIcon;
    private int top;
    private int left;
    private int targetCode;
    private int width;
    /**
     * Active filter code: -1 no filter, 0 current month, 1 last 30 days, 2 last three months, as
     * mapped in onClick. Any other value hides all four icons.
     */
    private int typeFilter;
    /**
     * Set while a click is being handled, so that a second click during that time is ignored.
     */
    private boolean clickInProgress=false;

    /**
     * Forwards the clicked view's whole tag unchanged under targetCode. If the activity is not a
     * StatusListener, or the tag is null, the exception is only logged.
     */
    private void notifyCommand(View view) {
        try {
            ((StatusListener)getActivity()).onStatus(targetCode, view.getTag().toString());
        } catch (Exception ex) {
            Log.e("CDALOG", "Error passing command from NewsOptionsTypeFilterDialog" + ex.getMessage());
        }
    }

    /**
     * Looks up the platform's status bar height by resource name; returns 0 when no such resource
     * exists.
     */
    private int getStatusBarHeight() {
        int statusBarHeight = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    public static TimeFilterDialog newInstance(int target, int top, int left,int width, int typeFilter) {
        instance = new TimeFilterDialog();
        Bundle args = new Bundle();
        args.putInt("TARGET", target);
        args.putInt("TOP", top);
        args.putInt("LEFT", left);
        args.putInt("WIDTH",width);
        args.putInt("TYPE_FILTER",typeFilter);
        instance.setArguments(args);
        return instance;
    }

    /**
     * Writing the code into the arguments keeps the choice if the fragment is recreated. The icons
     * are updated before dismiss, and the activity is notified first.
     */
    private void applyFilter(int filterMode,View view) {
        typeFilter = filterMode;
        getArguments().putInt("TYPE_FILTER",typeFilter);
        notifyCommand(view);
        noFilterIcon.setVisibility((typeFilter == -1) ? View.VISIBLE : View.GONE);
        currentMonthIcon.setVisibility((typeFilter == 0) ? View.VISIBLE : View.GONE);
        last30DaysIcon.setVisibility((typeFilter == 1) ? View.VISIBLE : View.GONE);
        last3MonthsIcon.setVisibility((typeFilter == 2) ? View.VISIBLE : View.GONE);
        this.dismiss();

    }

    /**
     * Calls the base show directly, bypassing the showDefault path that this class's show override
     * uses.
     */
    @Override
    public void showDialog(FragmentManager fm, String tag) {
        super.show(fm, tag);
    }

    @Override
    public void onClick(View view) {
        // Locks the orientation so that a rotation cannot recreate the activity and dialog while
        // the command is delivered. Note that the early return below leaves the lock in place.
        lockOrientation();
        if (clickInProgress) {
            return;
        }
        clickInProgress = true;
        try {
            // Expects "COMMAND:VALUE" tags; only the command part picks the filter, and a tag
            // without a colon throws into the catch.
            String[] split = view.getTag().toString().split(":");
            String command = split[0];
            String value = split[1];
            if (command == null || value == null) return;
            switch (command) {
                case "NOFILTER":
                    applyFilter(-1,view);
                    break;
                case "CURRENTMONTH":
                    applyFilter(0,view);
                    break;
                case "LAST30DAYS":
                    applyFilter(1,view);
                    break;
                case "LAST3MONTHS":
                    applyFilter(2,view);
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
            // A stored value of 0 or less keeps the field at its default of 0, the same as a
            // missing key.
            if (args.getInt("TARGET", -1) > 0) {
                targetCode = args.getInt("TARGET");
            }
            if (args.getInt("TOP", -1) > 0) {
                top = getArguments().getInt("TOP");
            }
            if (args.getInt("LEFT", -1) > 0) {
                left = getArguments().getInt("LEFT");
            }
            if (args.getInt("WIDTH", -1) > 0) {
                width = getArguments().getInt("WIDTH");
            }
            // A missing TYPE_FILTER means no filter (-1), so the no-filter row is checked.
            typeFilter = getArguments().getInt("TYPE_FILTER",-1);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_news_options_time_filter, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        rootView.findViewById(R.id.ONTNoFilter).setOnClickListener(this);
        rootView.findViewById(R.id.ONTCurrentMonth).setOnClickListener(this);
        rootView.findViewById(R.id.ONTLast30Days).setOnClickListener(this);
        rootView.findViewById(R.id.ONTLast3Months).setOnClickListener(this);

        noFilterIcon = rootView.findViewById(R.id.ivONTNoFilter);
        currentMonthIcon = rootView.findViewById(R.id.ivONTCurrentMonth);
        last30DaysIcon = rootView.findViewById(R.id.ivONTLast30Days);
        last3MonthsIcon = rootView.findViewById(R.id.ivONTLast3Months);
        noFilterIcon.setVisibility((typeFilter==-1)? View.VISIBLE :View.GONE);
        currentMonthIcon.setVisibility((typeFilter==0)? View.VISIBLE :View.GONE);
        last30DaysIcon.setVisibility((typeFilter==1)? View.VISIBLE :View.GONE);
        last3MonthsIcon.setVisibility((typeFilter==2)? View.VISIBLE :View.GONE);



        return rootView;
    }



    @Override
    public void onResume() {
        super.onResume();
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            // Places the window by absolute offsets from the top-left, which is what the computed
            // x and y below assume.
            params.gravity= Gravity.TOP | Gravity.START;
            // Lifts the window by half the size_5 dimension and by the status bar height, because
            // window y is measured below the status bar; for example, top 400, size_5 = 10px and a
            // bar of 48px give 347.
            params.y = top-((int) ((getResources().getDimension(R.dimen.size_5) )/2))-getStatusBarHeight();
            // Centres the size_180-wide popup over the anchor; for example, left 300, width 100
            // and size_180 resolving to 360px give 300 - 130 = 170.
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
        // Rotation 0 or 180 in portrait, or 90 or 270 in landscape, means the display's natural
        // orientation is portrait, so rotations map directly. Otherwise the natural orientation is
        // landscape and the mapping below is shifted.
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

            // On a display that is landscape by nature, rotation 0 is landscape and rotation 90 is
            // reverse portrait, and so on around the circle.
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
        // A fixed requested orientation stops sensor rotation until unlockOrientation resets it.
        getActivity().setRequestedOrientation(orientation);

    }

    /**
     * UNSPECIFIED hands the orientation choice back to the system, undoing lockOrientation.
     */
    protected void unlockOrientation() {
        Activity parent = getActivity();
        parent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
