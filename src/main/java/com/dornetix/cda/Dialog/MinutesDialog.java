/*
 * A dropdown offering a meeting's draft and final minutes. onCreateView looks up both reports,
 * shows a row for each one that exists with a tinted badge when it is new, and marks new ones
 * read. When neither exists it shows a clickable "no minute" text instead. onResume pins the
 * window below the anchor and shifts the arrow over it. Any click passes the view's tag to the
 * activity as a StatusListener with the target id and then dismisses.
 */
package com.dornetix.cda.Dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import com.dornetix.cda.App;
import com.dornetix.cda.DataSource.AttachmentDataSource;
import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda.Models.Attachment;
import com.dornetix.cda.Utils.ViewUtils;
import com.dornetix.cda.callback.StatusListener;
import com.dornetix.cda3.R;

public class MinutesDialog extends PriorityDialogFragment implements View.OnClickListener {
    /**
     * Overwritten by each newInstance; show hands this static instance to showDefault.
     */
    private static MinutesDialog instance;

    private View rootView;
    /**
     * Anchor top and width used by onResume to place the window and the arrow.
     */
    private int top;
    private int width;
    private int target;
    private String meetingId;

    public static MinutesDialog newInstance(int targetFragmentId, String meetingId, int top, int left, int width) {
        instance = new MinutesDialog();
        Bundle args = new Bundle();
        args.putString("MEETINGID", meetingId);
        args.putInt("TOP", top);
        args.putInt("RIGHT", left);
        args.putInt("WIDTH", width);
        args.putInt("TARGET", targetFragmentId);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void showDialog(FragmentManager fm, String tag) {
        super.show(fm, tag);
    }

    @Override
    public void onClick(View v) {
        /*
         * 1) Get the command clicked
         * 2) Call on onStatus(cmd) on the specified target
         * 3) If the target is not supporting onStatus(), the status will not fire.
         */
        try {
            // The tag string itself is the command. A view with no tag throws here; the outer
            // catch logs it and the finally still dismisses.
            String cmd = v.getTag().toString();
            try {
                // If the activity is not a StatusListener, the cast throws; the inner catch logs
                // it and the dialog still closes.
                StatusListener l = ((StatusListener) getActivity());
                l.onStatus(target, cmd);
            } catch (Exception ex) {
                Log.e("CDALOG", "Error passing command from MinutesDialogFragment" + ex.getMessage());
            }
        } catch (Exception ex) {
            Log.d("CDALOG", "ERROR:" + ex.getMessage());
        }finally{
            dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            meetingId = getArguments().getString("MEETINGID");
            top = getArguments().getInt("TOP");
            getArguments().getInt("RIGHT");
            width = getArguments().getInt("WIDTH");
            target = getArguments().getInt("TARGET");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_minutes, container, false);

        /** Turning off the title of the dialog. */
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Attachment draftReport = AttachmentDataSource.getMeetingDraftReport(meetingId,false);
        Attachment finalReport = AttachmentDataSource.getMeetingFinalReport(meetingId,false);

        // One separator sits between the two rows and is hidden when either row is missing, so it
        // only shows when both are present.
        View separator = rootView.findViewById(R.id.vMinutesSeparator);

        View draftMinute = rootView.findViewById(R.id.llDraftMinuteDialog);
        ImageView ivDraftMinuteNews = (ImageView) rootView.findViewById(R.id.ivDraftMinuteNews);
        if (draftReport != null) {
            if (draftMinute != null) {
                draftMinute.setVisibility(View.VISIBLE);
                draftMinute.setOnClickListener(this);
                // The badge is shown for this opening even though the report is marked read
                // straight away. The mark is only sent when a current company is set.
                if (draftReport.isNewFeed) {
                    ivDraftMinuteNews.setVisibility(View.VISIBLE);
                    ViewUtils.setTint(ivDraftMinuteNews, ThemeStorage.getErrorColor());
                    if (App.getInstance().state.currentCompany != null) {
                        App.getInstance().state.markObjectRead(draftReport.atid, 9, draftReport.meetingId, "");
                    }
                } else {
                    ivDraftMinuteNews.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            //no draft minute, so hide as well the separator
            if (draftMinute != null) {
                draftMinute.setVisibility(View.GONE);
            }
            if (separator != null) {
                separator.setVisibility(View.GONE);
            }
        }

        // Same handling as the draft row, with its own read-mark code.
        View finalMinute = rootView.findViewById(R.id.llFinalMinuteDialog);
        ImageView ivFinalMinuteNews = (ImageView) rootView.findViewById(R.id.ivFinalMinuteNews);
        if (finalReport != null) {
            if (finalMinute != null) {
                finalMinute.setVisibility(View.VISIBLE);
                finalMinute.setOnClickListener(this);
                if (finalReport.isNewFeed) {
                    ivFinalMinuteNews.setVisibility(View.VISIBLE);
                    ViewUtils.setTint(ivFinalMinuteNews, ThemeStorage.getErrorColor());
                    if (App.getInstance().state.currentCompany != null) {
                        App.getInstance().state.markObjectRead(finalReport.atid, 10, finalReport.meetingId, "");
                    }
                } else {
                    ivFinalMinuteNews.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            //no final minute, so hide as well the separator
            if (finalMinute != null) {
                finalMinute.setVisibility(View.GONE);
            }
            if (separator != null) {
                separator.setVisibility(View.GONE);
            }
        }

        // When neither report exists, the message is shown and made clickable, so tapping it also
        // forwards its tag and closes the dialog.
        if (draftReport == null && finalReport == null) {
            View tvNoMinute = rootView.findViewById(R.id.tvNoMinuteDialog);
            tvNoMinute.setVisibility(View.VISIBLE);
            tvNoMinute.setOnClickListener(this);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        WindowManager.LayoutParams wlp = getDialog().getWindow().getAttributes();
        wlp.gravity = Gravity.START | Gravity.TOP;

        //now get the white box and position the arrow in the correct place
        View arrow = (View) rootView.findViewById(R.id.minuteBoxUpArrow);
        // For example, top 120 and a status bar of 24 give y = 144.
        wlp.y = top + getStatusBarHeight();
        // The window starts at the left edge; the arrow, not the window, is aligned to the anchor.
        wlp.x = 0;

        getDialog().getWindow().setAttributes(wlp);

        if (arrow != null) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) arrow.getLayoutParams();
            int boxRightOffset = (int)getResources().getDimension(R.dimen.size_20);
            // The arrow's right margin is half the anchor width plus size_20; for example, width
            // 80 and an offset of 20 give 60.
            layoutParams.setMargins(0, 0, (width / 2) + boxRightOffset, 0);
            arrow.requestLayout();
        }
    }

    /**
     * Looks up the platform's "status_bar_height" dimension by name; getIdentifier returns 0 when
     * it is absent, so the result stays 0.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Passes the static instance, not this.
        showDefault(instance, manager, tag);
    }

}
