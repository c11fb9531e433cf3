/*
 * Plain holder for one calendar cell's day, flags and meetings.
 */
package com.dornetix.cda.Models;

import java.util.List;

public class CalendarDay {
	public int dayNumber;
	public boolean isWeekday;
	public boolean isBlank;
	public boolean isToday;
	public List<Meeting> meetings;	
}
