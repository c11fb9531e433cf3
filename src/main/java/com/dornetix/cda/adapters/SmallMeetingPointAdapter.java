/*
 * Shows meeting points in a RecyclerView with one row per top-level point, listing that point's
 * sub-points beneath its number and title. groupPoints builds an insertion-ordered map from the
 * top-level index (the part before the first dot) to that point followed by its sub-points.
 * onBindViewHolder turns a position into a key by that order. Tapping a row, or calling
 * selectGroupById, emits the whole group list through a PublishSubject that is exposed as an
 * Observable.
 */
package com.dornetix.cda.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dornetix.cda.DataSource.MeetingPointDataSource;
import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda.Models.MeetingPoint;
import com.dornetix.cda3.R;

import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SmallMeetingPointAdapter extends RecyclerView.Adapter<SmallMeetingPointAdapter.SmallMeetingPointViewHolder> {

    private Context context;
    private Map<String, List<MeetingPoint>> groupedPoints;
    private final PublishSubject<List<MeetingPoint>> selectedSubject = PublishSubject.create();

    public SmallMeetingPointAdapter(Context context, List<MeetingPoint> meetingPoints) {
        this.context = context;
        groupPoints(meetingPoints);
    }

    // Groups sub-points (e.g. "1.2") under their top-level point ("1")
    private void groupPoints(List<MeetingPoint> meetingPoints) {
        // LinkedHashMap keeps groups in the order their top-level points appear in the input, and
        // onBindViewHolder depends on that order.
        this.groupedPoints = new LinkedHashMap<>();

        for (MeetingPoint meetingPoint : meetingPoints) {
            // A top-level point starts a new list, and a repeated top-level index replaces the
            // earlier group. A sub-point joins a group only if its parent came before it in the
            // input. For example, "1","1.2","2.1" gives {"1":[1, 1.2]} and "2.1" is dropped.
            if (meetingPoint.pointIndex.split("\\.").length == 1) {
                this.groupedPoints.put(meetingPoint.pointIndex, new ArrayList<MeetingPoint>() {{
                    add(meetingPoint);
                }});
            } else {
                if (this.groupedPoints.get(meetingPoint.pointIndex.split("\\.")[0]) != null) {
                    this.groupedPoints.get(meetingPoint.pointIndex.split("\\.")[0]).add(meetingPoint);
                }
            }
        }
    }

    @Override
    public SmallMeetingPointViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.adapter_small_meeting_row, parent, false);
        return new SmallMeetingPointViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SmallMeetingPointViewHolder holder, int position) {
        // The key set is copied to an array on each bind, so position n maps to the n-th inserted
        // group.
        List<MeetingPoint> value = groupedPoints.get(groupedPoints.keySet().toArray()[position]);
        bindMeetingPoints(value, holder);
    }

    private void bindMeetingPoints(List<MeetingPoint> meetingPoints, SmallMeetingPointViewHolder holder) {

        // Clears sub-point views a recycled holder may still hold from its previous group.
        holder.pointsContainer.removeAllViews();
        if (meetingPoints != null) {
            for (MeetingPoint point : meetingPoints) {

                // Only an all-digit index is treated as the row's own point. Any other index, such
                // as "1.2", is rendered as an extra sub-point line.
                if (point.pointIndex.matches("[0-9]+")) {
                    holder.numberText.setText(point.pointIndex);

                    // Status 0 gives a gray number background. Otherwise, meetingPointType 1 gives
                    // gold and any other type gives the theme's primary color.
                    if (point.status == 0) {
                        holder.numberText.setBackgroundColor(ContextCompat.getColor(context, R.color.BGK_gray_meeting_point));
                    } else {
                        if (point.meetingPointType == 1) {
                            holder.numberText.setBackgroundColor(ContextCompat.getColor(context, R.color.BGK_gold_meeting_point));
                        } else {
                            holder.numberText.setBackgroundColor(ThemeStorage.getPrimaryColor());
                        }
                    }

                    holder.titleText.setText(point.title.isEmpty() ? "" : point.title);

                    holder.rootView.setOnClickListener(v -> onPointClicked(point, v));
                } else {
                    TextView smallText = new TextView(context);
                    holder.addSubPoint(smallText, point.title);
                }
            }
        }
    }

    private void onPointClicked(MeetingPoint point, View view) {
        // The click is set only for all-digit points, so pointIndex here is already the group key.
        selectedSubject.onNext(groupedPoints.get(point.pointIndex));
    }

    public io.reactivex.rxjava3.core.Observable<List<MeetingPoint>> getSelectedGroups() {
        return selectedSubject;
    }

    /**
     * Resolves the point through MeetingPointDataSource, then emits the group of its top-level
     * index, so passing a sub-point's id selects its parent group.
     */
    public void selectGroupById(String meetingPointId) {
        MeetingPoint point = MeetingPointDataSource.getMeetingPointById(meetingPointId);

        if (point != null) {
            // For "3.1.2", split gives ["3","1","2"] and the key is "3".
            String key = point.pointIndex.split("\\.")[0];
            List<MeetingPoint> points = groupedPoints.get(key);
            selectedSubject.onNext(points);
        }
    }

    @Override
    public int getItemCount() {
        return groupedPoints == null ? 0 : groupedPoints.size();
    }

    class SmallMeetingPointViewHolder extends RecyclerView.ViewHolder {

        public final View rootView;
        final TextView numberText;
        final TextView titleText;
        final ImageView arrowIcon;
        final LinearLayout pointsContainer;


        SmallMeetingPointViewHolder(View view) {
            super(view);

            rootView = view;
            numberText = view.findViewById(R.id.tvMeetingPointNum);
            // This is only the initial color; bindMeetingPoints overrides it on each bind
            // according to status and type.
            numberText.setBackgroundColor(ThemeStorage.getPrimaryColor());

            arrowIcon = view.findViewById(R.id.ivArrowSmallMeetingPoints);
            arrowIcon.setColorFilter(ThemeStorage.getAccentColor(), PorterDuff.Mode.SRC_ATOP);


            titleText = view.findViewById(R.id.tvMeetingPointTitle);
            pointsContainer = view.findViewById(R.id.containerSmallMeetingPoints);
        }

        private void addSubPoint(TextView smallText, String title) {
            // The view is added before its layout params are read, because addView assigns the
            // container's default LinearLayout.LayoutParams. The margins set afterwards (30 left,
            // 5 top and bottom) are raw pixels. An empty title is replaced by a placeholder
            // string.
            pointsContainer.addView(smallText);
            smallText.setText(String.format("- %s", (title.isEmpty() ? context.getString(R.string.label_no_title_meeting_point) : title)));
            smallText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.font_8));
            smallText.setMaxLines(3);
            smallText.setEllipsize(TextUtils.TruncateAt.END);
            ((LinearLayout.LayoutParams) smallText.getLayoutParams()).leftMargin = 30;
            ((LinearLayout.LayoutParams) smallText.getLayoutParams()).bottomMargin = 5;
            ((LinearLayout.LayoutParams) smallText.getLayoutParams()).topMargin = 5;
        }
    }
}
