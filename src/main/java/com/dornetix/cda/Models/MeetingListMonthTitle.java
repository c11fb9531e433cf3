/*
 * Plain holder for a month heading: its name, meeting count and index.
 */
package com.dornetix.cda.Models;

public class MeetingListMonthTitle {
    public String monthName;
    public int meetingNumber;
    public int index;
}
