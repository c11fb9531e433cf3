/*
 * A popup that filters a meeting list, either by one company or by several categories of the
 * selected company. newInstance packs the anchor position, the mode and the current selection into
 * the arguments. onCreate reads them back, resolving the company id through CompanyDataSource and
 * splitting the category string on ";". onCreateView then fills the container with rows for the
 * chosen mode. Each tap sends the new selection straight to the current MeetingListFragment, and
 * dismissing the dialog starts a meeting reload on a background thread. onResume places the window
 * relative to the stored anchor.
 */
package com.dornetix.cda.Dialog;

import android.content.DialogInterface;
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
import com.dornetix.cda.Activity.CdaBaseActivity;
import com.dornetix.cda.App;
import com.dornetix.cda.DataSource.CompanyDataSource;
import com.dornetix.cda.Fragment.MeetingListFragment;
import com.dornetix.cda.Models.Company;
import com.dornetix.cda.Utils.StringUtils;
import com.dornetix.cda3.R;

import java.util.ArrayList;
import java.util.List;

public class CategoriesFilterDialog extends PriorityDialogFragment {

    /**
     * Set by every newInstance call and handed to showDefault by show, so show always acts on the
     * most recently built dialog rather than on this.
     */
    private static CategoriesFilterDialog instance;

    /**
     * Holds the check-mark image of each company row, in row order; selectCompany hides them all
     * before showing one, which makes the choice single. It is only filled in company mode.
     */
    private List<ImageView> optionViews;
    private LinearLayout container;
    private Company selectedCompany;
    /**
     * Category ids currently checked, in the same "x|label" form as the company's Categories. The
     * same list object is edited in place and passed to setCategories after each toggle.
     */
    private List<String> selectedCategories;
    /**
     * Anchor top, left and width, read only by onResume to place the window.
     */
    private int topPosition;
    private int leftPosition;
    private int width;
    /**
     * When true the dialog shows company rows with a single choice; when false it shows the
     * selected company's categories with multiple choice.
     */
    private boolean companyFilter;

    /**
     * The check mark's visibility decides the current state: visible means selected, so the id is
     * removed and the mark hidden; otherwise the id is added and the mark shown. The casts require
     * the current activity to be a MainActivity whose current fragment is a MeetingListFragment.
     */
    private void toggleCategory(ImageView ivOption, String categoryId, View v) {
        if (ivOption.getVisibility() == View.VISIBLE) {
            selectedCategories.remove(categoryId);
            ivOption.setVisibility(View.INVISIBLE);
        } else {
            selectedCategories.add(categoryId);
            ivOption.setVisibility(View.VISIBLE);
        }
        ((MeetingListFragment)((MainActivity) App.getInstance().getCurrentActivity()).getCurrentFragment()).setCategories(selectedCategories);
    }

    /**
     * Both a null item and one with a blank CPID end up as a null selectedCompany, so the fragment
     * gets null for the "all" row either way.
     */
    private void selectCompany(Company selectedItem, ImageView ivOption, View v) {
        if (selectedItem != null && StringUtils.isBlank(selectedItem.CPID)) {
            selectedCompany = null;
        } else {
            selectedCompany = selectedItem;
        }

        for (ImageView optionView : optionViews) {
            optionView.setVisibility(View.INVISIBLE);
        }

        ivOption.setVisibility(View.VISIBLE);

        ((MeetingListFragment)((MainActivity) App.getInstance().getCurrentActivity()).getCurrentFragment()).setCompany(selectedCompany);
    }

    /**
     * Categories arrive as one ";"-separated string and are split in onCreate.
     */
    public static CategoriesFilterDialog newInstance(String selectedCompanyId, String selectedCategories, boolean companyFilter, int top, int left, int width) {
        instance = new CategoriesFilterDialog();
        Bundle args = new Bundle();
        args.putInt("TOP", top);
        args.putInt("LEFT", left);
        args.putInt("WIDTH", width);
        args.putBoolean("COMPANY_FILTER", companyFilter);
        args.putString("CPID", selectedCompanyId);
        args.putString("CATEGORIES", selectedCategories);
        instance.setArguments(args);
        return instance;
    }

    /**
     * Reads selectedCompany.Categories, so the company must already be resolved in onCreate. A
     * height of 0 with weight 1 makes all rows share the container height equally.
     */
    private void addCategoryOptions() {
        //add all the items that need to be shown
        for (String categoryId : selectedCompany.Categories) {

            View option = getActivity().getLayoutInflater().inflate(R.layout.dialog_single_option, container, false);
            option.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));

            TextView tvOption = option.findViewById(R.id.tvOption);
            // Only the text after the first "|" is displayed; for example "12|Finance" shows
            // "Finance". An id with no "|" yields a single piece, and index 1 then throws.
            String[] categoryPieces = categoryId.split("\\|");
            tvOption.setText(categoryPieces[1]);

            ImageView ivOption = option.findViewById(R.id.ivOption);
            // The initial mark comes from an exact match of the full id string against the
            // selected list.
            ivOption.setVisibility((selectedCategories.contains(categoryId)) ? View.VISIBLE : View.INVISIBLE);

            RelativeLayout iconHolder = option.findViewById(R.id.rlOption);
            iconHolder.setOnClickListener(v -> toggleCategory(ivOption, categoryId, v));

            // A height of 1 in LayoutParams is one pixel, which gives a thin divider line under
            // each row.
            View separator = new View(getActivity());
            separator.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            separator.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.grey8));

            container.addView(option);
            container.addView(separator);
        }
        // drop the trailing separator
        if (container.getChildCount() > 0) {
            // Each pass adds a row and then a separator, so a non-empty container always ends with
            // a separator; removing it leaves dividers only between rows.
            container.removeViewAt(container.getChildCount() - 1);
        }
    }

    private void addCompanyOptions() {
        this.optionViews = new ArrayList<>();
        //add all the items that need to be shown
        for (Company company : App.getInstance().state.companies) {

            View option = getActivity().getLayoutInflater().inflate(R.layout.dialog_single_option, container, false);
            option.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));

            TextView tvOption = option.findViewById(R.id.tvOption);
            // A null entry in the company list stands for "all companies" and gets the label_all
            // text.
            tvOption.setText((company != null) ? company.companyName : getActivity().getString(R.string.label_all));

            ImageView ivOption = option.findViewById(R.id.ivOption);
            // The mark is shown when the entry's CPID equals the selected one, or when nothing is
            // selected and the entry is the "all" row (null or blank CPID).
            ivOption.setVisibility(((selectedCompany != null && company != null && selectedCompany.CPID.equals(company.CPID)) || (selectedCompany == null && (company == null || StringUtils.isBlank(company.CPID)))) ? View.VISIBLE : View.INVISIBLE);
            optionViews.add(ivOption);

            RelativeLayout iconHolder = option.findViewById(R.id.rlOption);
            iconHolder.setOnClickListener(v -> selectCompany(company, ivOption, v));

            View separator = new View(getActivity());
            separator.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            separator.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.grey8));

            container.addView(option);
            container.addView(separator);
        }
        // drop the trailing separator
        if (container.getChildCount() > 0) {
            container.removeViewAt(container.getChildCount() - 1);
        }
    }

    @Override
    public void showDialog(FragmentManager manager, String tog) {
        // Calls the superclass show directly, whereas show below routes through showDefault.
        super.show(manager, tog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            topPosition = args.getInt("TOP");
            leftPosition = args.getInt("LEFT");
            width = args.getInt("WIDTH");
            companyFilter = args.getBoolean("COMPANY_FILTER");
            selectedCompany = CompanyDataSource.getCompanyById(args.getString("CPID"));
            // For example "a|A;b|B" becomes the two ids "a|A" and "b|B".
            selectedCategories = StringUtils.split(args.getString("CATEGORIES"), ";");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_categories_options, container, false);

        /** Turning off the title of the dialog. */
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The transparent window background lets only the inflated layout's own shape show.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Must be assigned before the add methods run, since both append to it.
        this.container = view.findViewById(R.id.llMeetingsFilterContainer);
        if (companyFilter) {
            addCompanyOptions();
        } else {
            addCategoryOptions();
        }

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // The reload runs only when the current activity is a CdaBaseActivity showing a
        // MeetingListFragment; a new Thread keeps loadMeetings off the UI thread.
        if (App.getInstance().getCurrentActivity() instanceof CdaBaseActivity && ((CdaBaseActivity) App.getInstance().getCurrentActivity()).getCurrentFragment() instanceof MeetingListFragment) {

            //reload the meetings on a background thread
            new Thread(() -> ((MeetingListFragment) ((CdaBaseActivity) App.getInstance().getCurrentActivity()).getCurrentFragment()).loadMeetings(false)).start();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        WindowManager.LayoutParams wlp = getDialog().getWindow().getAttributes();
        // With START|TOP gravity, x and y become offsets from the top-left corner.
        wlp.gravity = Gravity.START | Gravity.TOP;

        float statusBarHeight = getResources().getDimension(R.dimen.size_5);
        wlp.y = topPosition - (int) (statusBarHeight / 2f);

        float boxWidth = getResources().getDimension(R.dimen.size_200);
        // Centres a box of width size_200 over the anchor. For example, left 300, width 100 and
        // box 200 give x = 300 − 50 = 250, so the box spans 250–450 around the anchor's centre at
        // 350.
        wlp.x = leftPosition  - (int) ((boxWidth - (float)width) / 2f);

        getDialog().getWindow().setAttributes(wlp);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Passes the static instance, not this.
        showDefault(instance, manager, tag);
    }
}
