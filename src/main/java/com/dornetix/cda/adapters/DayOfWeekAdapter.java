/*
 * Shows one label per string in a list of day names, each drawn from the
 * adapter_calendar_day_of_week layout with a text colour and background colour fixed at
 * construction. The row position also serves as the item id.
 */
package com.dornetix.cda.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dornetix.cda3.R;

import java.util.List;

public class DayOfWeekAdapter extends BaseAdapter {

    private Context context;
    private List<String> days;
    private int textColor;
    private int backgroundColor;

    public DayOfWeekAdapter(Context context, List<String> days, int textColor, int backgroundColor) {
        this.days = days;
        this.context = context;
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
    }

    @Override
    public int getCount() {
        // A null list yields zero items, so nothing is drawn.
        return (days != null ? days.size() : 0);
    }

    @Override
    public Object getItem(int position) {
        return position < days.size() ? days.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflation happens only when no recycled view is passed in. The text and both colours are
        // set again on every call, so a recycled label never keeps the values of an earlier day.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.adapter_calendar_day_of_week, parent, false);
        }

        TextView dayWeekTV = convertView.findViewById(R.id.weekDay);
        dayWeekTV.setText(days.get(position));
        dayWeekTV.setTextColor(this.textColor);
        dayWeekTV.setBackgroundColor(this.backgroundColor);

        return convertView;
    }
}
