/*
 * Shows one news item, with its title, date, description and a priority icon, either inside the
 * NewsDialog or as a page in the activity. onCreate copies the arguments into fields, and
 * onCreateView fills the layout; in dialog mode it also wires the dialog's own header. Back
 * presses and the back arrow both end in navigateBack, which pops whichever back stack holds this
 * fragment.
 */
package com.dornetix.cda.Fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dornetix.cda.App;
import com.dornetix.cda.Dialog.NewsDialog;
import com.dornetix.cda3.R;

public class NewsDetailFragment extends BaseFragment implements View.OnClickListener {


    private String title;
    private String description;
    private String date;
    /**
     * Stays 0 unless the INFOTYPE argument is positive; onCreateView shows the high priority icon
     * only for the value 1.
     */
    private int infoType;
    private boolean isDialog;
    private boolean isTwoPane;

    public NewsDetailFragment() {
    }

    /**
     * In dialog mode the fragment lives in the dialog's child fragment manager, so popping the
     * activity's manager would not remove it; otherwise the activity's platform fragment manager
     * is popped.
     */
    private void navigateBack() {
        if (isDialog) {
            NewsDialog dialog = NewsDialog.getInstance();
            dialog.getChildFragmentManager().popBackStack();
        } else {
            getActivity().getFragmentManager().popBackStack();
        }
    }

    /**
     * The view tag must read CMD:ARG, and only the BACK command is acted on. A tag without a colon
     * throws on the second index and a null tag throws on toString; both are caught and logged.
     */
    @Override
    public void onClick(final View v) {
        try {
            String str = v.getTag().toString();
            String cmd = str.split(":")[0];
            String arg = str.split(":")[1];

            if (cmd == null || arg == null) {
                return;
            }
            switch (cmd) {
                case "BACK":
                    navigateBack();
                    break;
            }
        } catch (Exception e) {
            Log.d("CDALOG", "ERROR:" + e.getMessage());
        }
    }

    @Override
    public void onStatus(int code, String message) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.app = (App) getActivity().getApplication();
        // getArguments is read without a null check, so the fragment must be created with an
        // arguments bundle. Missing strings leave the fields null.
        if (getArguments().getString("TITLE") != null) {
            title = getArguments().getString("TITLE");
        }
        if (getArguments().getString("DESCR") != null) {
            description = getArguments().getString("DESCR");
        }
        if (getArguments().getString("DATE") != null) {
            date = getArguments().getString("DATE");
        }
        if (getArguments().getInt("INFOTYPE", -1) > 0) {
            infoType = getArguments().getInt("INFOTYPE");
        }
        // Booleans are only copied when true, so a missing key keeps the default false.
        if (getArguments().getBoolean("DIALOG", false)) {
            isDialog = getArguments().getBoolean("DIALOG");
        }
        if (getArguments().getBoolean("TWOPANE", false)) {
            isTwoPane = getArguments().getBoolean("TWOPANE");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_detail_news, container, false);

        final TextView tvTitle = (TextView) v.findViewById(R.id.tvNewsDetailHeaderTitle);
        tvTitle.setText(title);

        final TextView tvDate = (TextView) v.findViewById(R.id.tvNewsDetailHeaderDate);
        tvDate.setText(date);

        final TextView tvDescription = (TextView) v.findViewById(R.id.tvDetailNewsDescr);
        tvDescription.setText(description);

        ImageView ivInfoType = (ImageView) v.findViewById(R.id.ivNewsDetailHeaderIcon);
        if (ivInfoType != null) {
            // Any value other than 1, including the default 0, gets the generic icon.
            if (infoType != 1) {
                ivInfoType.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.mipmap.new_generic));
            } else {
                ivInfoType.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.mipmap.high_priority));
            }
        }

        final Resources resources = getResources();
        // In dialog mode the header views belong to the dialog and are reached through its shared
        // instance. This fragment becomes the back arrow's click listener.
        if (isDialog) {
            final NewsDialog dialog = NewsDialog.getInstance();
            final TextView tvTitleDialog = (TextView) dialog.findView(R.id.tvTitleDialogNews);
            tvTitleDialog.setText(title);

            final TextView tvAllNews = (TextView) dialog.findView(R.id.tvNewsShowAll);
            tvAllNews.setVisibility(View.INVISIBLE);

            final ImageView ivArrowBack = (ImageView) dialog.findView(R.id.ivArrowBackDialogNews);
            ivArrowBack.setVisibility(View.VISIBLE);
            ivArrowBack.setOnClickListener(this);
            // Two-pane dialogs get an extra bottom margin under the header, taken from the
            // spacing_10 dimension.
            if (isTwoPane) {
                LinearLayout linearLayout = (LinearLayout) v.findViewById(R.id.llHeaderDetailNewsContainer);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) linearLayout.getLayoutParams();
                layoutParams.bottomMargin = (int) resources.getDimension(R.dimen.spacing_10);
                linearLayout.setLayoutParams(layoutParams);
            }
        } else {
            // Outside a dialog the icon and fonts are resized. getDimension returns pixels, so
            // sizes are set with COMPLEX_UNIT_PX to avoid scaling them a second time.
            ViewGroup.LayoutParams lp = ivInfoType.getLayoutParams();
            lp.height = (int) (resources.getDimension(R.dimen.size_40));
            lp.width = (int) (resources.getDimension(R.dimen.size_40));
            ivInfoType.setLayoutParams(lp);
            tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.font_16));
            tvDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.font_12));
            tvDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.font_10));
        }
        return v;
    }

    @Override
    public boolean goBack() {
        navigateBack();
        return true;
    }

}
