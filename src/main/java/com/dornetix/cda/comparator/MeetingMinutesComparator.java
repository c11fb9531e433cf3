package com.dornetix.cda.comparator;

import com.dornetix.cda.Models.MeetingMinutes;

import java.util.Comparator;

/**
 * <p>
 * This comparator is used to sort lists of meeting minutes.
 * It sorts meeting minutes by meeting opening date.
 * </p>
 *
 */
public class MeetingMinutesComparator implements Comparator<MeetingMinutes> {
    @Override
    public int compare(MeetingMinutes o1, MeetingMinutes o2) {
        // Earliest opening date first; both sides need a non-null meetingOpeningDate.
        return o1.meetingOpeningDate.compareTo(o2.meetingOpeningDate);
    }
}
