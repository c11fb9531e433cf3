/*
 * Shows a list of meeting points in a RecyclerView. The list drops points whose meetingPointType
 * is 2 and keeps null entries, which render as a separate row labelled with
 * R.string.non_associare_audio. The constructor builds the filtered list once, onCreateViewHolder
 * inflates adapter_assign_meeting_point, and onBindViewHolder fills each row by position. Taps go
 * to two RxJava PublishSubjects, one carrying the tapped point and one carrying 0 for the null
 * row, which callers reach through pointSelections and spacingSelections. A PublishSubject does
 * not replay, so subscribers only see taps made after they subscribe.
 */
package com.dornetix.cda.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dornetix.cda.Models.MeetingPoint;
import com.dornetix.cda3.R;

import java.util.ArrayList;
import java.util.List;

public class MeetingPointAdapter2 extends RecyclerView.Adapter<MeetingPointAdapter2.MeetingPointViewHolder> {


    /**
     * Looks up the row's views once when the holder is created, so binding does not search the
     * layout again.
     */
    class MeetingPointViewHolder extends RecyclerView.ViewHolder {
        private View itemView;
        private TextView spacingLevel;
        private TextView pointNumber;
        private TextView pointTitle;
        private View separator;

        MeetingPointViewHolder(View view) {
            super(view);
            itemView = view;

            spacingLevel = view.findViewById(R.id.tvSpacingLevel);
            pointNumber = view.findViewById(R.id.tvMeetingPointNumber);
            pointTitle = view.findViewById(R.id.tvMeetingPointTitle);
            separator = view.findViewById(R.id.vSeparatorMP);
        }
    }

    private Context context;
    /**
     * The filtered copy built in the constructor, so later changes to the caller's list do not
     * reach it.
     */
    private List<MeetingPoint> points;

    /**
     * Hot streams: each tap goes to whoever is subscribed at that moment and is not kept for later
     * subscribers.
     */
    private final io.reactivex.rxjava3.subjects.PublishSubject<MeetingPoint> pointSelected = io.reactivex.rxjava3.subjects.PublishSubject.create();
    private final io.reactivex.rxjava3.subjects.PublishSubject<Integer> spacingSelected = io.reactivex.rxjava3.subjects.PublishSubject.create();


    public MeetingPointAdapter2(Context context, List<MeetingPoint> meetingPoints) {
        this.context = context;
        points = new ArrayList<>();
        for (MeetingPoint mp : meetingPoints) {
            // skip meeting points of type 2
            if (mp == null || mp.meetingPointType != 2)
                points.add(mp);
        }
    }

    private void emitPointClick(MeetingPoint point, View view) {
        pointSelected.onNext(point);
    }

    private void emitSpacingClick(View view) {
        // The null row has no point to send, so a constant 0 signals that it was tapped.
        spacingSelected.onNext(0);
    }

    public io.reactivex.rxjava3.core.Observable<MeetingPoint> pointSelections() {
        return pointSelected;
    }

    public io.reactivex.rxjava3.core.Observable<Integer> spacingSelections() {
        return spacingSelected;
    }



    @Override
    public int getItemCount() {
        return points != null ? points.size() : 0;
    }

    @Override
    public void onBindViewHolder(MeetingPointViewHolder holder, int position) {
        MeetingPoint point = points.get(position);
        // Both branches below set visibility and the click listener because holders are recycled.
        // A holder that last showed the null row must get its number and spacing views back, and
        // the reverse.
        holder.separator.setVisibility(View.VISIBLE);
        if (point != null) {


            holder.itemView.setOnClickListener(view ->{
                emitPointClick(point, view);
            });

            holder.spacingLevel.setVisibility(View.VISIBLE);
            holder.pointNumber.setVisibility(View.VISIBLE);
            holder.pointNumber.setText(point.pointIndex);
            // Colour rule: status 0 gives grey with white text whatever the type. Any other status
            // picks by type: gold with black text for type 1, dark blue with white text for the
            // rest.
            if (point.status == 0) {
                holder.pointNumber.setBackgroundColor(ContextCompat.getColor(context, R.color.CDAGrey));
                holder.pointNumber.setTextColor(ContextCompat.getColor(context, R.color.white));
            } else {




                switch (point.meetingPointType) {
                    case 1:
                        holder.pointNumber.setBackgroundColor(ContextCompat.getColor(context, R.color.BGK_gold_meeting_point));
                        holder.pointNumber.setTextColor(ContextCompat.getColor(context, R.color.black));
                        break;

                    default:
                        holder.pointNumber.setBackgroundColor(ContextCompat.getColor(context, R.color.CDADarkBlue));
                        holder.pointNumber.setTextColor(ContextCompat.getColor(context, R.color.white));
                        break;
                }

            }

            holder.pointTitle.setText(point.title.isEmpty() ? "" : point.title);


        } else {
            // For a null entry, a tap sends 0 on spacingSelections instead of a point.
            holder.itemView.setOnClickListener(view -> {
                emitSpacingClick(view);
            });
            holder.pointNumber.setVisibility(View.GONE);
            holder.pointTitle.setText(context.getString(R.string.non_associare_audio));
            holder.spacingLevel.setVisibility(View.GONE);

        }
    }

    @Override
    public MeetingPointViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_assign_meeting_point, parent, false);
        MeetingPointViewHolder vh = new MeetingPointViewHolder(view);
        return vh;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }
}
