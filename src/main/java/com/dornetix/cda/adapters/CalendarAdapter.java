/*
 * Turns one month into a fixed 42-cell, Monday-first calendar grid for a GridView-style adapter,
 * then renders each cell. The constructor builds every cell up front: leading blanks, one cell per
 * day with the meetings that fall on it, and trailing blanks. getView only reads those cells and
 * styles a recycled or new view, using the meetings to pick colours, text and the tag that the
 * shared day click listener receives.
 */
package com.dornetix.cda.adapters;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda.Models.CalendarDay;
import com.dornetix.cda.Models.Meeting;
import com.dornetix.cda.Utils.StringUtils;
import com.dornetix.cda3.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The meetings list is consumed in order by a single cursor, so it is expected to be sorted by
 * ascending startDate.
 */
public class CalendarAdapter extends BaseAdapter implements View.OnClickListener {

    private Context context;
    private Date month;
    private List<CalendarDay> days;
    private List<Meeting> meetings;
    private Meeting selectedMeeting;
    private View.OnClickListener dayClickListener;
    private boolean landscape;

    public CalendarAdapter(Context context, Date month, List<Meeting> meetings, Meeting selectedMeeting, View.OnClickListener dayClickListener) {
        super();
        this.context = context;
        this.month = month;
        this.meetings = meetings;
        this.selectedMeeting = selectedMeeting;
        this.dayClickListener = dayClickListener;
        this.landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        this.days = buildDays();
    }

    /**
     * Treats month as the first day of the month: both the weekday offset and the day count are
     * taken from that exact date.
     */
    private List<CalendarDay> buildDays() {
        List<CalendarDay> result = new ArrayList<>();
        Calendar cal = Calendar.getInstance();
        cal.setTime(this.month);
        int monthYear = cal.get(Calendar.YEAR);
        int monthMonth = cal.get(Calendar.MONTH);
        // Shifts DAY_OF_WEEK so Monday is 0: a Wednesday start gives 4 - 2 = 2 leading blanks, and
        // a Sunday gives 1 - 2 = -1, wrapped to 6.
        int firstDayOfWeek = cal.get(Calendar.DAY_OF_WEEK) - 2;
        if (firstDayOfWeek < 0) {
            firstDayOfWeek = 7 + firstDayOfWeek;
        }

        // The first day of the next month minus one day is the last day of this month, so its
        // DAY_OF_MONTH is the month length, 28 to 31.
        cal.add(Calendar.MONTH, 1);
        cal.add(Calendar.DATE, -1);
        int daysOfMonth = cal.get(Calendar.DAY_OF_MONTH);

        for (int i = 0; i < firstDayOfWeek; i++) {
            CalendarDay blankDay = new CalendarDay();
            blankDay.dayNumber = 0;
            blankDay.isBlank = true;
            result.add(blankDay);
        }

        Calendar todayCal = Calendar.getInstance();
        todayCal.setTime(new Date());
        int todayYear = todayCal.get(Calendar.YEAR);
        int todayMonth = todayCal.get(Calendar.MONTH);
        int todayDay = todayCal.get(Calendar.DAY_OF_MONTH);

        boolean currentMonth = todayYear == monthYear && todayMonth == monthMonth;

        int displayDay = 0, removedMeetings = 0;
        Calendar compareCal = Calendar.getInstance();
        compareCal.setTime(this.month);
        for (int i = 0; i < daysOfMonth; i++) {
            CalendarDay day = new CalendarDay();
            day.dayNumber = ++displayDay;
            day.isBlank = false;
            // The grid column is the cell index mod 7, and columns 0 to 4 are Monday to Friday.
            // With 2 leading blanks, day 1 sits at index 2 and is a weekday.
            day.isWeekday = result.size() % 7 < 5;
            day.isToday = currentMonth && todayDay == displayDay;
            if (this.meetings != null && this.meetings.size() > 0) {
                // compareCal moves to midnight after the current day, and every meeting from the
                // cursor onward that starts before that instant is given to this day. Example:
                // with month at the 1st 00:00, day 1 compares against the 2nd 00:00, so a meeting
                // on the 1st at 15:00 lands on day 1. Meetings earlier than the month also land on
                // day 1, and meetings after the last day stay unassigned.
                compareCal.add(Calendar.DATE, 1);
                while (removedMeetings < this.meetings.size() && this.meetings.get(removedMeetings).startDate.before(compareCal.getTime())) {
                    if (day.meetings == null) day.meetings = new ArrayList<>();
                    day.meetings.add(this.meetings.get(removedMeetings));
                    removedMeetings++;
                }
            }
            result.add(day);
        }

        // Pads to six full weeks; the most a month can use is 6 blanks + 31 days = 37, so the grid
        // is always 42 cells.
        for (int i = result.size(); i < 42; i++) {
            CalendarDay blankDay = new CalendarDay();
            blankDay.dayNumber = 0;
            blankDay.isBlank = true;
            result.add(blankDay);
        }

        return result;
    }

    @Override
    public int getCount() {
        if (this.days != null) {
            return this.days.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // Positions past the end return null instead of throwing.
        if (this.days != null && this.days.size() > position) {
            return this.days.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        if (this.days != null && this.days.size() > position) {
            return position;
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View output = convertView;
        // On first inflation the text container's own background is stored in a view tag, so
        // recycled views can restore it after a today highlight has replaced it.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            output = inflater.inflate(R.layout.adapter_calendar_day, parent, false);
            View textContainer = output.findViewById(R.id.calendarDayTextContainer);
            textContainer.setTag(R.id.calendarDayTextContainer, textContainer.getBackground());
        }

        CalendarDay day = this.days.get(position);
        View calendarDayBox = output.findViewById(R.id.calendarDayBox);
        View calendarDayUpperRow = output.findViewById(R.id.calendarDayUpperRow);
        View calendarDayTextContainer = output.findViewById(R.id.calendarDayTextContainer);
        TextView calendarDayDayNumber = output.findViewById(R.id.calendarDayDayNumber);
        TextView calendarDayMeeting1 = output.findViewById(R.id.calendarDayMeeting1);
        TextView calendarDayMeeting2 = output.findViewById(R.id.calendarDayMeeting2);
        View calendarDayMeetingMore = output.findViewById(R.id.calendarDayMeetingMore);

        // Blank cells clear both listener and tag so a recycled view does not keep a previous
        // day's click target.
        if (day.isBlank) {
            calendarDayBox.setBackground(ContextCompat.getDrawable(this.context, R.drawable.rectangle_calendar_day_blank));
            calendarDayBox.setOnClickListener(null);
            calendarDayBox.setTag(null);
            calendarDayUpperRow.setVisibility(View.GONE);
            calendarDayTextContainer.setVisibility(View.GONE);
            calendarDayDayNumber.setVisibility(View.GONE);
            calendarDayMeeting1.setVisibility(View.GONE);
            calendarDayMeeting2.setVisibility(View.GONE);
            calendarDayMeetingMore.setVisibility(View.GONE);
        } else {
            calendarDayTextContainer.setVisibility(View.VISIBLE);
            // Restores the background saved at inflation before any today highlight is applied
            // again.
            calendarDayTextContainer.setBackground((Drawable) calendarDayTextContainer.getTag(R.id.calendarDayTextContainer));
            calendarDayDayNumber.setVisibility(View.VISIBLE);
            calendarDayDayNumber.setText(String.format(LocaleManager.locale, "%02d", day.dayNumber));
            if (day.meetings != null && day.meetings.size() != 0) {
                // In landscape each meeting is shown as a bullet; otherwise the subject of the
                // first meeting is shown.
                String meetingDesc = this.landscape ? "•" : day.meetings.get(0).subject;
                calendarDayUpperRow.setVisibility(View.VISIBLE);
                calendarDayUpperRow.setBackgroundColor(ContextCompat.getColor(this.context, R.color.calendar_has_meeting));
                // The row colour starts as the meeting colour, turns green if any meeting is the
                // selected one, and turns violet at the first meeting with status 10. The break
                // makes violet win over green.
                for (int i = 0; i < day.meetings.size(); i++) {
                    Meeting meet = day.meetings.get(i);
                    if (this.selectedMeeting != null && meet.mid.equals(this.selectedMeeting.mid)) {
                        calendarDayUpperRow.setBackgroundColor(ContextCompat.getColor(this.context, R.color.CDAGreen));
                    }
                    if (meet.status == 10) {
                        calendarDayUpperRow.setBackgroundColor(ContextCompat.getColor(this.context, R.color.CDAViolet));
                        break;
                    }
                }
                calendarDayBox.setBackground(ContextCompat.getDrawable(this.context, R.drawable.rectangle_calendar_day_meeting));
                calendarDayDayNumber.setTextColor(ContextCompat.getColor(this.context, R.color.grey8));
                // A day with more than one meeting is tagged with its grid position ("MEETINGDAY:"
                // + position). A day with a single meeting is tagged with that meeting's mid
                // ("MID:" + mid).
                if (day.meetings.size() > 2) {
                    calendarDayBox.setTag(String.format("MEETINGDAY:%s", position));
                    calendarDayMeeting1.setVisibility(View.VISIBLE);
                    calendarDayMeeting1.setText(meetingDesc);
                    // In landscape the second line and the overflow marker are hidden, and the
                    // first line is built from meetingDesc and the meeting count instead.
                    if (this.landscape) {
                        calendarDayMeeting2.setVisibility(View.GONE);
                        calendarDayMeeting1.setText(StringUtils.repeat(meetingDesc, day.meetings.size()));
                    } else {
                        calendarDayMeeting2.setVisibility(View.VISIBLE);
                        calendarDayMeeting2.setText(day.meetings.get(1).subject);
                    }
                    calendarDayMeetingMore.setVisibility(this.landscape ? View.GONE : View.VISIBLE);
                } else if (day.meetings.size() > 1) {
                    calendarDayBox.setTag(String.format("MEETINGDAY:%s", position));
                    calendarDayMeeting1.setVisibility(View.VISIBLE);
                    calendarDayMeeting1.setText(meetingDesc);
                    calendarDayMeeting2.setVisibility(View.VISIBLE);
                    calendarDayMeeting2.setText(this.landscape ? meetingDesc : day.meetings.get(1).subject);
                    calendarDayMeetingMore.setVisibility(View.GONE);
                } else {
                    calendarDayBox.setTag(String.format("MID:%s", day.meetings.get(0).mid));
                    calendarDayMeeting1.setVisibility(View.VISIBLE);
                    calendarDayMeeting1.setText(meetingDesc);
                    calendarDayMeeting2.setVisibility(View.GONE);
                    calendarDayMeetingMore.setVisibility(View.GONE);
                }
                calendarDayBox.setOnClickListener(this.dayClickListener);
            } else {
                // INVISIBLE rather than GONE keeps the row's space, so days without meetings line
                // up with days that have them.
                calendarDayUpperRow.setVisibility(View.INVISIBLE);
                calendarDayMeeting1.setVisibility(View.GONE);
                calendarDayMeeting2.setVisibility(View.GONE);
                calendarDayMeetingMore.setVisibility(View.GONE);
                if (day.isWeekday) {
                    calendarDayBox.setBackground(ContextCompat.getDrawable(this.context, R.drawable.rectangle_calendar_day_weekday));
                    calendarDayDayNumber.setTextColor(ContextCompat.getColor(this.context, R.color.grey8));
                } else {
                    calendarDayBox.setBackground(ContextCompat.getDrawable(this.context, R.drawable.rectangle_calendar_day_weekend));
                    calendarDayDayNumber.setTextColor(ContextCompat.getColor(this.context, R.color.grey4));
                }
                calendarDayBox.setOnClickListener(null);
                if (day.isToday) {
                    // Only days without meetings get this background tint for today; days with
                    // meetings rely on the upper row colour below.
                    calendarDayTextContainer.setBackgroundColor(ContextCompat.getColor(this.context, R.color.whiteTransparent2));
                }
            }
            // Applied last, so today's colour overrides any meeting colour set above.
            if (day.isToday) {
                calendarDayUpperRow.setVisibility(View.VISIBLE);
                calendarDayUpperRow.setBackgroundColor(ContextCompat.getColor(this.context, R.color.calendar_today));
            }
        }

        return output;
    }

    @Override
    public void onClick(View v) {
    }
}
