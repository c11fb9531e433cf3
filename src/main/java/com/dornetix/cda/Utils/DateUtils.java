/*
 * Converts between date strings and Date values, and formats dates and countdown text for display.
 * All helpers are static and build a fresh SimpleDateFormat in the default locale on each call.
 * The parsers try a pattern with milliseconds and then one without, and return null when both
 * fail. Some methods shift a Date by the default zone's offset: parseDateWithPattern adds it,
 * while removeTimeZoneOffset and normalizeIsoDate subtract it. Most format methods return an empty
 * string for a null date.
 */
package com.dornetix.cda.Utils;

import android.content.Context;
import android.util.Log;

import com.dornetix.cda3.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class DateUtils {

    /**
     * Tries the millisecond pattern first; the fallback inside parseDateWithPattern handles
     * strings without milliseconds.
     */
    public static Date parseIsoDate(String sDate) {
        String PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS";
        return parseDateWithPattern(sDate,PATTERN);
    }

    public static Date parseDateWithPattern(String sDate,String pattern) {
        Date date = null;
        // The given pattern is tried first. On any failure, including a null or unparseable
        // string, the fallback uses the fixed ISO pattern without milliseconds, not a variant of
        // the given pattern.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern,Locale.getDefault());;
        try {

            date = sdf.parse(sDate);
            // The string is parsed in the default zone and then shifted forward by that zone's
            // offset. At UTC+2, "T12:00:00" parses as 10:00 UTC and becomes 12:00 UTC, which reads
            // 14:00 locally.
            long offset = TimeZone.getDefault().getOffset(date.getTime());
            long newTime = date.getTime() + offset;
            date = new Date(newTime);
        } catch (Exception e) {
            try {
                sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",Locale.getDefault());
                date = sdf.parse(sDate);
                long offset = TimeZone.getDefault().getOffset(date.getTime());
                long newTime = date.getTime() + offset;
                date = new Date(newTime);
            } catch (Exception ex) {
                // Both parses failed, so null is returned.
                Log.d("ERROR: ", "date parsing error");
            }
        }
        return date;
    }

    public static Date parseUtcDate(String sDate) {
        Date date = null;


        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS",Locale.getDefault());
        // Parsing in UTC reads the text directly as a UTC clock time, so no offset correction
        // follows, unlike parseDateWithPattern.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        //If Precise date fails try less precise
        try {

            date = new Date(sdf.parse(sDate).getTime());

        } catch (Exception e) {

            try {

                sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",Locale.getDefault());
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                date = new Date(sdf.parse(sDate).getTime());

            } catch (Exception ex) {
                Log.d("ERROR: ", "date parsing error");
            }
        }
        return date;
    }

    public static Date removeTimeZoneOffset(Date dateToBeUpdated) {
        // This reverses the shift in parseDateWithPattern, using the offset in force at this
        // instant. The argument must not be null.
        long offset = TimeZone.getDefault().getOffset(dateToBeUpdated.getTime());
        long newTime = dateToBeUpdated.getTime() - offset;
        return new Date(newTime);
    }

    public static String formatDate(Date date){
        if(date == null)
            return "";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",Locale.getDefault());
        return sdf.format(date);
    }
    public static String formatDateWithPattern(Date date,String pattern){
        if(date == null)
            return "";
        SimpleDateFormat sdf = new SimpleDateFormat(pattern,Locale.getDefault());
        return sdf.format(date);
    }

    public static String normalizeIsoDate(String sDate){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS",Locale.getDefault());;
        Date date = null;
        try {
            date = sdf.parse(sDate);
            // At UTC+2, "T12:00:00.000" parses as 10:00 UTC and is moved back to 08:00 UTC. It is
            // then formatted locally as "T10:00:00.000".
            date = removeTimeZoneOffset(date);
        } catch (ParseException e) {
            // The fallback replaces sdf, so the result is formatted with whichever pattern
            // succeeded. Input without milliseconds comes back without them.
            sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",Locale.getDefault());;
            try {
                date = sdf.parse(sDate);
                date = removeTimeZoneOffset(date);
            } catch (ParseException e1) {
                // Unparseable input yields an empty string rather than null.
                return "";
            }
        }
        return sdf.format(date);
    }

    public static String formatIsoDateTimeMillis(Date date){
        if(date == null)
            return "";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS",Locale.getDefault());
        return sdf.format(date.getTime());
    }

    public static String formatIsoWithOffset(Date date){
        if(date == null)
            return "";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz",Locale.getDefault());;
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date newDate = new Date(System.currentTimeMillis());
        // The offset is taken for the current moment, not for the given date. Across a
        // daylight-saving change, the shift therefore uses today's offset.
        long offset = TimeZone.getDefault().getOffset(newDate.getTime());
        long newTime = date.getTime() + offset;
        // Formatting the shifted instant in UTC prints the local clock time. The zone text "UTC"
        // is then replaced, so the string ends in +00:00.
        return sdf.format(new Date(newTime)).replaceAll("UTC","+00:00");
    }

    public static String formatDateTime(Context context, Date date) {
        DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss",Locale.getDefault());

        // The date part follows the context's medium date format, while the time is always 24-hour
        // HH:mm:ss. The date must not be null.
        return dateFormat.format(date)+", "+timeFormat.format(date);
    }

    public static String formatDateTimeWithPattern(Context context, Date date,String pattern) {
        DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
        // Only the part after the comma uses the caller's pattern; the date part is as in
        // formatDateTime.
        SimpleDateFormat timeFormat = new SimpleDateFormat(pattern,Locale.getDefault());

        return dateFormat.format(date)+", "+timeFormat.format(date);
    }

    public static String formatTimeUntilMeeting(Context context,Date nextMeetingDate){
        String message = "";

        // get the difference between the two dates and assign it to different variables
        long different = nextMeetingDate.getTime() - new Date().getTime();
        // Each unit is a truncated total, not a remainder. For example, 90 minutes gives days 0,
        // hours 1 and minutes 90.
        long days = TimeUnit.MILLISECONDS.toDays(different);
        long hours = TimeUnit.MILLISECONDS.toHours(different);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(different);

        // The message uses the largest non-zero unit. 90 minutes shows the one-hour plural and 8
        // minutes the hurry text. Anything from 5 minutes ahead to just under an hour past gives
        // the now text.
        if(days == 0){
            if(hours == 0){
                if(minutes > 10){
                    message = String.format("%s %s",context.getString(R.string.message_next_meeting_in),context.getResources().getQuantityString(R.plurals.plural_minute,(int)minutes,(int)minutes));
                }else if(minutes > 5){
                    message = String.format("%s %s",context.getString(R.string.message_next_meeting_in),context.getString(R.string.message_hurry));
                }else{
                    message = String.format("%s %s!",context.getString(R.string.message_next_meeting_in),context.getString(R.string.label_now));
                }
            }else{
               message = String.format("%s %s",context.getString(R.string.message_next_meeting_in),context.getResources().getQuantityString(R.plurals.plural_hour,(int)hours,(int)hours));
            }
        }else{
            message = String.format("%s %s",context.getString(R.string.message_next_meeting_in),context.getResources().getQuantityString(R.plurals.plural_day,(int)days,(int)days));
        }
        return message;
    }

    public static String formatIsoUtc(Date date){
        if(date == null)
            return "";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz",Locale.getDefault());;
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String utcString = sdf.format(date);
        // With the zone forced to UTC, the z field prints "UTC", which is stripped here. The
        // result is a UTC time with no zone suffix.
        utcString = utcString.replaceAll("UTC","");
        return utcString;
    }
}
