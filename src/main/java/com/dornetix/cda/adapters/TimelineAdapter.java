/*
 * Turns a list of meetings into a vertical timeline: the constructor flattens them into one items
 * list mixing month header objects and meetings, and onBindViewHolder dispatches on each item's
 * runtime type. While building, each Meeting is given flags for whether its day number shows and
 * which side its time sits on, and binding reads those flags later. Every row uses one layout
 * holding both a month header and a meeting section and toggles which is visible; the meeting's
 * two halves are re-inflated from side-specific layouts on each bind and placed into left and
 * right containers. Meeting taps reach a caller-supplied listener, which identifies the meeting
 * from the view's tag.
 */
package com.dornetix.cda.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dornetix.cda.DataSource.CapabilityDataSource;
import com.dornetix.cda.DataSource.MeetingDataSource;
import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda.Models.Meeting;
import com.dornetix.cda.Models.MeetingListMonthTitle;
import com.dornetix.cda.Utils.ImageUtils;
import com.dornetix.cda.Utils.ViewUtils;
import com.dornetix.cda3.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TimelineAdapter extends RecyclerView.Adapter<TimelineAdapter.TimelineHolder> {

    private final Context context;
    private final View.OnClickListener onItemClickListener;
    private final View.OnTouchListener onTouchListener;
    /**
     * Flattened timeline in display order holding MeetingListMonthTitle and Meeting objects;
     * adapter positions index straight into it.
     */
    private final ArrayList<Object> items;
    private LayoutInflater inflater;
    /**
     * Accent-coloured image created once in the constructor and shared by every meeting row.
     */
    private final Bitmap placeholderBitmap;
    /**
     * May be null; when set, the meeting whose mid matches it ignoring case is highlighted green,
     * unless that meeting has status 10.
     */
    private final Meeting currentMeeting;

    public TimelineAdapter(Context context, List<Meeting> meetings, Meeting currentMeeting, final View.OnClickListener onItemClickListener, final View.OnTouchListener onTouchListener) {
        super();
        this.context = context;
        this.onItemClickListener = onItemClickListener;
        this.onTouchListener = onTouchListener;
        this.currentMeeting = currentMeeting;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = new ArrayList<>();

        // items is filled only here, so later changes to the passed meetings list do not reach the
        // timeline.
        buildTimeline(meetings);

        // The pixel size is made even so size / 2 is an exact radius: for example, 63 px becomes
        // 64 with a radius of 32. The cast drops any fraction first.
        int size = (int) context.getResources().getDimension(R.dimen.size_25);
        if (size % 2 == 1)
            size += 1;
        // A square bitmap filled with the accent colour is passed to createRoundedCornerBitmap
        // with a corner radius of half its side.
        final Bitmap coloredBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        coloredBitmap.eraseColor(ThemeStorage.getAccentColor());
        this.placeholderBitmap = ImageUtils.createRoundedCornerBitmap(this.context, coloredBitmap, size / 2, size, size, false, false, false, false);
    }

    private void buildTimeline(final List<Meeting> meetings) {
        // A null list leaves items empty, so getItemCount returns 0.
        if (meetings != null) {

            // Each meeting is compared only with the one before it, so meetings must arrive
            // ordered by startDate for each month to get a single header.
            final Calendar cal = Calendar.getInstance();
            int previousDay = -1, previousMonth = -1;
            boolean orientationRight = true;
            MeetingListMonthTitle monthTitle = null;

            for (int i = 0; i < meetings.size(); i++) {
                final Meeting meeting = meetings.get(i);
                try {
                    cal.setTime(meeting.startDate);
                    // Only the day of month is compared, but a month change also forces the day
                    // number, so meetings on the same day number in different months each show it.
                    int startDay = cal.get(Calendar.DAY_OF_MONTH);
                    boolean differentDayFromPrevious = false;
                    if (startDay != previousDay) {
                        // add day number
                        differentDayFromPrevious = true;
                        previousDay = startDay;
                    }
                    // year * 12 + month gives one integer per calendar month so year boundaries
                    // differ: December of year Y is Y*12+11 and the next January is (Y+1)*12+0,
                    // exactly one more.
                    int startMonth = cal.get(Calendar.YEAR) * 12 + cal.get(Calendar.MONTH);
                    if (startMonth != previousMonth) {
                        // add month title element and restart orientation
                        previousMonth = startMonth;
                        orientationRight = true;
                        final SimpleDateFormat formatter = new SimpleDateFormat("MMMM yyyy", LocaleManager.locale);
                        // The header is kept in monthTitle so following meetings of the same month
                        // increment its count.
                        monthTitle = new MeetingListMonthTitle();
                        monthTitle.monthName = formatter.format(meeting.startDate).toUpperCase();
                        monthTitle.meetingNumber = 1;
                        this.items.add(monthTitle);
                        differentDayFromPrevious = true;
                    } else {
                        // Reached only after a header exists, because previousMonth starts at -1
                        // and the first processed meeting always creates one.
                        monthTitle.meetingNumber++;
                    }
                    meeting.timelineShowDayNumber = differentDayFromPrevious;
                    // Sides alternate within a month and restart on the right after each header:
                    // the first, second and third meetings of a month get right, left, right.
                    meeting.timelineTimeRight = orientationRight;
                    this.items.add(meeting);
                    // Invert orientation for next element
                    orientationRight = !orientationRight;
                } catch (Exception e) {
                    // A meeting whose processing throws, such as one with a null startDate in
                    // setTime, is logged by mid and left out of items, and the day and month
                    // trackers keep their earlier values.
                    Log.e("CDALOG", "Timeline error on meeting:" + meeting.mid);
                }
            }
        }
    }

    private void bindMeeting(final Meeting meeting, final TimelineHolder holder) {
        // Every row holds both sections, and holders are reused between headers and meetings, so
        // binding one kind must hide the other.
        holder.monthTitle.setVisibility(View.GONE);
        holder.meetingSection.setVisibility(View.VISIBLE);

        // Orientation management
        if (meeting.timelineTimeRight) {
            // Fresh description and hour halves are inflated on every bind and replace the
            // holder's previous ones; with the time on the right, the description layout is the
            // left-hand one, and the reverse otherwise.
            holder.inflateMeetingSide(R.layout.part_timeline_meeting_left);
            holder.inflateHourSide(R.layout.part_timeline_hour_right);
        } else {
            holder.inflateMeetingSide(R.layout.part_timeline_meeting_right);
            holder.inflateHourSide(R.layout.part_timeline_hour_left);
        }

        //past meetings grey, upcoming ones white
        if (meeting.startDate.before(new Date())) {
            // This grey or white colouring is only a base; the status 10 and current-meeting
            // branches below overwrite the arrow and box backgrounds.
            holder.descriptionHolder.arrow.setBackground(ContextCompat.getDrawable(context, meeting.timelineTimeRight ? R.drawable.triangle_grey_right : R.drawable.triangle_grey_left));
            holder.descriptionHolder.meetingLink.setBackground(ContextCompat.getDrawable(context, R.drawable.box_rounded_grey));
        } else {
            holder.descriptionHolder.arrow.setBackground(ContextCompat.getDrawable(context, meeting.timelineTimeRight ? R.drawable.triangle_white_right : R.drawable.triangle_white_left));
            holder.descriptionHolder.meetingLink.setBackground(ContextCompat.getDrawable(context, R.drawable.box_rounded_white));
        }

        if (meeting.timelineShowDayNumber) {
            // Uses the device default locale, unlike the month header, which uses
            // LocaleManager.locale.
            final SimpleDateFormat sdf = new SimpleDateFormat("dd", Locale.getDefault());
            holder.dayRoundBox.setVisibility(View.VISIBLE);
            try {
                holder.day.setText(sdf.format(meeting.startDate));
            } catch (Exception e) {
                // do nothing
            }
        } else {
            holder.dayRoundBox.setVisibility(View.GONE);
        }

        // The scroll views may be absent from the inflated layout; when present, they get the
        // caller's touch listener.
        if (holder.descriptionHolder.descriptionScroll != null)
            holder.descriptionHolder.descriptionScroll.setOnTouchListener(this.onTouchListener);
        if (holder.participantsHolder.participantsScroll != null)
            holder.participantsHolder.participantsScroll.setOnTouchListener(this.onTouchListener);
        holder.descriptionHolder.meetingLink.setOnClickListener(this.onItemClickListener);
        // One click listener serves all rows and reads the meeting from this tag, so a mid of abc
        // gives the tag MID:abc.
        holder.descriptionHolder.meetingLink.setTag(String.format("MID:%s", meeting.mid));

        holder.descriptionHolder.temporaryLabel.setVisibility(meeting.isTentative ? View.VISIBLE : View.GONE);
        if (meeting.isTentative) {
            ViewUtils.setBackgroundColor(holder.descriptionHolder.temporaryLabel, ThemeStorage.getAccentColor());
        }

        int bitmapId;
        // Status 10 takes precedence and shows a violet bar; otherwise the bar shows green only
        // for the meeting matching currentMeeting, and is hidden for all others.
        if (meeting.status == 10) {
            // Violet for status 10
            holder.descriptionHolder.nextBar.setBackground(ContextCompat.getDrawable(context, R.drawable.meeting_line_violet));
            holder.descriptionHolder.nextBar.setVisibility(View.VISIBLE);
            holder.descriptionHolder.meetingLink.setBackground(ContextCompat.getDrawable(context, R.drawable.box_rounded_violet_transparent));
            if (meeting.timelineTimeRight) {
                bitmapId = R.drawable.triangle_violet_right;
            } else {
                bitmapId = R.drawable.triangle_violet_left;
            }
            holder.descriptionHolder.arrow.setBackground(ContextCompat.getDrawable(context, bitmapId));
        } else if (this.currentMeeting != null) {
            // Green if it is the current meeting
            if (meeting.mid.equalsIgnoreCase(this.currentMeeting.mid)) {
                holder.descriptionHolder.nextBar.setBackground(ContextCompat.getDrawable(context, R.drawable.meeting_line_green));
                holder.descriptionHolder.meetingLink.setBackground(ContextCompat.getDrawable(context, R.drawable.box_rounded_green_transparent));
                if (meeting.timelineTimeRight) {
                    bitmapId = R.drawable.triangle_green_right;
                } else {
                    bitmapId = R.drawable.triangle_green_left;
                }
                holder.descriptionHolder.arrow.setBackground(ContextCompat.getDrawable(context, bitmapId));
                holder.descriptionHolder.nextBar.setVisibility(View.VISIBLE);
            } else {
                holder.descriptionHolder.nextBar.setVisibility(View.GONE);
            }
        } else {
            holder.descriptionHolder.nextBar.setVisibility(View.GONE);
        }

        // Null fields become empty text so recycled views never show another meeting's values.
        if (meeting.subject != null) {
            holder.descriptionHolder.subject.setText(meeting.subject);
        } else {
            holder.descriptionHolder.subject.setText("");
        }
        if (meeting.descr != null) {
            holder.descriptionHolder.description.setText(meeting.descr);
        } else {
            holder.descriptionHolder.description.setText("");
        }
        if (meeting.locationName != null) {
            holder.descriptionHolder.location.setText(meeting.locationName);
        } else {
            holder.descriptionHolder.location.setText("");
        }
        if (meeting.companyName != null) {
            holder.descriptionHolder.company.setText(meeting.companyName);
        } else {
            holder.descriptionHolder.company.setText("");
        }
        if (meeting.categoryName != null) {
            holder.descriptionHolder.category.setText(meeting.categoryName);
        } else {
            holder.descriptionHolder.category.setText("");
        }

        // meeting time set
        final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        // Uses the device default locale; a start with an end shows a range such as 09:00 - 10:30,
        // a start alone shows 09:00, and a missing start or a formatting error leaves the text
        // empty.
        try {
            if (meeting.startDate != null && meeting.endDate != null) {
                holder.participantsHolder.time.setText(String.format("%s - %s", timeFormat.format(meeting.startDate), timeFormat.format(meeting.endDate)));
            } else if (meeting.startDate != null) {
                holder.participantsHolder.time.setText(timeFormat.format(meeting.startDate));
            } else {
                holder.participantsHolder.time.setText("");
            }
        } catch (Exception e) {
            holder.participantsHolder.time.setText("");
        }

        // participants
        if (CapabilityDataSource.canUserPerformAction("CanViewParticipants", meeting.cpid) && meeting.timelinePrincipals == null) {
            meeting.timelinePrincipals = MeetingDataSource.getMeetingParticipantsList(meeting);
        }
        holder.participantsHolder.participants.setText(meeting.timelinePrincipals);

        // The containers are emptied first because the halves were freshly inflated above; with
        // timelineTimeRight true the description goes left and the participants/time half goes
        // right.
        holder.leftContainer.removeAllViews();
        holder.rightContainer.removeAllViews();
        if (meeting.timelineTimeRight) {
            holder.leftContainer.addView(holder.descriptionHolder.root);
            holder.rightContainer.addView(holder.participantsHolder.root);
        } else {
            holder.leftContainer.addView(holder.participantsHolder.root);
            holder.rightContainer.addView(holder.descriptionHolder.root);
        }

        // The line and circle views may be absent from the row layout, so each is styled only when
        // found.
        if (holder.verticalLine != null)
            holder.verticalLine.setBackgroundColor(ThemeStorage.getAccentColor());

        if (holder.coloredCircleBackground != null)
            holder.coloredCircleBackground.setImageBitmap(this.placeholderBitmap);
    }

    private void bindMonthTitle(final MeetingListMonthTitle monthTitle, final TimelineHolder holder) {
        // The count shown is the number of meetings added under this month by buildTimeline.
        holder.monthTitle.setVisibility(View.VISIBLE);
        holder.meetingSection.setVisibility(View.GONE);

        holder.monthName.setText(monthTitle.monthName);
        holder.meetingNumber.setTextColor(ThemeStorage.getAccentColor());
        holder.meetingNumber.setText(String.valueOf(monthTitle.meetingNumber));
        holder.monthTitle.setBackgroundColor(ThemeStorage.getAccentColor());
    }

    @Override
    public void onBindViewHolder(final TimelineHolder holder, final int position) {
        final Object item = this.items.get(position);
        // Only month titles and meetings are ever added to items, and each is routed to its own
        // binder.
        if (item instanceof MeetingListMonthTitle) {
            bindMonthTitle((MeetingListMonthTitle) item, holder);
        } else if (item instanceof Meeting) {
            bindMeeting((Meeting) item, holder);
        }
    }

    @Override
    public TimelineAdapter.TimelineHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // A single view type: every position uses the same row layout, and binding toggles its
        // sections.
        return new TimelineHolder(this.inflater.inflate(R.layout.adapter_meeting_timeline, parent, false));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Row holder with views looked up once; the description and participants halves are not looked
     * up here but are replaced on each bind through the two inflate methods.
     */
    public class TimelineHolder extends RecyclerView.ViewHolder {

        View root;
        View monthTitle;
        TextView monthName, meetingNumber;
        View meetingSection;
        View dayRoundBox;
        TextView day;
        DescriptionHolder descriptionHolder;
        ParticipantsHolder participantsHolder;
        View verticalLine;
        ImageView coloredCircleBackground;
        RelativeLayout rightContainer;
        RelativeLayout leftContainer;

        public TimelineHolder(final View itemView) {
            super(itemView);
            this.root = itemView;
            this.monthTitle = itemView.findViewById(R.id.ATLMonthTitle);
            this.meetingSection = itemView.findViewById(R.id.ATLMeetingSection);
            this.monthName = itemView.findViewById(R.id.ATLMonthName);
            this.meetingNumber = itemView.findViewById(R.id.ATLMeetingNumber);
            this.dayRoundBox = itemView.findViewById(R.id.ATLDayRoundBox);
            this.day = itemView.findViewById(R.id.ATLDay);
            this.rightContainer = itemView.findViewById(R.id.ATLRightContainer);
            this.leftContainer = itemView.findViewById(R.id.ATLLeftContainer);
            this.verticalLine = itemView.findViewById(R.id.ATLVerticalLine);
            this.coloredCircleBackground = itemView.findViewById(R.id.ATLColoredCircleBackground);
        }

        /**
         * Inflates the layout with no parent; bindMeeting later attaches its root to a container.
         */
        public void inflateMeetingSide(final int layoutId) {
            this.descriptionHolder = new DescriptionHolder(inflater.inflate(layoutId, null, false));
        }

        /**
         * Same as inflateMeetingSide but for the half holding the time and participants.
         */
        public void inflateHourSide(final int layoutId) {
            this.participantsHolder = new ParticipantsHolder(inflater.inflate(layoutId, null, false));
        }
    }

    /**
     * Wraps one inflated description half; it is never returned to RecyclerView, and bindMeeting
     * uses its fields directly.
     */
    public class DescriptionHolder extends RecyclerView.ViewHolder {

        View root;
        ScrollView descriptionScroll;
        View meetingLink;
        View arrow;
        View nextBar;
        TextView subject;
        TextView description;
        TextView location;
        TextView company;
        TextView category;
        TextView temporaryLabel;

        DescriptionHolder(final View itemView) {
            super(itemView);
            this.root = itemView;
            this.descriptionScroll = itemView.findViewById(R.id.svATLDescription);
            this.meetingLink = itemView.findViewById(R.id.ATLMeetingLink);
            this.arrow = itemView.findViewById(R.id.ATLArrow);
            this.nextBar = itemView.findViewById(R.id.ATLNextBar);
            this.subject = itemView.findViewById(R.id.ATLSubject);
            this.description = itemView.findViewById(R.id.ATLDescription);
            this.location = itemView.findViewById(R.id.ATLLocation);
            this.company = itemView.findViewById(R.id.ATLCompany);
            this.category = itemView.findViewById(R.id.ATLCategory);
            this.temporaryLabel = itemView.findViewById(R.id.ATLTemporaryLabel);
        }
    }

    /**
     * Wraps one inflated time and participants half; like DescriptionHolder, it is used only
     * through its fields in bindMeeting.
     */
    public class ParticipantsHolder extends RecyclerView.ViewHolder {

        View root;
        ScrollView participantsScroll;
        TextView time;
        TextView participants;

        public ParticipantsHolder(final View itemView) {
            super(itemView);
            this.root = itemView;
            this.participantsScroll = itemView.findViewById(R.id.svATLParticipants);
            this.time = itemView.findViewById(R.id.ATLTime);
            this.participants = itemView.findViewById(R.id.ATLParticipants);
        }
    }
}
