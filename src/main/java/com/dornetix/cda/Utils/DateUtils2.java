package com.dornetix.cda.Utils;

import java.util.Calendar;
import java.util.Date;

/**
 * Date arithmetic that returns Date values (DateUtils formats and parses text).
 */
public class DateUtils2 {

    /**
     * Now moved by the given days, months and years; for example (-15, 0, 0) is 15 days ago.
     */
    public static Date addToCurrentDate(int days, int months, int years) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, days);
        cal.add(Calendar.MONTH, months);
        cal.add(Calendar.YEAR, years);
        return cal.getTime();
    }

    /**
     * 00:00:00.000 of the date's day.
     */
    public static Date getRangeStart(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * 23:59:59.999 of the date's day.
     */
    public static Date getRangeEnd(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(getRangeStart(date));
        cal.add(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MILLISECOND, -1);
        return cal.getTime();
    }

    /**
     * Start of the home screen's next-meetings window: now.
     */
    public static Date getDefaultStartDate() {
        return new Date();
    }
}
