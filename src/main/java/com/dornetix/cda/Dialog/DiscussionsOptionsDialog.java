/*
 * Shows a popup of discussion-list filters: status (all, private, public), type (all, discussions,
 * FAQ), read state (all or only new) and one row per company. newInstance packs the filters and
 * the window position into arguments. onCreate unpacks them into fields, onCreateView builds the
 * rows and checkmarks, and onResume moves the window into place. Each tap rewrites one field and
 * refreshes its checkmarks. Choosing a company also re-checks whether FAQ filtering is offered and
 * updates the company label on the conversation list.
 */
package com.dornetix.cda.Dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.dornetix.cda.Activity.MainActivity;
import com.dornetix.cda.App;
import com.dornetix.cda.DataSource.CompanyDataSource;
import com.dornetix.cda.Fragment.ConversationListFragment;
import com.dornetix.cda.Models.Company;
import com.dornetix.cda3.R;

import java.util.ArrayList;
import java.util.List;

public class DiscussionsOptionsDialog extends PriorityDialogFragment {

    /**
     * Set by every newInstance call and read by show, so show passes the most recently built
     * dialog rather than necessarily this object.
     */
    private static DiscussionsOptionsDialog instance;
    private int topPosition;
    private int leftPosition;
    private int dialogWidth;
    /**
     * -1 means no filter, 0 and 1 pick private/public or discussions/FAQ; after onCreate these
     * hold -1 rather than null whenever arguments exist, because newInstance stores null as -1.
     */
    public Integer statusFilter, typeFilter;
    public String companyId;
    public boolean onlyNew;
    private LinearLayout optionsContainer;
    private ImageView statusAllIcon;
    private ImageView statusPrivateIcon;
    private ImageView statusPublicIcon;
    private ImageView typeAllIcon;
    private ImageView typeDiscussionsIcon;
    private ImageView typeFaqIcon;
    private ImageView readAllIcon;
    private ImageView onlyNewIcon;
    private RelativeLayout typeAllRow;
    private RelativeLayout typeDiscussionsRow;
    private RelativeLayout typeFaqRow;
    private List<ImageView> companyIcons;

    /**
     * top and position become the window's y and x offsets in onResume, and width is the span the
     * window is centred over; status and type are boxed, so null is written as -1 because
     * Bundle.putInt takes a primitive int.
     */
    public static DiscussionsOptionsDialog newInstance(Integer status, Integer type, String company, boolean onlyNew, int top, int position, int width) {

        instance = new DiscussionsOptionsDialog();

        Bundle args = new Bundle();
        args.putInt("TOP", top);
        args.putInt("LEFT", position);
        args.putInt("WIDTH", width);
        args.putString("COMPANY", company);
        args.putBoolean("ONLYNEW", onlyNew);
        args.putInt("STATUS", status != null ? status : -1);
        args.putInt("TYPE", type != null ? type : -1);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void showDialog(FragmentManager manager, String tag) {
        // super.show reaches the base class show directly; calling show here instead would loop
        // back into the override below.
        super.show(manager, tag);
    }

    // Showing goes through the base class queue instead of the dialog directly
    @Override
    public void show(FragmentManager manager, String tag) {
        showDefault(instance, manager, tag);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            topPosition = args.getInt("TOP");
            leftPosition = args.getInt("LEFT");
            dialogWidth = args.getInt("WIDTH");
            statusFilter = args.getInt("STATUS");
            typeFilter = args.getInt("TYPE");
            companyId = args.getString("COMPANY");
            onlyNew = args.getBoolean("ONLYNEW");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_discussions_options, container, false);

        // Removes the dialog's title bar and makes the window background transparent, so only the
        // inflated layout is drawn.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Must be assigned before bindViews, since populateCompanies appends the company rows to
        // this container.
        optionsContainer =
                (LinearLayout) view.findViewById(R.id.llDialogDiscussionsContainer);

        bindViews(view);

        return view;
    }

    private void bindViews(View view) {

        // Find Views for StatusFilter
        this.statusAllIcon = view.findViewById(R.id.ivStatusAll);
        this.statusPrivateIcon = view.findViewById(R.id.ivStatusPrivate);
        this.statusPublicIcon = view.findViewById(R.id.ivStatusPublic);
        RelativeLayout statusAll = view.findViewById(R.id.rlStatusAll);
        RelativeLayout statusPrivate = view.findViewById(R.id.rlStatusPrivate);
        RelativeLayout statusPublic = view.findViewById(R.id.rlStatusPublic);

        // Find Views for TypeFilter
        this.typeAllIcon = view.findViewById(R.id.ivTypeAll);
        this.typeDiscussionsIcon = view.findViewById(R.id.ivTypeDiscussions);
        this.typeFaqIcon = view.findViewById(R.id.ivTypeFaq);
        this.typeAllRow = view.findViewById(R.id.rlTypeAll);
        this.typeDiscussionsRow = view.findViewById(R.id.rlTypeDiscussions);
        this.typeFaqRow = view.findViewById(R.id.rlTypeFaq);

        // Find Views for ReadFilter
        this.readAllIcon = view.findViewById(R.id.ivReadAll);
        this.onlyNewIcon = view.findViewById(R.id.ivOnlyNew);
        RelativeLayout readAll = view.findViewById(R.id.rlReadAll);
        RelativeLayout onlyNew = view.findViewById(R.id.rlOnlyNew);

        // Checkmarks are first set from the fields loaded in onCreate, before any listener is
        // attached.
        updateStatusIcons();
        updateTypeIcons();
        updateReadIcons();

        statusAll.setOnClickListener(statusClickListener);
        statusPrivate.setOnClickListener(statusClickListener);
        statusPublic.setOnClickListener(statusClickListener);

        typeAllRow.setOnClickListener(typeClickListener);
        typeDiscussionsRow.setOnClickListener(typeClickListener);
        typeFaqRow.setOnClickListener(typeClickListener);

        readAll.setOnClickListener(readClickListener);
        onlyNew.setOnClickListener(readClickListener);

        // updateFaqVisibility runs last because, for a company without FAQ, it overrides the type
        // checkmarks that updateTypeIcons just set and forces typeFilter to 0.
        populateCompanies();
        updateFaqVisibility();
    }

    private boolean isTypeSelected(Integer typeValue) {
        return this.typeFilter != null && this.typeFilter.equals(typeValue);
    }

    private boolean isStatusSelected(Integer statusValue) {
        return this.statusFilter != null && this.statusFilter.equals(statusValue);
    }

    private void updateStatusIcons() {
        // Any negative value, as stored for all, shows the all checkmark; the other two match 0
        // and 1 exactly, so statusFilter -1 shows only the all mark.
        this.statusAllIcon.setVisibility(this.statusFilter == null || this.statusFilter < 0 ? View.VISIBLE : View.GONE);
        this.statusPrivateIcon.setVisibility(isStatusSelected(0) ? View.VISIBLE : View.GONE);
        this.statusPublicIcon.setVisibility(isStatusSelected(1) ? View.VISIBLE : View.GONE);
    }

    private void updateTypeIcons() {
        this.typeAllIcon.setVisibility(this.typeFilter == null || this.typeFilter < 0 ? View.VISIBLE : View.GONE);
        this.typeDiscussionsIcon.setVisibility(isTypeSelected(0) ? View.VISIBLE : View.GONE);
        this.typeFaqIcon.setVisibility(isTypeSelected(1) ? View.VISIBLE : View.GONE);
    }

    private void updateReadIcons() {
        this.readAllIcon.setVisibility(this.onlyNew ? View.GONE : View.VISIBLE);
        this.onlyNewIcon.setVisibility(this.onlyNew ? View.VISIBLE : View.GONE);
    }

    private void updateFaqVisibility() {

        // A null result is handled the same as a company with FAQ turned off.
        Company company = CompanyDataSource.getCompanyById(this.companyId);

        if (company != null && company.enableFAQ) {
            this.typeAllRow.setVisibility(View.VISIBLE);
            this.typeDiscussionsRow.setVisibility(View.VISIBLE);
            this.typeFaqRow.setVisibility(View.VISIBLE);
        } else {
            this.typeAllRow.setVisibility(View.GONE);
            this.typeDiscussionsRow.setVisibility(View.VISIBLE);
            this.typeFaqRow.setVisibility(View.GONE);
            this.typeAllIcon.setVisibility(View.GONE);
            this.typeDiscussionsIcon.setVisibility(View.VISIBLE);
            this.typeFaqIcon.setVisibility(View.GONE);
            this.typeFilter = 0;
        }
    }

    private void onCompanySelected(ImageView ivOption, Company company, View view) {

        // All checkmarks are hidden before the tapped row's is shown, so one company is checked at
        // a time.
        for (ImageView iv : companyIcons) {
            iv.setVisibility(View.GONE);
        }

        ivOption.setVisibility(View.VISIBLE);
        companyId = company.CPID;
        updateFaqVisibility();

        // Assumes the current activity is a MainActivity whose current fragment is a
        // ConversationListFragment; otherwise these casts throw ClassCastException.
        MainActivity mainActivity = (MainActivity) App.getInstance().getCurrentActivity();
        ConversationListFragment cl = (ConversationListFragment) mainActivity.getCurrentFragment();

        cl.updateCompanyLabel(this.companyId);
    }

    private void populateCompanies() {

        // Rebuilt on each call, because onCompanySelected hides every icon in this list and it has
        // to match the rows now in the container.
        companyIcons = new ArrayList<>();

        LinearLayout layout = (LinearLayout) optionsContainer;

        for (Company c : CompanyDataSource.getAllCompany()) {

            View view = getActivity().getLayoutInflater().
                    inflate(R.layout.dialog_single_option, optionsContainer, false);

            // Height 0 with weight 1 gives every company row an equal share of the container's
            // height.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams
                    (LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
            view.setLayoutParams(params);

            TextView tvOption = view.findViewById(R.id.tvOption);
            tvOption.setText(c.companyName);

            ImageView ivOption = view.findViewById(R.id.ivOption);
            // The row whose id equals companyId starts checked; if none matches, no company row is
            // checked.
            ivOption.setVisibility(c.CPID.equals(companyId) ? View.VISIBLE : View.GONE);
            companyIcons.add(ivOption);

            RelativeLayout rlOption = view.findViewById(R.id.rlOption);
            rlOption.setOnClickListener(v -> onCompanySelected(ivOption, c, v));

            // Create the divider to place between items
            View divider = new View(getActivity());
            // A full-width line one pixel high.
            LinearLayout.LayoutParams dparams = new LinearLayout.LayoutParams
                    (LinearLayout.LayoutParams.MATCH_PARENT, 1);
            divider.setLayoutParams(dparams);
            divider.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.grey8));

            optionsContainer.addView(view);
            optionsContainer.addView(divider);
        }

        // This drops the trailing divider, leaving 2 dividers between 3 rows. With no companies
        // nothing was added, so nothing is removed.
        if (!companyIcons.isEmpty()) {
            layout.removeViewAt(layout.getChildCount() - 1);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Anchors the window at its top-left corner. y moves up by half the size_5 dimension. x
        // moves left by half of (size_200 minus dialogWidth), centring a size_200-wide span over
        // the dialogWidth span starting at leftPosition. Example: size_200 at 400 px, dialogWidth
        // 300 and leftPosition 50 give x = 50 - 50 = 0.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.gravity = Gravity.TOP | Gravity.START;
        params.y = this.topPosition - (int) (getResources().getDimension(R.dimen.size_5) / 2);
        params.x = this.leftPosition - (int) ((getResources().getDimension(R.dimen.size_200) - this.dialogWidth) / 2);

        getDialog().getWindow().setAttributes(params);
    }

    /**
     * A tap only rewrites statusFilter and refreshes the status checkmarks; an unmatched id leaves
     * the value as it was.
     */
    View.OnClickListener statusClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rlStatusAll:
                    statusFilter = -1;
                    break;
                case R.id.rlStatusPrivate:
                    statusFilter = 0;
                    break;
                case R.id.rlStatusPublic:
                    statusFilter = 1;
                    break;
            }
            updateStatusIcons();
        }
    };

    /**
     * The all and FAQ rows can be tapped only while visible, which updateFaqVisibility allows only
     * for a company with FAQ enabled.
     */
    View.OnClickListener typeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.rlTypeAll:
                    typeFilter = -1;
                    break;
                case R.id.rlTypeDiscussions:
                    typeFilter = 0;
                    break;
                case R.id.rlTypeFaq:
                    typeFilter = 1;
                    break;
            }
            updateTypeIcons();
        }
    };

    /**
     * Switches between showing all conversations and only new ones; an unmatched id leaves onlyNew
     * unchanged.
     */
    View.OnClickListener readClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {

                case R.id.rlOnlyNew:
                    onlyNew = true;
                    break;

                case R.id.rlReadAll:
                    onlyNew = false;
                    break;
            }

            updateReadIcons();
        }
    };
}
