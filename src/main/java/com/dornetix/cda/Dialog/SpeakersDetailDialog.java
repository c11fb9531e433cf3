/*
 * Shows the speakers of one meeting point in a popup that is either centered or placed beside the
 * view that opened it, with an arrow pointing at that view. newInstance packs the meeting point
 * id, the speaker-time switch and the caller's position and size into arguments, which onCreate
 * copies into fields. onCreateView loads and fills the meeting point and binds the speaker list.
 * onResume then places the window and the arrow from the saved coordinates.
 */
package com.dornetix.cda.Dialog;

import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dornetix.cda.DataSource.MeetingPointDataSource;
import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda.Models.MeetingPoint;
import com.dornetix.cda.Utils.ScreenUtils;
import com.dornetix.cda3.R;

public class SpeakersDetailDialog extends PriorityDialogFragment {
    /**
     * The dialog made by the latest newInstance call, which show passes to showDefault.
     */
    private static SpeakersDetailDialog instance;
    private String meetingPointId;
    /**
     * Controls whether the total estimated time row is shown, and is also passed to the adapter.
     */
    private boolean speakerTimeActive;

    /**
     * Caller position and size; when all four are zero, the dialog is centered and shows no arrow.
     */
    public int right = 0;
    public int top = 0;
    public int callerHeight = 0;
    public int callerWidth = 0;

    public SpeakersDetailDialog() { }

    public static SpeakersDetailDialog newInstance(int targetFragmentId, String meetingPointId, boolean speakersActive, boolean speakerTimeActive, int top, int right, int callerHeight, int callerWidth) {
        instance = new SpeakersDetailDialog();
        Bundle args = new Bundle();
        args.putInt("TARGET", targetFragmentId);
        args.putString("MEETINGPOINTID", meetingPointId);
        args.putBoolean("SPEAKERSACTIVE", speakersActive);
        args.putBoolean("SPEAKERTIMEACTIVE", speakerTimeActive);
        args.putInt("TOP", top);
        args.putInt("RIGHT", right);
        args.putInt("CALLERHEIGHT", callerHeight);
        args.putInt("CALLERWIDTH", callerWidth);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void showDialog(FragmentManager fragmentManager, String tag) {
        // Calls the superclass show directly, bypassing the show override below.
        super.show(fragmentManager, tag);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            bundle.getInt("TARGET");
            meetingPointId = bundle.getString("MEETINGPOINTID");
            bundle.getBoolean("SPEAKERSACTIVE");
            speakerTimeActive = bundle.getBoolean("SPEAKERTIMEACTIVE");

            top = bundle.getInt("TOP");
            right = bundle.getInt("RIGHT");

            callerHeight = bundle.getInt("CALLERHEIGHT");
            callerWidth = bundle.getInt("CALLERWIDTH");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_speakers_detail, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        // The meeting point is fetched by id and filled by the data source before its speakers are
        // read.
        MeetingPoint currentMp = MeetingPointDataSource.getMeetingPointById(meetingPointId);
        MeetingPointDataSource.FillMeetingPoint(currentMp);

        TextView tvMPTitle = (TextView) view.findViewById(R.id.tvMPTitle);
        tvMPTitle.setBackgroundColor(ThemeStorage.getAccentColor());

        View llMPTotalTime = view.findViewById(R.id.llMPTotalTime);
        RecyclerView rvSpeakerList = (RecyclerView) view.findViewById(R.id.rvSpeakercontainer);
        View tvNoSpeaker = view.findViewById(R.id.tvNoSpeaker);
        TextView tvTotalTime = (TextView) view.findViewById(R.id.tvSDDTotalTime);

        // When no meeting point is found, the layout stays as it was inflated.
        if (currentMp != null) {
            if (currentMp.speakers != null && currentMp.speakers.size() != 0) {
                if (speakerTimeActive) {
                    llMPTotalTime.setVisibility(View.VISIBLE);
                    // getQuantityString picks the plural form for totalTime and also formats that
                    // number into it, so 1 gives the singular minute text and 12 the plural.
                    int totalTime = currentMp.getEstimatedTime();
                    String totalTimeString = getResources().getQuantityString(R.plurals.plural_minute, totalTime, totalTime);
                    tvTotalTime.setText(totalTimeString);
                } else {
                    llMPTotalTime.setVisibility(View.GONE);
                }

                com.dornetix.cda.adapters.SpeakerDetailAdapter adapter = new com.dornetix.cda.adapters.SpeakerDetailAdapter(getActivity(), currentMp, speakerTimeActive);
                LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
                rvSpeakerList.setLayoutManager(layoutManager);
                rvSpeakerList.setHasFixedSize(true);
                rvSpeakerList.setAdapter(adapter);
            } else {
                // With no speakers, the list and the total time text are hidden and the empty
                // message is shown.
                rvSpeakerList.setVisibility(View.GONE);
                tvTotalTime.setVisibility(View.GONE);
                tvNoSpeaker.setVisibility(View.VISIBLE);
            }
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Placement happens here because both the dialog window and the fragment view exist by the
        // time onResume runs.
        View rightArrow = getView().findViewById(R.id.notesBoxRightArrow);
        WindowManager.LayoutParams layoutParams = getDialog().getWindow().getAttributes();
        if (top == 0 && right == 0 && callerHeight == 0 && callerWidth == 0) {
            rightArrow.setVisibility(View.GONE);

            layoutParams.gravity = Gravity.CENTER;
            getDialog().getWindow().setAttributes(layoutParams);
        } else {
            FragmentActivity act = getActivity();
            // With TOP|END gravity, x counts from the right edge of the screen and y from the top.
            layoutParams.gravity = Gravity.TOP | Gravity.END;

            // Example: if size_15 resolves to 30 px, top 800 and callerHeight 40 give y = 800 - 40
            // - 15 = 745, and right 200 gives x = 185.
            layoutParams.y = (int) (top - callerHeight - getResources().getDimension(R.dimen.size_15) / 2f);
            layoutParams.x = (int) (right - getResources().getDimension(R.dimen.size_15) / 2f);


            int minHeight = 0;
            // The minimum height assumed for the dialog depends on orientation and is used only
            // for the overflow check below.
            if (ScreenUtils.getOrientation(getActivity()) == Configuration.ORIENTATION_PORTRAIT) {
                minHeight = (int) getResources().getDimension(R.dimen.size_220);
            } else {
                minHeight = (int) getResources().getDimension(R.dimen.size_200);
            }

            // Keep the dialog on screen; the arrow is shifted by the same amount
            int screenHeight = ScreenUtils.getScreenHeight(act);
            int yCorrection = 0;
            // Example: with screenHeight 1000, minHeight 440, spacing_20 at 40 px and top 800, 800
            // + 440 > 1000, so newTop = 520. With y at 745 this gives yCorrection = 225, the
            // distance the dialog moved up.
            if (top + minHeight > screenHeight) {
                int newTop = screenHeight - minHeight - (int) getResources().getDimension(R.dimen.spacing_20);
                yCorrection = layoutParams.y - newTop;
                layoutParams.y = newTop;
            }
            getDialog().getWindow().setAttributes(layoutParams);

            rightArrow.setVisibility(View.VISIBLE);
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) rightArrow.getLayoutParams();
            // The arrow's top margin is callerHeight plus half of size_10, plus yCorrection when
            // the dialog was moved up, so the arrow still lines up with the caller.
            if (yCorrection == 0) {
                marginLayoutParams.setMargins(0, callerHeight + ((int) getResources().getDimension(R.dimen.size_10) / 2), 0, 0);
            } else {
                marginLayoutParams.setMargins(0, yCorrection + callerHeight + ((int) getResources().getDimension(R.dimen.size_10) / 2), 0, 0);
            }
            rightArrow.requestLayout();
        }
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        // Routes through showDefault with the static instance instead of calling show directly.
        showDefault(instance, fragmentManager, tag);
    }
}
