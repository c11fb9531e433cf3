/*
 * A popup dialog that shows one of three option panels: advanced-filter toggles, communication
 * service and category filters, or a list of companies. The static factories pack a `SearchType`
 * and the current selections into the arguments bundle. `onCreate` copies those into fields,
 * `onCreateView` shows and fills the panel for that type, and `onResume` places the window against
 * the anchor position. Choices leave the dialog in three ways: advanced taps go to the host
 * activity's `StatusListener`, company taps call the current fragment of `MainActivity`, and a
 * cancel emits the category on `resultSubject`.
 */
package com.dornetix.cda.Dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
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
import com.dornetix.cda.Fragment.FaqFragment;
import com.dornetix.cda.Fragment.MinutesFragment;
import com.dornetix.cda.Models.Company;
import com.dornetix.cda.callback.StatusListener;
import com.dornetix.cda3.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog for advanced filter, communication and company search options.
 */
public class SearchOptionsDialog extends PriorityDialogFragment {
    /**
     * Set by every factory to the dialog it just built; `show` displays this field, so it always
     * refers to the most recently created dialog, not necessarily the receiver.
     */
    private static SearchOptionsDialog instance;

    /**
     * Chosen by the factory and read in `onCreate` and `onCreateView`. `ADVANCED_FILTER` and
     * `COMMUNICATION` get their own panels. `MINUTES` gets the multi-select company list and any
     * other value the single-select list.
     */
    public enum SearchType {
        ADVANCED_FILTER,
        COMMUNICATION,
        MINUTES,
        FAQ,
    }

    /**
     * Caller-supplied id echoed back unchanged as the first argument of every
     * `StatusListener.onStatus` call from `sendCommand`.
     */
    private int target;
    /**
     * Anchor geometry in pixels used only by `onResume`: `top` becomes the window's y, `left` its
     * x before centering, `width` the anchor width to center over.
     */
    private int top, left, width;
    /**
     * Must be non-null by the time `onCreateView` runs, because it is compared with
     * `this.type.equals(...)`; all three factories set it.
     */
    private SearchType type;

    /**
     * Re-entry guard for `onOptionClick`, so a second tap arriving while one is handled is
     * ignored.
     */
    private boolean handlingClick = false;

    // ADVANCED
    private boolean meetingsSelected, minutesSelected, documentsSelected, meetingDocumentsSelected,
            versionsSelected, descriptionsSelected, tagsSelected, contentSelected;

    /**
     * Emits the communication category once per cancel (see `onCancel`); being a `PublishSubject`,
     * subscribers only see values emitted after they subscribe.
     */
    private final io.reactivex.rxjava3.subjects.PublishSubject<Integer> resultSubject = io.reactivex.rxjava3.subjects.PublishSubject.create();

    // COMMUNICATION
    private ArrayList<Integer> services;
    /**
     * `services` holds codes 0 e-mail, 1 PEC, 2 SMS and is edited in place by `toggleService`.
     * `category` is null when the factory got none; null and -1 both mean "all" in
     * `updateCategoryIcons`.
     */
    private Integer category;
    private View smsIcon, emailIcon, pecIcon, categoryAllIcon,
            meetingModifyIcon, meetingInviteIcon, meetingPreviewInviteIcon,
            archiveIcon, securityIcon, systemIcon, otherIcon;

    /**
     * Looked up in every layout but only repositioned for `FAQ` in `onResume`.
     */
    private View minuteBoxUpArrow;

    /**
     * Checkmark views for the advanced toggles, found in `setupAdvancedOptions`; they stay null
     * for other types, so `onOptionClick` relies on only advanced rows carrying these tags.
     */
    private View meetingsIcon;
    private View minutesIcon;
    private View documentsIcon;
    private View meetingDocumentsIcon;
    private View versionsIcon;
    private View descriptionsIcon;
    private View tagsIcon;
    private View contentIcon;

    /**
     * Stored as fields so the same listener instance is attached to every row of a panel; each
     * handler branches on the clicked view's tag or id.
     */
    View.OnClickListener optionClickListener = this::onOptionClick;
    View.OnClickListener serviceClickListener = this::onServiceClick;
    View.OnClickListener categoryClickListener = this::onCategoryClick;

    /**
     * Handles a tap on an advanced-filter row. The row's tag is split at ":" and the first part
     * picks the action. For a known flag such as "TAGS:x", it flips the field, writes it back into
     * the arguments bundle so `onCreate` restores it if the fragment is recreated, updates the
     * checkmark, and reports the whole tag via `sendCommand` while the dialog stays open. An
     * unknown type is reported and then closes the dialog.
     */
    private void onOptionClick(View clickedView) {
        // Pins the current orientation so the screen cannot rotate and recreate the activity while
        // the click is processed; `unlockOrientation` releases it at the end.
        lockOrientation();
        if (handlingClick) {
            return;
        }
        handlingClick = true;

        try {
            String type = clickedView.getTag().toString();
            // tag format is "<option type>:<title>"
            String[] optionData = type.split(":");
            // A tag without ":" makes `optionData[1]` throw. The catch below logs it, and in that
            // case no command is sent.
            String optionType = optionData[0];
            String optionTitle = optionData[1];

            switch (optionType) {
                case "MEETINGS":
                    meetingsSelected = !meetingsSelected;
                    getArguments().putBoolean("MEETINGS", meetingsSelected);
                    meetingsIcon.setVisibility(meetingsSelected ? View.VISIBLE : View.INVISIBLE);
                    sendCommand(clickedView);
                    break;
                case "MEETINGDOCUMENTS":
                    meetingDocumentsSelected = !meetingDocumentsSelected;
                    getArguments().putBoolean("MEETINGDOCUMENTS", meetingDocumentsSelected);
                    meetingDocumentsIcon.setVisibility(meetingDocumentsSelected ? View.VISIBLE : View.INVISIBLE);
                    sendCommand(clickedView);
                    break;
                case "MINUTES":
                    minutesSelected = !minutesSelected;
                    getArguments().putBoolean("MINUTES", minutesSelected);
                    minutesIcon.setVisibility(minutesSelected ? View.VISIBLE : View.INVISIBLE);
                    sendCommand(clickedView);
                    break;
                case "VERSIONS":
                    versionsSelected = !versionsSelected;
                    getArguments().putBoolean("VERSIONS", versionsSelected);
                    versionsIcon.setVisibility(versionsSelected ? View.VISIBLE : View.INVISIBLE);
                    sendCommand(clickedView);
                    break;
                case "DOCUMENTS":
                    documentsSelected = !documentsSelected;
                    getArguments().putBoolean("DOCUMENTS", documentsSelected);
                    documentsIcon.setVisibility(documentsSelected ? View.VISIBLE : View.INVISIBLE);
                    sendCommand(clickedView);
                    break;
                case "DESCRIPTIONS":
                    descriptionsSelected = !descriptionsSelected;
                    getArguments().putBoolean("DESCRIPTIONS", descriptionsSelected);
                    descriptionsIcon.setVisibility(descriptionsSelected ? View.VISIBLE : View.INVISIBLE);
                    sendCommand(clickedView);
                    break;
                case "TAGS":
                    tagsSelected = !tagsSelected;
                    getArguments().putBoolean("TAGS", tagsSelected);
                    tagsIcon.setVisibility(tagsSelected ? View.VISIBLE : View.INVISIBLE);
                    sendCommand(clickedView);
                    break;
                // The tag name "FULLTEXT" is stored under the bundle key "CONTENT", the key
                // `newAdvancedInstance` and `onCreate` use.
                case "FULLTEXT":
                    contentSelected = !contentSelected;
                    getArguments().putBoolean("CONTENT", contentSelected);
                    contentIcon.setVisibility(contentSelected ? View.VISIBLE : View.INVISIBLE);
                    sendCommand(clickedView);
                    break;
                default:
                    // Report back the selected option
                    sendCommand(clickedView);
                    dismiss();
                    break;
            }
        } catch (Exception e) {
            Log.d("CDALOG", "ERROR:" + e.getMessage());
        }
        handlingClick = false;
        unlockOrientation();
    }

    /**
     * Maps each service row to its code (SMS 2, e-mail 0, PEC 1) and toggles it; other ids are
     * ignored. Nothing is reported to the host; the change lives only in `services`.
     */
    private void onServiceClick(View clickedView) {
        switch (clickedView.getId()) {
            case R.id.serviceSMS:
                toggleService(smsIcon, 2);
                break;
            case R.id.serviceEmail:
                toggleService(emailIcon, 0);
                break;
            case R.id.servicePEC:
                toggleService(pecIcon, 1);
                break;
            default:
                break;
        }
    }

    /**
     * Single-select: each category row overwrites `category`, for example tapping "categorySystem"
     * sets 1 and tapping "categoryAll" sets -1. An unmatched id leaves `category` unchanged but
     * the icons are still redrawn. The value leaves the dialog only through `onCancel`.
     */
    private void onCategoryClick(View clickedView) {
        switch (clickedView.getId()) {
            case R.id.categoryAll:
                category = -1;
                break;
            case R.id.categoryMeetingModify:
                category = 2;
                break;
            case R.id.categoryMeetingInvite:
                category = 3;
                break;
            case R.id.categoryMeetingPreviewInvite:
                category = 4;
                break;
            case R.id.categoryArchive:
                category = 5;
                break;
            case R.id.categorySecurity:
                category = 6;
                break;
            case R.id.categorySystem:
                category = 1;
                break;
            case R.id.categoryOther:
                category = 0;
                break;
        }

        updateCategoryIcons();
    }

    private List<String> companyIds;
    private String selectedCompanyId;
    private List<ImageView> companyIcons;

    /**
     * Create a SearchOptionsDialog for communication search.
     *
     * @param target        identifier passed back to the activity with each selected option.
     * @param services      the selected communication services (0 e-mail, 1 PEC, 2 SMS).
     * @param category      the category of the communication.
     * @param locationX     the top position for the Dialog Window.
     * @param locationY     the left position for the Dialog Window.
     * @param width         the width used to center the Dialog Window.
     *
     * @return A newly created instance of SearchOptionsDialog for communication.
     */
    public static SearchOptionsDialog newCommunicationInstance(int target, ArrayList<Integer> services, Integer category, int locationX, int locationY, int width) {
        // locationX is stored under "TOP" and locationY under "LEFT"; `onResume` uses TOP as the
        // window's y and LEFT as its x.
        instance = new SearchOptionsDialog();
        Bundle args = new Bundle();
        args.putInt("TARGET", target);
        args.putSerializable("TYPE", SearchType.COMMUNICATION);
        // May be null; `updateServiceIcons` tolerates that, but `toggleService` calls
        // `services.contains` and needs a list.
        args.putIntegerArrayList("SERVICES", services);
        // The key is left out for a null category, so `args.get("CATEGORY")` in `onCreate` returns
        // null and the "all" row is shown checked.
        if (category != null) {
            args.putInt("CATEGORY", category);
        }
        args.putInt("TOP", locationX);
        args.putInt("LEFT", locationY);
        args.putInt("WIDTH", width);
        instance.setArguments(args);
        return instance;
    }

    public static SearchOptionsDialog newCompanyInstance(int target, List<String> companyIds, SearchType type, int locationX, int locationY, int width) {
        instance = new SearchOptionsDialog();
        Bundle args = new Bundle();
        args.putInt("TARGET", target);
        args.putSerializable("TYPE", type);

        // Stored as an `ArrayList` copy, which is what `onCreate` casts back to `List<String>`;
        // the copy constructor throws if `companyIds` is null.
        args.putStringArrayList("COMPANY", new ArrayList<>(companyIds));
        args.putInt("TOP", locationX);
        args.putInt("LEFT", locationY);
        args.putInt("WIDTH", width);
        instance.setArguments(args);


        return instance;
    }

    /**
     * Each boolean becomes the initial checked state of one advanced row. The keys written here
     * are the same keys `onOptionClick` updates and `onCreate` reads back.
     */
    public static SearchOptionsDialog newAdvancedInstance(int target, boolean meetingsSelected, boolean minutesSelected,
                                                          boolean documentsSelected, boolean meetingDocumentsSelected,
                                                          boolean versionsSelected, boolean descriptionsSelected,
                                                          boolean tagsSelected, boolean contentSelected,
                                                          int locationX, int locationY, int width) {
        instance = new SearchOptionsDialog();
        Bundle args = new Bundle();
        args.putInt("TARGET", target);
        args.putSerializable("TYPE", SearchType.ADVANCED_FILTER);

        args.putBoolean("MEETINGS", meetingsSelected);
        args.putBoolean("MINUTES", minutesSelected);
        args.putBoolean("DOCUMENTS", documentsSelected);
        args.putBoolean("MEETINGDOCUMENTS", meetingDocumentsSelected);
        args.putBoolean("VERSIONS", versionsSelected);
        args.putBoolean("DESCRIPTIONS", descriptionsSelected);
        args.putBoolean("TAGS", tagsSelected);
        args.putBoolean("CONTENT", contentSelected);
        args.putInt("TOP", locationX);
        args.putInt("LEFT", locationY);
        args.putInt("WIDTH", width);

        instance.setArguments(args);

        return instance;
    }

    /**
     * Skipped when `services` is null, leaving all three checkmarks in their layout state.
     */
    private void updateServiceIcons() {
        if (services != null) {
            smsIcon.setVisibility(services.contains(2) ? View.VISIBLE : View.GONE);
            emailIcon.setVisibility(services.contains(0) ? View.VISIBLE : View.GONE);
            pecIcon.setVisibility(services.contains(1) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * At most one of the specific category icons is visible, since each compares against the
     * single `category` value. The "all" icon is shown for null or any negative value.
     */
    private void updateCategoryIcons() {
        categoryAllIcon.setVisibility(category == null || category < 0 ? View.VISIBLE : View.GONE);
        meetingModifyIcon.setVisibility(isCategorySelected(2) ? View.VISIBLE : View.GONE);
        meetingInviteIcon.setVisibility(isCategorySelected(3) ? View.VISIBLE : View.GONE);
        meetingPreviewInviteIcon.setVisibility(isCategorySelected(4) ? View.VISIBLE : View.GONE);
        archiveIcon.setVisibility(isCategorySelected(5) ? View.VISIBLE : View.GONE);
        securityIcon.setVisibility(isCategorySelected(6) ? View.VISIBLE : View.GONE);
        systemIcon.setVisibility(isCategorySelected(1) ? View.VISIBLE : View.GONE);
        otherIcon.setVisibility(isCategorySelected(0) ? View.VISIBLE : View.GONE);
    }

    /**
     * `remove(Integer.valueOf(service))` removes by value; passing the bare int would call
     * `remove(int index)` and delete by position instead, for example removing index 2 rather than
     * the SMS code 2. A null icon skips the toggle entirely.
     */
    private void toggleService(View icon, int service) {
        if (icon != null) {
            if (services.contains(service)) {
                icon.setVisibility(View.GONE);
                services.remove(Integer.valueOf(service));
            } else {
                icon.setVisibility(View.VISIBLE);
                services.add(service);
            }
        }
    }

    /**
     * Any failure, such as an activity that is not a `StatusListener` or a detached fragment with
     * no activity, is caught and only logged, so the tap silently has no effect upstream.
     */
    private void sendCommand(View clickedView) {
        try {
            ((StatusListener) getActivity()).onStatus(target, clickedView.getTag().toString());
        } catch (Exception e) {
            Log.e("CDALOG", "Error passing command from SearchOptionsDialog" + e.getMessage());
        }
    }

    /**
     * Uses `equals` on the boxed value so a null `category` simply yields false.
     */
    private boolean isCategorySelected(Integer cat) {
        return category != null && category.equals(cat);
    }

    /**
     * Every container starts hidden so that exactly the one enabled by the type-specific setup is
     * shown. The company lists for `MINUTES` and `FAQ` share `containerMinuteSearchOption`.
     */
    private void hideOptionContainers(View view) {
        view.findViewById(R.id.containerAdvancedSearchOption).setVisibility(View.GONE);
        view.findViewById(R.id.containerCommunicationFilterOption).setVisibility(View.GONE);
        view.findViewById(R.id.containerMinuteSearchOption).setVisibility(View.GONE);
    }

    /**
     * Uses `INVISIBLE` rather than `GONE` for unchecked marks, so rows keep their width whichever
     * flags are on.
     */
    private void setupAdvancedOptions(View view) {
        if (view == null) {
            return;
        }

        view.findViewById(R.id.containerAdvancedSearchOption).setVisibility(View.VISIBLE);

        view.findViewById(R.id.OSDMeetings).setOnClickListener(optionClickListener);
        view.findViewById(R.id.OSDMinutes).setOnClickListener(optionClickListener);
        view.findViewById(R.id.OSDDocuments).setOnClickListener(optionClickListener);
        view.findViewById(R.id.OSDMeetingsDocuments).setOnClickListener(optionClickListener);
        view.findViewById(R.id.OSDVersions).setOnClickListener(optionClickListener);
        view.findViewById(R.id.OSDDescriptions).setOnClickListener(optionClickListener);
        view.findViewById(R.id.OSDTags).setOnClickListener(optionClickListener);
        view.findViewById(R.id.OSDContent).setOnClickListener(optionClickListener);

        meetingsIcon = view.findViewById(R.id.ivOSDMeetings);
        meetingsIcon.setVisibility(meetingsSelected ? View.VISIBLE :View.INVISIBLE);

        minutesIcon = view.findViewById(R.id.ivOSDMinutes);
        minutesIcon.setVisibility(minutesSelected ? View.VISIBLE :View.INVISIBLE);

        documentsIcon = view.findViewById(R.id.ivOSDDocuments);
        documentsIcon.setVisibility(documentsSelected ? View.VISIBLE :View.INVISIBLE);

        meetingDocumentsIcon = view.findViewById(R.id.ivOSDMeetingsDocuments);
        meetingDocumentsIcon.setVisibility(meetingDocumentsSelected ? View.VISIBLE :View.INVISIBLE);

        versionsIcon = view.findViewById(R.id.ivOSDVersions);
        versionsIcon.setVisibility(versionsSelected ? View.VISIBLE :View.INVISIBLE);

        descriptionsIcon = view.findViewById(R.id.ivOSDDescriptions);
        descriptionsIcon.setVisibility(descriptionsSelected ? View.VISIBLE :View.INVISIBLE);

        tagsIcon = view.findViewById(R.id.ivOSDTags);
        tagsIcon.setVisibility(tagsSelected ? View.VISIBLE :View.INVISIBLE);

        contentIcon = view.findViewById(R.id.ivOSDContent);
        contentIcon.setVisibility(contentSelected ? View.VISIBLE :View.INVISIBLE);
    }

    /**
     * The icon fields must be looked up before `updateServiceIcons`/`updateCategoryIcons` run,
     * since both dereference them.
     */
    private void setupCommunicationOptions(View view) {
        if (view == null) {
            return;
        }

        view.findViewById(R.id.containerCommunicationFilterOption).setVisibility(View.VISIBLE);

        smsIcon = view.findViewById(R.id.ivServiceSMS);
        emailIcon = view.findViewById(R.id.ivServiceEmail);
        pecIcon = view.findViewById(R.id.ivServicePEC);

        categoryAllIcon = view.findViewById(R.id.ivCategoryAll);
        meetingModifyIcon = view.findViewById(R.id.ivCategoryMeetingModify);
        meetingInviteIcon = view.findViewById(R.id.ivCategoryMeetingInvite);
        meetingPreviewInviteIcon = view.findViewById(R.id.ivCategoryMeetingPreviewInvite);
        archiveIcon = view.findViewById(R.id.ivCategoryArchive);
        securityIcon = view.findViewById(R.id.ivCategorySecurity);
        systemIcon = view.findViewById(R.id.ivCategorySystem);
        otherIcon = view.findViewById(R.id.ivCategoryOther);

        updateServiceIcons();
        updateCategoryIcons();

        view.findViewById(R.id.serviceSMS).setOnClickListener(serviceClickListener);
        view.findViewById(R.id.serviceEmail).setOnClickListener(serviceClickListener);
        view.findViewById(R.id.servicePEC).setOnClickListener(serviceClickListener);

        view.findViewById(R.id.categoryAll).setOnClickListener(categoryClickListener);
        view.findViewById(R.id.categoryMeetingModify).setOnClickListener(categoryClickListener);
        view.findViewById(R.id.categoryMeetingInvite).setOnClickListener(categoryClickListener);
        view.findViewById(R.id.categoryMeetingPreviewInvite).setOnClickListener(categoryClickListener);
        view.findViewById(R.id.categoryArchive).setOnClickListener(categoryClickListener);
        view.findViewById(R.id.categorySecurity).setOnClickListener(categoryClickListener);
        view.findViewById(R.id.categorySystem).setOnClickListener(categoryClickListener);
        view.findViewById(R.id.categoryOther).setOnClickListener(categoryClickListener);

    }

    /**
     * Builds a single-select list, one row per id in `companyIds`, skipping ids
     * `CompanyDataSource` cannot resolve. The first id is preselected; with ids [a, b], a starts
     * checked, and an empty list selects "" so no row is checked. The for loop requires
     * `companyIds` to be non-null.
     */
    private void setupCompanyOptions(View view) {
        if (view == null) {
            return;
        }

        view.findViewById(R.id.containerMinuteSearchOption).setVisibility(View.VISIBLE);

        LinearLayout linear = view.findViewById(R.id.containerMinuteSearchOption);

        companyIcons = new ArrayList<>();

        this.selectedCompanyId = this.companyIds != null && this.companyIds.size() > 0
            ? this.companyIds.get(0)
            :"";

        // Counts the children already in the layout so the trailing-separator removal below only
        // fires when at least one row was added. For example, with 1 static child and 2 companies
        // the count reaches 5 and the last separator is dropped, giving 4.
        int staticChildCount = linear.getChildCount();

        for (String companyId : this.companyIds) {
            Company company = CompanyDataSource.getCompanyById(companyId);
            if (company == null) {
                continue;
            }

            View mainView = getActivity().getLayoutInflater().inflate(R.layout.dialog_single_option, linear, false);

            // Height 0 with weight 1 makes the rows share the container's height equally.
            mainView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            TextView tvCompany = mainView.findViewById(R.id.tvOption);
            tvCompany.setText(company.companyName);

            ImageView ivCheck = mainView.findViewById(R.id.ivOption);
            // Each checkmark is registered in `companyIcons` so `selectCompany` can clear them all
            // before checking one.
            ivCheck.setVisibility((company.CPID.equals(selectedCompanyId)) ? View.VISIBLE :View.GONE);
            this.companyIcons.add(ivCheck);

            RelativeLayout rlContainer = mainView.findViewById(R.id.rlOption);
            rlContainer.setOnClickListener(v -> {
                selectCompany(ivCheck, company, v);
            });

            View viewLine = new View(getActivity());
            viewLine.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
            viewLine.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.grey8));

            linear.addView(mainView);
            linear.addView(viewLine);
        }

        // drop the separator after the last option
        if (linear.getChildCount() > staticChildCount) {
            linear.removeViewAt(linear.getChildCount() - 1);
        }
    }

    /**
     * Builds a multi-select list of every company with `enableFAQ` set, checked when its id is
     * already in `companyIds`. Each row is followed by a separator, including the last.
     * `companyIds` must be non-null.
     */
    private void setupFaqOptions(View view) {
        if (view == null) {
            return;
        }

        view.findViewById(R.id.containerMinuteSearchOption).setVisibility(View.VISIBLE);

        LinearLayout linear = view.findViewById(R.id.containerMinuteSearchOption);

        for (Company company : CompanyDataSource.getAllCompany()) {
            if (! company.enableFAQ) {
                continue;
            }

            View mainView = getActivity().getLayoutInflater().inflate(R.layout.dialog_single_option, linear, false);

            // Fixed 50-pixel row height, since `LayoutParams` sizes are in pixels.
            mainView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 50));
            TextView tvCompany = mainView.findViewById(R.id.tvOption);
            tvCompany.setText(company.companyName);

            ImageView ivCheck = mainView.findViewById(R.id.ivOption);
            ivCheck.setVisibility((companyIds.contains(company.CPID)) ? View.VISIBLE :View.GONE);

            RelativeLayout rlContainer = mainView.findViewById(R.id.rlOption);
            rlContainer.setOnClickListener(v -> {
                toggleCompany(company, ivCheck, v);
            });

            View viewLine = new View(getActivity());
            viewLine.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
            viewLine.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.grey8));

            linear.addView(mainView);
            linear.addView(viewLine);
        }
    }

    /**
     * Clears every checkmark, checks the tapped one and records its id. It then forwards the id
     * straight to the current fragment, which must be a `FaqFragment` hosted in a `MainActivity`,
     * otherwise the casts throw.
     */
    private void selectCompany(ImageView selected, Company company, View clickedView) {
        for (ImageView companyIcon : companyIcons) {
            companyIcon.setVisibility(View.GONE);
        }
        selected.setVisibility(View.VISIBLE);
        selectedCompanyId = company.CPID;

        ((FaqFragment)((MainActivity) App.getInstance().getCurrentActivity()).getCurrentFragment()).selectCompany(company.CPID);
    }

    /**
     * Adds or removes the company id in `companyIds` and passes the whole updated list to the
     * current fragment. That fragment must be a `MinutesFragment` in a `MainActivity`, otherwise
     * the casts throw.
     */
    private void toggleCompany(Company company, ImageView selected, View clickedView) {
        if (companyIds.contains(company.CPID)) {
            selected.setVisibility(View.GONE);
            companyIds.remove(company.CPID);
        } else {
            selected.setVisibility(View.VISIBLE);
            companyIds.add(company.CPID);
        }

        ((MinutesFragment)((MainActivity) App.getInstance().getCurrentActivity()).getCurrentFragment()).setCompanyFilter(this.companyIds);
    }

    /**
     * Converts display rotation plus the configuration's portrait/landscape flag into a fixed
     * requested orientation. The flag covers devices whose natural orientation is landscape. For
     * example, rotation 90 with a landscape configuration gives LANDSCAPE, while rotation 90 with
     * a portrait configuration gives REVERSE_PORTRAIT. Unknown rotations fall back to PORTRAIT.
     */
    protected void lockOrientation(){
        int currentOrientation;
        final int deviceRotate = ((WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        int orientation = getResources().getConfiguration().orientation;

        switch (deviceRotate) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                currentOrientation = orientation == Configuration.ORIENTATION_PORTRAIT
                        ? (deviceRotate == Surface.ROTATION_0
                        ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT)
                        : (deviceRotate == Surface.ROTATION_0
                        ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);

                break;
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                currentOrientation = orientation == Configuration.ORIENTATION_LANDSCAPE
                        ? (deviceRotate == Surface.ROTATION_90
                        ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)
                        : (deviceRotate == Surface.ROTATION_90
                        ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                        : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            default:
                currentOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
        }

        getActivity().setRequestedOrientation(currentOrientation);
    }

    /**
     * Hands orientation back to the system after `lockOrientation`.
     */
    protected void unlockOrientation() {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    public void showDialog(FragmentManager fragmentManager, String tag) {
        // Calls the framework `show` directly on this object, bypassing the override below and
        // `showDefault`.
        super.show(fragmentManager, tag);
    }

    /**
     * Only a cancel (back or touch outside) reaches here, not a programmatic `dismiss()`. The
     * current category is published with null mapped to -1 before the framework finishes
     * cancelling.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        resultSubject.onNext(this.category == null ? -1 : this.category);
        super.onCancel(dialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            this.target = args.getInt("TARGET");
            this.top = args.getInt("TOP");
            this.left = args.getInt("LEFT");
            this.width = args.getInt("WIDTH");
            // Only the fields for the stored type are filled; the others keep their defaults
            // (false or null), which the other setup methods never read.
            this.type = (SearchType) args.getSerializable("TYPE");

            if (type != null) {
                if (type.equals(SearchType.ADVANCED_FILTER)) {
                    this.meetingsSelected = args.getBoolean("MEETINGS");
                    this.minutesSelected = args.getBoolean("MINUTES");
                    this.documentsSelected = args.getBoolean("DOCUMENTS");
                    this.meetingDocumentsSelected = args.getBoolean("MEETINGDOCUMENTS");
                    this.versionsSelected = args.getBoolean("VERSIONS");
                    this.descriptionsSelected = args.getBoolean("DESCRIPTIONS");
                    this.tagsSelected = args.getBoolean("TAGS");
                    this.contentSelected = args.getBoolean("CONTENT");
                } else if (type.equals(SearchType.COMMUNICATION)) {
                    this.services = args.getIntegerArrayList("SERVICES");
                    // `get` rather than `getInt`, so a missing key gives null instead of 0; 0 is a
                    // real category code.
                    this.category = (Integer) args.get("CATEGORY");
                } else if (type.equals(SearchType.MINUTES) || type.equals(SearchType.FAQ)) {
                    this.companyIds = (List<String>) args.getSerializable("COMPANY");
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_search_options, container, false);
        // The title bar is removed and the window background made transparent so only the inflated
        // layout's own shapes are drawn.
        getDialog().requestWindowFeature(STYLE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        minuteBoxUpArrow = view.findViewById(R.id.minuteBoxUpArrow);

        hideOptionContainers(view);

        // `MINUTES` goes to the multi-select builder `setupFaqOptions`. Every other remaining
        // type, in practice `FAQ`, goes to the single-select builder `setupCompanyOptions`.
        if (this.type.equals(SearchType.ADVANCED_FILTER)) {
            setupAdvancedOptions(view);
        } else if (this.type.equals(SearchType.COMMUNICATION)) {
            setupCommunicationOptions(view);
        } else if (this.type.equals(SearchType.MINUTES)) {
            setupFaqOptions(view);
        } else {
            setupCompanyOptions(view);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Positioning happens here because the dialog's window and its attributes exist by the
        // time the fragment resumes.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.gravity = Gravity.TOP | Gravity.START;
        // Moves the window up by half of `size_5` from the anchor's top coordinate.
        params.y = this.top - (int)(getResources().getDimension(R.dimen.size_5) / 2);

        // Centers a window `size_200` wide over the anchor. For example, if `size_200` resolves to
        // 400 px with width 100 and left 300, x = 300 - (400-100)/2 = 150.
        params.x = this.left - (int)((getResources().getDimension(R.dimen.size_200) - this.width) / 2);

        if (this.type.equals(SearchType.FAQ)) {
            if (minuteBoxUpArrow != null) {
                ViewGroup.MarginLayoutParams layoutParams
                    = (ViewGroup.MarginLayoutParams)minuteBoxUpArrow.getLayoutParams();
                // Gives the arrow a right margin equal to the same centering offset, (size_200 -
                // width) / 2.
                layoutParams.setMargins(0 , 0, (int)((getResources().getDimension(R.dimen.size_200) - this.width) / 2), 0);
                minuteBoxUpArrow.requestLayout();
            }
        }

        // Attribute changes only take effect once written back to the window.
        getDialog().getWindow().setAttributes(params);
    }

    /**
     * Callers subscribe here to receive the category emitted on cancel; subscribe before the
     * dialog can be cancelled, since earlier values are not replayed.
     */
    public io.reactivex.rxjava3.core.Observable<Integer> getResults() {
        return this.resultSubject;
    }

    /**
     * Convenience function to show the Dialog.
     *
     * @param fragmentManager   FragmentManager used to show this dialog
     * @param tag               String used to tag this dialog
     */
    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        // Shows the static `instance`, the last dialog any factory created, through the parent's
        // `showDefault`.
        showDefault(SearchOptionsDialog.instance, fragmentManager, tag);
    }
}
