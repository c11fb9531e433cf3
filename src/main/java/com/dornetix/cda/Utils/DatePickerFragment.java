/*
 * A dialog fragment that lets the user pick one date and reports it to the hosting activity as a
 * text message. newInstance stores a target id, a mode id and three dates as yyyy-MM-dd strings in
 * the arguments bundle. onCreate parses them back into fields, onCreateDialog opens the platform
 * picker on the current date, and onDateSet rebuilds the chosen day. In modes 1 and 2, onDateSet
 * moves the opposite end of a from/to range so the range does not invert. The host activity must
 * be a CdaBaseActivity, because every result goes through its onStatus.
 */
package com.dornetix.cda.Utils;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import com.dornetix.cda.Activity.CdaBaseActivity;
import com.dornetix.cda.Helpers.LocaleManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {
    private Date currentDate;
    /**
     * Passed back unchanged as the first argument of onStatus so the host can tell which caller
     * the date belongs to.
     */
    private int target;
    /**
     * Mode selector: 1 edits the start of a range, 2 edits the end, any other value sends a single
     * date.
     */
    private int dateSetType;
    private Date dateFrom;
    private Date dateTo;

    /**
     * All three dates must be non-null, because each one is formatted into the bundle. Going
     * through string arguments lets the values be restored from the bundle when the fragment is
     * recreated.
     */
    public static DatePickerFragment newInstance(int target, int id, Date currentDate, Date dateFrom, Date dateTo) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", LocaleManager.locale);
        DatePickerFragment f = new DatePickerFragment();

        Bundle args = new Bundle();

        args.putInt("TARGET", target);
        args.putInt("DATESETENUM", id);
        args.putString("CURRENTDATE", sdf.format(currentDate));

        args.putString("DATEFROM", sdf.format(dateFrom));
        args.putString("DATETO", sdf.format(dateTo));

        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        if (args != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", LocaleManager.locale);

            target = args.getInt("TARGET");
            dateSetType = args.getInt("DATESETENUM");

            // A missing or unparsable current date falls back to now, so the picker always has a
            // day to show.
            try {
                currentDate = sdf.parse(args.getString("CURRENTDATE"));
            } catch (Exception ex) {
                currentDate = new Date();
            }

            // A missing or unparsable bound is kept as null, and onDateSet then skips the range
            // adjustment.
            try {
                dateFrom = sdf.parse(args.getString("DATEFROM"));
            } catch (Exception ex) {
                dateFrom = null;
            }

            try {
                dateTo = sdf.parse(args.getString("DATETO"));
            } catch (Exception ex) {
                dateTo = null;
            }
        } else {
            target = 0;
            dateSetType = 0;

            currentDate = new Date();

            dateFrom = null;
            dateTo = null;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Calendar c = Calendar.getInstance();
        c.setTime(currentDate);

        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Sets the process-wide default locale to the resource configuration's locale before the
        // dialog is built, so the picker's text follows the app's configured language.
        Locale.setDefault(getResources().getConfiguration().locale);

        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", LocaleManager.locale);

        Calendar currentCal = Calendar.getInstance();
        // The time of day is zeroed down to the milliseconds.
        currentCal.set(year, month, day, 0, 0, 0);
        // The six-field set leaves the milliseconds taken from getInstance, so they need a
        // separate reset.
        currentCal.set(Calendar.MILLISECOND, 0);
        currentDate = currentCal.getTime();

        switch(dateSetType) {
            // For a new start after the current end, the end is pushed to the picked day plus two
            // months. For example, picking the 10th when the end is the 1st of the same month
            // moves the end to the 10th two months later. The message has the form
            // SETDATEFROM:start#end.
            case 1:
                if(currentDate != null && dateTo != null) {
                    if(currentDate.after(dateTo)) {
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(currentDate);
                        cal.add(Calendar.MONTH, 2);
                        dateTo = cal.getTime();
                    }
                }
                ((CdaBaseActivity) getActivity()).onStatus(target,
                        String.format("SETDATEFROM:%s#%s", sdf.format(currentDate), sdf.format(dateTo)));
                break;
            // Mirror of mode 1: if the current start lies after the picked end, the start becomes
            // the picked day minus two months. The message has the form SETDATETO:start#end.
            case 2:
                if(currentDate != null && dateFrom != null) {
                    if(dateFrom.after(currentDate)) {
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(currentDate);
                        cal.add(Calendar.MONTH, -2);
                        dateFrom = cal.getTime();
                    }
                }
                ((CdaBaseActivity) getActivity()).onStatus(target,
                        String.format("SETDATETO:%s#%s", sdf.format(dateFrom), sdf.format(currentDate)));
                break;
            default:
                ((CdaBaseActivity) getActivity()).onStatus(target,
                        String.format("SETDATE:%s", sdf.format(currentDate)));
                break;
        }
    }
}
