/*
 * Shows meetings in a sticky-header list grouped by month. The constructor flattens the meeting
 * list into items, inserting a month title object before each run of meetings from the same month,
 * and then records where those titles sit. getHeaderId uses those positions to map any row to its
 * title, and getHeaderView draws that title. In the list itself, title rows render as empty views,
 * while meeting rows show their details, a tag for the click listener and a highlight based on the
 * selected meeting or the meeting status.
 */
package com.dornetix.cda.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dornetix.cda.CustomView.CDATextView;
import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda.Models.Meeting;
import com.dornetix.cda.Models.MeetingListMonthTitle;
import com.dornetix.cda.Utils.StringUtils;
import com.dornetix.cda.Utils.ViewUtils;
import com.dornetix.cda3.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class MeetingHomeAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    private Context context;
    /**
     * Mixed list of MeetingListMonthTitle and Meeting objects in display order.
     */
    private List<Object> items;
    private LayoutInflater inflater;
    private View.OnClickListener clickListener;
    private Meeting selectedMeeting;
    /**
     * Ascending item indices of the title rows, filled by computeHeaderPositions.
     */
    private Integer[] headerPositions;
    /**
     * When false, sticky headers are replaced by empty views, but the title objects still occupy
     * rows in items.
     */
    private boolean showHeaders = false;

    public MeetingHomeAdapter(View.OnClickListener clickListener, Context context, List<Meeting> meetings, Meeting selectedMeeting) {
        init(clickListener, context, meetings, selectedMeeting, true);
    }

    public MeetingHomeAdapter(View.OnClickListener clickListener, Context context, List<Meeting> meetings, Meeting selectedMeeting, boolean showHeaders) {
        init(clickListener, context, meetings, selectedMeeting, showHeaders);
    }

    /**
     * Grouping compares each start date's month-and-year text with the previous meeting's, so only
     * consecutive meetings share a title, and a month that reappears after another gets a second
     * title. For months A, A, B the items become [title A (2), meeting, meeting, title B (1),
     * meeting].
     */
    private void init(View.OnClickListener clickListener, Context context, List<Meeting> meetings, Meeting selectedMeeting, boolean showHeaders) {
        this.context = context;
        this.clickListener = clickListener;
        this.selectedMeeting = selectedMeeting;
        this.showHeaders = showHeaders;
        SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM yyyy", LocaleManager.locale);
        inflater = LayoutInflater.from(context);
        MeetingListMonthTitle header = null;
        Meeting m = null;
        items = new ArrayList<>();

        for(int i = 0; i < meetings.size(); i++) {
            m = meetings.get(i);

            // The first meeting always opens a title, so header is non-null whenever the else
            // branch increments it.
            if (i == 0) {
                header = new MeetingListMonthTitle();
                header.monthName = monthFormat.format(m.startDate).toUpperCase();
                header.meetingNumber = 1;
                items.add(header);
            } else if (!monthFormat.format(m.startDate).equals(monthFormat.format(meetings.get(i - 1).startDate))) {
                header = new MeetingListMonthTitle();
                header.monthName = monthFormat.format(m.startDate).toUpperCase();
                header.meetingNumber = 1;
                items.add(header);
            } else {
                // Counts the meetings under the current title; the header shows this number.
                header.meetingNumber++;
            }

            items.add(m);
        }

        // Must run after items is complete, because getHeaderId reads headerPositions.
        computeHeaderPositions();
    }

    /**
     * Stores each title's own index in it and collects the indices in scan order, which is
     * ascending as Arrays.binarySearch requires. For the example above the array is [0, 3]. With
     * no items the array is left unset.
     */
    private void computeHeaderPositions() {
        // Get indices of header views
        if (items.size() > 0) {
            List<MeetingListMonthTitle> headerList = new ArrayList<>();

            for (int index = 0; index < items.size(); index++)
            {
                if (items.get(index) instanceof MeetingListMonthTitle)
                {
                    ((MeetingListMonthTitle) items.get(index)).index = index;
                    headerList.add(((MeetingListMonthTitle)items.get(index)));
                }
            }

            headerPositions = new Integer[headerList.size()];

            for (int i = 0; i < headerList.size(); i++)
            {
                headerPositions[i] = headerList.get(i).index;
            }
        }
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // The header id is the index of the title object in items, which is why this cast holds.
        MeetingListMonthTitle headerObject = (MeetingListMonthTitle) items.get((int) getHeaderId(position));
        // A new header view is inflated on every call, and the passed convertView is not reused.
        convertView = inflater.inflate(R.layout.adapter_meeting_home_list_header, parent, false);

        if (showHeaders) {
            if (headerObject != null)
            {
                TextView monthName = (TextView) convertView.findViewById(R.id.tvHomeMeetingHeaderTitle);
                monthName.setText(headerObject.monthName);

                TextView meetingNumber = (TextView) convertView.findViewById(R.id.tvHomeMeetingHeaderMeetingNum);
                meetingNumber.setText(String.valueOf(headerObject.meetingNumber));
            }
        }
        else {
            // Without headers, an empty View stands in so no title is drawn.
            convertView = new View(parent.getContext());
        }

        return convertView;
    }

    /**
     * Find out which header view the item at the provided position belongs to
     *
     * @param position The provided position
     * @return The index of the header this list item belongs to
     */
    @Override
    public long getHeaderId(int position) {
        // Find which header view this item should be attached to, e.g. find index of header
        if (Arrays.binarySearch(headerPositions, position) > 0)
        {
            // A title row is its own header: with [0, 3], position 3 returns 3.
            return position;
        }
        else
        {
            // Otherwise the last title index below position wins: with [0, 3], position 4 gives 3
            // and position 1 gives 0. Position 0 also reaches this loop, since the search returns
            // 0 for it, and gets 0 from the initial closest.
            int closest = 0;
            for (Integer index : headerPositions)
            {
                if (position > index)
                {
                    closest = index;
                }
            }

            return closest;
        }
    }

    @Override
    public int getCount() {
        // A missing item list counts as empty.
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Positions past the end return null instead of throwing.
        if(position < items.size()) {
            return items.get(position);
        }else{
            return null;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object item = items.get(position);

        if (item instanceof MeetingListMonthTitle) {
            // Title rows stay blank in the list; their text appears only in the sticky header.
            return new View(context);
        }

        Meeting value = (Meeting)item;

        // A recycled view is reused only if it carries a tag. The blank views returned for title
        // rows have none, so they are replaced by a fresh inflation.
        if(convertView == null || convertView.getTag() == null){
            convertView = inflater.inflate(R.layout.adapter_meeting_home_list_item, parent, false);
        }

        if(value != null){
            CDATextView title = (CDATextView) convertView.findViewById(R.id.tvHomeMeetingTitle);
            title.setText(value.subject);
            CDATextView descr = (CDATextView) convertView.findViewById(R.id.tvHomeMeetingDescr);
            descr.setVisibility(StringUtils.isValid(value.descr) ? View.VISIBLE : View.GONE);
            descr.setText(value.descr);
            CDATextView company = (CDATextView) convertView.findViewById(R.id.tvHomeMeetingCompany);
            company.setText(value.companyName);
            CDATextView category = (CDATextView) convertView.findViewById(R.id.tvHomeMeetingCategory);
            category.setText(value.categoryName);
            CDATextView location = (CDATextView) convertView.findViewById(R.id.tvHomeMeetingLocation);
            location.setText(value.locationName);
            SimpleDateFormat dayNumFormat = new SimpleDateFormat("dd", LocaleManager.locale);
            CDATextView dayNum = (CDATextView) convertView.findViewById(R.id.tvHomeMeetingDayNum);
            dayNum.setText(dayNumFormat.format(value.startDate));
            SimpleDateFormat dayNameFormat = new SimpleDateFormat("EEEE", LocaleManager.locale);
            CDATextView dayName = (CDATextView) convertView.findViewById(R.id.tvHomeMeetingDayName);
            dayName.setText(dayNameFormat.format(value.startDate));
            // The time uses the device default locale, while the day number and day name use
            // LocaleManager.locale.
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            CDATextView time = (CDATextView) convertView.findViewById(R.id.tvHomeMeetingTime);
            time.setText(timeFormat.format(value.startDate));
            ImageView news = (ImageView) convertView.findViewById(R.id.ivMeetingNews);
            news.setVisibility(value.isNewFeed ? View.VISIBLE : View.GONE);
            ViewUtils.setTint(news, ThemeStorage.getErrorColor());

            TextView tvIsTentative = (CDATextView) convertView.findViewById(R.id.meetingHomeAdapterIsTentative);
            // The tentative label may be absent from the layout; when shown, it takes the theme
            // accent colour.
            if (tvIsTentative != null)
            {
                tvIsTentative.setVisibility(value.isTentative ? View.VISIBLE : View.GONE);

                if (tvIsTentative.getVisibility() == View.VISIBLE)
                    tvIsTentative.setBackgroundColor(ThemeStorage.getAccentColor());
            }

            LinearLayout container = (LinearLayout) convertView.findViewById(R.id.llRootMeetingHome);
            // The MID:<mid> tag identifies the meeting to the shared click listener.
            container.setTag(String.format("MID:%s", value.mid));
            if (clickListener != null) {
                container.setOnClickListener(clickListener);

            }

            View colorLine = convertView.findViewById(R.id.lineHomeMeetingColor);

            // With a selected meeting, its row gets the green line, green box and bold text, and
            // every other row is reset to white and regular. Each branch sets all styles because
            // convertView may still carry another meeting's look.
            if(selectedMeeting != null){
                if(value.mid.equals(selectedMeeting.mid)){
                    colorLine.setVisibility(View.VISIBLE);
                    colorLine.setBackgroundResource(R.drawable.meeting_line_green);

                    container.setBackground(ContextCompat.getDrawable(context, R.drawable.box_rounded_green_transparent));
                    title.setBoldFont();
                    descr.setBoldFont();
                    dayName.setBoldFont();
                    dayNum.setBoldFont();
                    time.setBoldFont();
                }else{
                    colorLine.setVisibility(View.INVISIBLE);
                    container.setBackground(ContextCompat.getDrawable(context, R.drawable.box_rounded_white));

                    title.setRegularFont();
                    descr.setRegularFont();
                    dayName.setRegularFont();
                    dayNum.setRegularFont();
                    time.setRegularFont();
                }
            }else {
                // Without a selection, rows whose status is 10 get the violet highlight and bold
                // text. The rest stay white with regular text and a light day number.
                if (value.status == 10) {
                    colorLine.setVisibility(View.VISIBLE);
                    colorLine.setBackgroundResource(R.drawable.meeting_line_violet);

                    container.setBackground(ContextCompat.getDrawable(context, R.drawable.box_rounded_violet_transparent));
                    title.setBoldFont();
                    descr.setBoldFont();
                    dayName.setBoldFont();
                    dayNum.setBoldFont();
                    time.setBoldFont();
                } else {
                    colorLine.setVisibility(View.INVISIBLE);
                    container.setBackground(ContextCompat.getDrawable(context, R.drawable.box_rounded_white));

                    title.setRegularFont();
                    descr.setRegularFont();
                    dayName.setRegularFont();
                    dayNum.setLightFont();
                    time.setRegularFont();
                }
            }
        }

        return convertView;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id; out-of-range positions give -1.
        return (items != null && items.size() > position) ? position : -1;
    }
}
