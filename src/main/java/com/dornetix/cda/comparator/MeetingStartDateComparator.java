package com.dornetix.cda.comparator;

import com.dornetix.cda.Models.Meeting;

import java.util.Comparator;

/**
 * <p>
 * This comparator is used to sort lists of meetings.
 * It sorts meetings by starting date.
 * </p>
 *
 */
public class MeetingStartDateComparator implements Comparator<Meeting> {
    @Override
    public int compare(Meeting o1, Meeting o2) {
        // Earliest first; both meetings need a non-null startDate.
        return o1.startDate.compareTo(o2.startDate);
    }
}
