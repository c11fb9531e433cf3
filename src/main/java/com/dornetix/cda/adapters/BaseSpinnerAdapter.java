/*
 * Base spinner adapter that keeps its own item list instead of ArrayAdapter's storage, so getItem
 * and getCount read items directly. Subclasses supply only a display label and a lookup key for
 * each position. The collapsed spinner and its drop-down each inflate a different layout, and
 * findPosition maps a key back to a position.
 */
package com.dornetix.cda.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dornetix.cda3.R;

import java.util.List;

/**
 * Adapter da usare come base per le liste Spinner
 */

public abstract class BaseSpinnerAdapter<T> extends ArrayAdapter<T> {

    private Context context;
    protected List<T> items;

    public BaseSpinnerAdapter(Context context, List<T> items) {
        // No objects are handed to the superclass; the overrides below read items instead.
        super(context, android.R.layout.simple_spinner_item);
        this.context = context;
        this.items = items;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public T getItem(int position) {
        return items != null ? items.get(position): null;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    public abstract String getItemLabel(int position);
    public abstract String getItemKey(int position);

    @Override
    public View getView(int pos, View cnvtView, ViewGroup prnt) {
        return getCustomView(pos, cnvtView, prnt, R.layout.adapter_spinner_profile_selected);
    }

    @Override
    public View getDropDownView(int pos, View cnvtView, ViewGroup prnt) {
        return getCustomView(pos, cnvtView, prnt, R.layout.adapter_spinner_profile);
    }

    /**
     * Inflates idView on every call and sets the label only when that layout contains the label
     * view.
     */
    private View getCustomView(int position, View convertView, ViewGroup parent, int idView) {
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(idView, parent, false);
        TextView displayName = view.findViewById(R.id.tvDisplayNameSpinnerProfileAdapter);
        if (displayName != null) {
            displayName.setText(getItemLabel(position));
        }
        return view;
    }

    /**
     * Scans items in order, comparing getItemKey(i) with key, and returns the first matching
     * index. Returns -1 when items is null or empty, or when nothing matches.
     */
    public int findPosition(String key) {

        if (this.items == null || this.items.isEmpty()) {
            return -1;
        }

        for (int i = 0; i < this.items.size(); i++) {
            if (this.getItemKey(i).equals(key)) {
                return i;
            }
        }

        return -1;

    }

}
