/*
 * Binds a list of meetings to rows showing subject, location and start time, with one click
 * listener shared by every row. The listener can tell rows apart by the tag set on each row's
 * container. A null list is shown as empty.
 */
package com.dornetix.cda.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda.Models.Meeting;
import com.dornetix.cda3.R;

import java.text.SimpleDateFormat;
import java.util.List;

public class MeetingListAdapter extends RecyclerView.Adapter<MeetingListAdapter.MeetingViewHolder> {

    private List<Meeting> meetings;
    private Context context;

    /**
     * Shared by all rows; it receives the container view, whose tag carries the meeting id.
     */
    private View.OnClickListener clickListener;

    public MeetingListAdapter(Context context, List<Meeting> meetings, View.OnClickListener listener){
        this.context = context;
        this.meetings = meetings;
        this.clickListener = listener;
    }

    class MeetingViewHolder extends RecyclerView.ViewHolder{

        private View containerView;
        private TextView subjectView;
        private TextView locationView;
        private TextView startTimeView;

        MeetingViewHolder(View itemView){
            super(itemView);

            containerView = itemView.findViewById(R.id.MMCDMeetingAdapterContainer);
            subjectView = (TextView) itemView.findViewById(R.id.MMCDMeetingAdapterSubject);
            locationView = (TextView) itemView.findViewById(R.id.MMCDMeetingAdapterLocation);
            startTimeView = (TextView) itemView.findViewById(R.id.MMCDMeetingAdapterStartTime);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull MeetingListAdapter.MeetingViewHolder holder, int position) {
        Meeting meeting = meetings.get(position);
        // The tag has the form MID:<mid>, so mid 42 gives MID:42. This lets the shared listener
        // identify the meeting.
        holder.containerView.setTag(String.format("MID:%s", meeting.mid));
        holder.containerView.setOnClickListener(clickListener);

        // Null fields are written as empty text so a recycled row does not keep the previous
        // meeting's values.
        if(meeting.subject != null){
            holder.subjectView.setText(meeting.subject);
        }else{
            holder.subjectView.setText("");
        }

        if(meeting.locationName != null){
            holder.locationView.setText(meeting.locationName);
        }else{
            holder.locationView.setText("");
        }

        // Shows the start time only, as 24-hour hours and minutes in the app's locale, such as
        // 09:05.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", LocaleManager.locale);
        if(meeting.startDate != null){
            holder.startTimeView.setText(sdf.format(meeting.startDate));
        }else{
            holder.startTimeView.setText("");
        }
    }

    @NonNull
    @Override
    public MeetingListAdapter.MeetingViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_mmcd_meeting,parent,false);
        return new MeetingViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return meetings != null ? meetings.size() : 0;
    }

}
