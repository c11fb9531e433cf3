/*
 * Lists the meetings and previews of one day for the current company and forwards a tapped item's
 * tag to the hosting activity. newInstance stores the target id and the date as epoch
 * milliseconds, and onCreate restores them. onCreateView sets the title from the date, and
 * onResume queries the day's range and binds a fresh adapter each time the dialog resumes. Any
 * click ends in dismiss.
 */
package com.dornetix.cda.Dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dornetix.cda.Activity.CdaBaseActivity;
import com.dornetix.cda.App;
import com.dornetix.cda.DataSource.MeetingDataSource;
import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda.Models.Meeting;
import com.dornetix.cda.adapters.MeetingListAdapter;
import com.dornetix.cda3.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MeetingsDayDialog extends PriorityDialogFragment implements View.OnClickListener {
    /**
     * Overwritten by each newInstance; show passes this static instance to showDefault.
     */
    private static MeetingsDayDialog instance;

    /**
     * Routing id sent back with each command through onStatus.
     */
    private int target;
    private RecyclerView meetingList;
    private Date date;

    public static MeetingsDayDialog newInstance(int targetFragmentId, Date date) {
        instance = new MeetingsDayDialog();
        Bundle args = new Bundle();
        args.putInt("TARGET", targetFragmentId);
        // A Bundle has no Date type, so the time is stored as a long; date must not be null here.
        args.putLong("DATE", date.getTime());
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
            // Tags are expected as "command:meetingId". A tag without ":" leaves no second piece,
            // so params[1] throws and the outer catch logs it. The whole tag, not its parts, is
            // what gets forwarded.
            String[] params = v.getTag().toString().split(":");
            String command = params[0];
            String meetingId = params[1];
            if (command != null && meetingId != null) {
                try {
                    ((CdaBaseActivity) getActivity()).onStatus(target, v.getTag().toString()); //include parameters
                } catch (Exception ex) {
                    Log.e("CDALOG", "Error passing data to activity:" + ex.getMessage());
                }
            }
        } catch (Exception ex) {
            Log.d("CDALOG", "ERROR:" + ex.getMessage());
        }finally{
            // Runs in every case, so the dialog closes after any click, even one that failed.
            dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            target = args.getInt("TARGET");
            date = new Date(args.getLong("DATE"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_multiple_meeting_calendar_day, container, false);

        /** Turning off the title of the dialog. */
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        meetingList = view.findViewById(R.id.MMCDMeetingList);
        TextView tvDate = (TextView) view.findViewById(R.id.MMCDDate);
        // Full weekday, two-digit day and full month name in the app locale, for example "Monday
        // 05 March".
        SimpleDateFormat inputLongFormatTitle = new SimpleDateFormat("EEEE dd MMMM", LocaleManager.locale);
        if (date != null) {
            tvDate.setText(inputLongFormatTitle.format(date));
        } else {
            tvDate.setText("");
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        getView();

        // Calendar.add rolls over month ends, so 31 January becomes 1 February for the upper
        // bound.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DAY_OF_MONTH, 1);
        Date nextDay = cal.getTime();

        ArrayList<Meeting> allMeetings = MeetingDataSource.getAllMeetingAndAllPreviewsBetween(date, nextDay, App.getInstance().state.currentCompany);

        // Passing this as the listener routes item clicks to onClick.
        RecyclerView.Adapter adapter = new MeetingListAdapter(getActivity(), allMeetings, this);
        adapter.notifyDataSetChanged();
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        meetingList.setLayoutManager(llm);
        meetingList.setHasFixedSize(false);
        meetingList.setAdapter(adapter);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        showDefault(instance, manager, tag);
    }

}
