/*
 * Shows an empty-state screen with one icon and one label. newInstance stores both in the
 * arguments, onCreate reads them back, and onCreateView places them in the inflated layout.
 */
package com.dornetix.cda.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dornetix.cda3.R;

public class EmptyStateFragment extends BaseFragment {

    // Class Fields
    /*
     * The fragment argument representing the empty state content.
     */
    private static final String LABEL_ID = "label_id";
    private static final String ICON_ID = "icon_id";

    private String label;

    private int iconId;

    /**
     * Arguments are kept by the fragment manager, so the label and icon survive the fragment being
     * recreated.
     */
    public static EmptyStateFragment newInstance(String text, int iconId) {
        EmptyStateFragment fragment = new EmptyStateFragment();

        Bundle args = new Bundle();
        args.putString(LABEL_ID, text);
        args.putInt(ICON_ID, iconId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onStatus(int id, String command) {
        // not used
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            label = getArguments().getString(LABEL_ID);
            // Without arguments, or without this key, iconId stays 0 and label stays null.
            iconId = getArguments().getInt(ICON_ID, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_empty, container, false);

        ImageView icon = view.findViewById(R.id.emptyIcon);
        // Each view is filled only if the layout has it, so a layout without the icon or the label
        // still inflates without error.
        if (icon != null) {
            icon.setImageResource(iconId);
        }

        TextView textView = view.findViewById(R.id.emptyLabel);
        if (textView != null) {
            textView.setText(label);
        }

        return view;
    }
}
