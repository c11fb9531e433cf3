/*
 * Shows an information dialog with the app version, a label with clickable links and a
 * delete-local-content control whose clicks go to the hosting activity. newInstance replaces the
 * static instance each time it is called. show hands that instance to the inherited showDefault,
 * while showDialog displays this fragment directly through DialogFragment.show.
 */
package com.dornetix.cda.Dialog;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.dornetix.cda.App;
import com.dornetix.cda3.R;

public class HelperDialog extends PriorityDialogFragment {

    /**
     * Set by newInstance and read by show, so show displays the most recently created dialog.
     */
    private static HelperDialog instance = null;
    private App app;
    public static final String TAG = HelperDialog.class.getSimpleName();

    public HelperDialog() {
        // Required empty public constructor
    }


    public static HelperDialog newInstance()
    {
        instance = new HelperDialog();
        return instance;
    }

    @Override
    public void showDialog(FragmentManager fragmentManager, String tag){
        super.show(fragmentManager, tag);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = App.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.dialog_helper, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        TextView version = view.findViewById(R.id.helperVersionLabel);
        TextView link = view.findViewById(R.id.helperLinkLabel);
        TextView deleteLocalContent = view.findViewById(R.id.helperDeleteLocalContent);
        // Each view is null-checked, so the dialog still builds when the layout lacks one of them.
        if (version != null) version.setText(String.format("CDA ON BOARD  v. %s", app.state.appVersion));
        // LinkMovementMethod makes the links in this label's text respond to taps.
        if (link != null) link.setMovementMethod(LinkMovementMethod.getInstance());
        // The hosting activity handles the delete click; the cast requires it to implement
        // View.OnClickListener, otherwise a ClassCastException is thrown here.
        if(deleteLocalContent != null) deleteLocalContent.setOnClickListener((View.OnClickListener) getActivity());

        return view;
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag){
        showDefault(instance, fragmentManager, tag);
    }
}
