/*
 * Builds the navigation drawer's content from app.state and keeps it in step with the host
 * activity and the shared state. The drawer shows the user's name and avatar, menu entries shown
 * or hidden by state flags and server version, a company spinner, an offline search field and a
 * connection icon. The host calls setUp after the view exists; it ties the DrawerLayout to an
 * ActionBarDrawerToggle whose icon is a BadgeDrawable. Connection changes arrive through
 * postConnectionState and are applied on the main thread by a Handler. Choosing a company updates
 * app.state.currentCompany and asks the fragment in the container to reload.
 */
package com.dornetix.cda.Fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.dornetix.cda.Activity.CdaBaseActivity;
import com.dornetix.cda.Activity.MainActivity;
import com.dornetix.cda.App;
import com.dornetix.cda.AppState;
import com.dornetix.cda.CustomView.BadgeDrawable;
import com.dornetix.cda.CustomView.CDAMenuButtonNavigationView;
import com.dornetix.cda.DataSource.CompanyDataSource;
import com.dornetix.cda.DataSource.PrincipalPictureDataSource;
import com.dornetix.cda.Dialog.LocalSearchDialog;
import com.dornetix.cda.Helpers.ServerVersionChecker;
import com.dornetix.cda.Models.Company;
import com.dornetix.cda.Models.Principal;
import com.dornetix.cda.Models.PrincipalPicture;
import com.dornetix.cda.Utils.Constants;
import com.dornetix.cda.Utils.ImageUtils;
import com.dornetix.cda.adapters.CompanySpinnerAdapter;
import com.dornetix.cda3.R;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment implements AdapterView.OnItemSelectedListener, TextView.OnEditorActionListener, View.OnClickListener {

    /**
     * Static so the last known state outlives a recreated fragment; it stays null until the first
     * update, and onResume then falls back to NO_CONNECTION.
     */
    private static Constants.ConnectionState connectionState;
    /**
     * Set in onCreate, and onCreateView, updateAvatar and the listeners all read app.state through
     * it, so nothing here may run before onCreate.
     */
    private App app;
    /**
     * Built in onCreateView over app.state.companies; onItemSelected uses it to map a spinner
     * position back to its Company.
     */
    private CompanySpinnerAdapter companyAdapter;
    /**
     * Whether the user has already opened the drawer manually. This shared preference tracks this.
     */
    private boolean drawerLearned;
    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks callbacks;
    /**
     * Null until onCreateView runs; updateCounter checks for that before touching it.
     */
    private CDAMenuButtonNavigationView surveyButton;
    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle drawerToggle;

    /**
     * drawerLayout and drawerView are assigned only in setUp. isDrawerOpen, selectDrawerPosition
     * and the menu listener check drawerLayout for null, while onEditorAction uses it without a
     * check.
     */
    private DrawerLayout drawerLayout;
    private View drawerView;
    /**
     * Shows the online or offline icon chosen in updateConnectionState; no click handler is
     * attached to it in this fragment.
     */
    private ImageView settingsButton;
    private ImageView clearSearchButton;
    private EditText searchField;
    /**
     * Created in setUp and drawn as the toggle's icon. It turns transparent while the drawer is
     * open, and red after closing when navigationMode > 0 or when updateCounter gets a positive
     * count.
     */
    private BadgeDrawable counterDrawable;
    /**
     * Whether the fragment was recreated from a saved instance state.
     */
    private boolean stateRestored;
    /**
     * Reset to null in onCreateView; updateAvatar replaces it only when the principal has a
     * non-empty ppid, otherwise it keeps the previous value.
     */
    private PrincipalPicture principalPicture;
    private ImageView avatarView;
    private ImageView noAvatarView;
    private View profileBox;
    /**
     * Bound to the main looper so view updates run on the UI thread whatever thread posted them; a
     * message that arrives while the fragment is not added is dropped.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (isAdded()) {
                updateConnectionState((Constants.ConnectionState) msg.obj);
                super.handleMessage(msg);
            }
        }
    };

    /**
     * The state is kept in a static field so that onResume can reapply the last known value after
     * the fragment is recreated. Any value other than CONNECTED is shown as offline and clears
     * app.state.isDownloading. The argument must not be null, since a switch on a null enum throws
     * NullPointerException. This also needs settingsButton, which onCreateView sets.
     */
    private void updateConnectionState(Constants.ConnectionState connectionState) {
        NavigationDrawerFragment.connectionState = connectionState;
        int res;
        switch (NavigationDrawerFragment.connectionState) {
            case CONNECTED:
                res = R.mipmap.ic_ss_online;
                app.state.isDownloading = true;
                break;
            case NO_CONNECTION:
            default:
                res = R.mipmap.ic_ss_offline;
                app.state.isDownloading = false;
                break;
        }
        // requireContext throws when the fragment is not attached; both callers run while it is
        // attached, the handler after its isAdded check and onResume by lifecycle.
        Drawable drawable = ContextCompat.getDrawable(requireContext(), res);
        settingsButton.setImageDrawable(drawable);
    }

    /**
     * Defaults to 0, is restored from the saved bundle in onCreate and written back in
     * onSaveInstanceState.
     */
    private int selectedPosition = 0;

    /**
     * Shared by every visible menu entry: the host, cast to MainActivity, handles the click first,
     * and the drawer closes afterwards.
     */
    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ((MainActivity) getActivity()).onClick(view);
            if (drawerLayout != null) {
                drawerLayout.closeDrawer(drawerView);
            }
        }
    };

    public NavigationDrawerFragment() {
    }

    /**
     * Called from onCreateOptionsMenu only while the drawer is open, so the action bar shows the
     * menu label as its title.
     */
    private void setupActionBar() {
        ActionBar ab = getActionBarCompat();
        ab.setDisplayShowTitleEnabled(true);
        ab.setTitle(getString(R.string.label_menu));

    }

    /**
     * Casts the host to CdaBaseActivity; the result can be null, and setUp checks for that while
     * setupActionBar does not.
     */
    private ActionBar getActionBarCompat() {
        return ((CdaBaseActivity) getActivity()).getSupportActionBar();
    }

    /**
     * Uses the activity's focused view for the window token; if no view has focus, the keyboard is
     * left as it is.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Check if virtual keyboard is available
        if (imm != null) {
            View view = getActivity().getCurrentFocus();  // Get current focused view
            if (view != null) {
                // Hide the keyboard
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Posted from setUp so the toggle icon matches the drawer's open or closed state after layout.
     */
    private void syncDrawerToggle() {
        drawerToggle.syncState();
    }

    /**
     * When onCreate calls this, drawerLayout is still null, so only the callback fires; callbacks
     * is already set because onAttach runs before onCreate.
     */
    private void selectDrawerPosition(int position) {
        selectedPosition = position;
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerView);
        }
        if (callbacks != null) {
            callbacks.onNavigationDrawerItemSelected(position);
        }
    }

    /**
     * Only packs the state into a Message; updateConnectionState runs later on the main thread.
     */
    public void postConnectionState(Constants.ConnectionState connectionState) {
        Message msg = mainHandler.obtainMessage();
        msg.obj = connectionState;
        mainHandler.sendMessage(msg);
    }

    /**
     * The colour is reset to transparent and set to red only for a positive count, so 3 gives a
     * red badge and 0 leaves it hidden; counterDrawable must already exist, which means setUp has
     * run.
     */
    public void updateCounter(int surveyCount) {
        if (null != surveyButton) {
            counterDrawable.setColor(ContextCompat.getColor(getActivity(), R.color.transparent));
            surveyButton.setCounter(surveyCount);
            if (surveyCount > 0) {
                counterDrawable.setColor(ContextCompat.getColor(getActivity(), R.color.CDATextRed));
            }
            counterDrawable.invalidateSelf();
        }
    }

    /**
     * The host calls this after the fragment is in place, passing the id of the view that holds
     * it; that view becomes drawerView, the drawer that is opened, closed and tested.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        this.drawerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        // set a custom shadow that overlays the main content when the drawer opens
        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        // set up the action bar's home button
        ActionBar actionBar = ((CdaBaseActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        // Created before the toggle because the toggle's listeners and setDrawerArrowDrawable both
        // use this same instance.
        counterDrawable = new BadgeDrawable(getActivity());

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the navigation drawer and the action bar app icon.
        drawerToggle = new ActionBarDrawerToggle(
                getActivity(),                    /* host Activity */
                this.drawerLayout,                    /* DrawerLayout object */
                R.string.navigation_drawer_open,    /* "open drawer" description for accessibility */
                R.string.navigation_drawer_close    /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }

                if (!drawerLearned) {
                    // The user manually opened the drawer; store this flag to prevent auto-showing
                    // the navigation drawer automatically in the future.
                    drawerLearned = true;
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                    sp.edit().putBoolean("navigation_drawer_learned", true).apply();
                }

                // The badge is hidden while the drawer is open, since the menu entries are visible
                // then.
                BadgeDrawable d = counterDrawable;
                d.setColor(ContextCompat.getColor(getActivity(), R.color.transparent));
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

                if (!isAdded()) {
                    return;
                }

                hideKeyboard();

                // The badge is made red only when navigationMode is above 0; otherwise its colour
                // is left unchanged.
                AppState state = app.state;
                if (state.navigationMode > 0) {
                    BadgeDrawable d = counterDrawable;
                    d.setColor(ContextCompat.getColor(getActivity(), R.color.CDATextRed));
                }
            }
        };
        // The toggle then draws the badge drawable as its home icon, so the counter appears on the
        // action bar button.
        drawerToggle.setDrawerArrowDrawable(counterDrawable);

        Drawable toggleDrawable = drawerToggle.getDrawerArrowDrawable();
        int background = ContextCompat.getColor(getActivity(), android.R.color.white);
        PorterDuffColorFilter cf = new PorterDuffColorFilter(background, PorterDuff.Mode.SRC_ATOP);
        // SRC_ATOP with white paints the toggle icon white wherever it is not transparent.
        toggleDrawable.setColorFilter(cf);


        // If the user hasn't 'learned' about the drawer, open it to introduce them to the drawer.
        if (!drawerLearned && !stateRestored) {
            // Opens the drawer only on a first run, not after recreation, so rotating the screen
            // does not reopen it.
            this.drawerLayout.openDrawer(drawerView);
        }

        // Defer code dependent on restoration of previous instance state.
        this.drawerLayout.post(() -> syncDrawerToggle());

        // Without this registration the toggle gets no drawer events, so onDrawerOpened and
        // onDrawerClosed above would never run.
        this.drawerLayout.addDrawerListener(drawerToggle);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Lets onCreateOptionsMenu and onOptionsItemSelected of this fragment be called.
        super.onActivityCreated(savedInstanceState);
        // Indicate that this fragment would like to influence the set of actions in the action bar.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails for a host that does not implement NavigationDrawerCallbacks; the
            // exception is rethrown with a clearer message.
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onClick(View v) {
        // Only the clear-search icon is handled. Setting null text also makes the watcher hide the
        // icon, because the new length is 0.
        switch (v.getId()) {
            case R.id.ivCleanSearchText:
                searchField.setText(null);
                clearSearchButton.setVisibility(View.GONE);
                break;

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Replaced later in this method by App.getInstance(), which is the instance used from then
        // on.
        this.app = (App) getActivity().getApplication();

        // Read in the flag indicating whether or not the user has demonstrated awareness of the
        // drawer.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // The same key onDrawerOpened writes, so once the user has opened the drawer it is no
        // longer opened automatically.
        drawerLearned = sp.getBoolean("navigation_drawer_learned", false);

        if (savedInstanceState != null) {
            selectedPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
            // setUp reads this flag, so it must be set before setUp runs to keep a recreated
            // drawer from opening on its own.
            stateRestored = true;
        }

        selectDrawerPosition(selectedPosition);

        app = App.getInstance();
        // Stores this instance in app.state so code holding the shared state can reach the drawer.
        app.state.navigationDrawer = this;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // If the drawer is open, show the global app actions in the action bar.
        if (drawerLayout != null && isDrawerOpen()) {
            // The global menu is added only while the drawer is open, otherwise the action bar is
            // left alone.
            inflater.inflate(R.menu.global, menu);
            setupActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        avatarView = (ImageView) rootView.findViewById(R.id.avatar);
        noAvatarView = (ImageView) rootView.findViewById(R.id.noAvatar);
        principalPicture = null;
        profileBox = rootView.findViewById(R.id.profileBox);

        Principal user = app.state.principal;
        // Without a principal the activity is finished, the process exits and no view is returned.
        if (user == null) {
            Log.e("CDALOG", "USER IS NULL!!!");
            getActivity().finish();
            System.exit(0);
            return null;
        }

        TextView name = (TextView) rootView.findViewById(R.id.lMenuName);
        name.setText(String.format("%s %s", app.state.principal.firstName, app.state.principal.lastName));
        TextView userName = (TextView) rootView.findViewById(R.id.lMenuUsername);
        userName.setText(app.state.principal.userName);

        // Each entry either gets the shared listener or is hidden: Home and Meetings need
        // isExporting, Documents needs isPrinting.
        CDAMenuButtonNavigationView presentations = (CDAMenuButtonNavigationView) rootView.findViewById(R.id.bHome);
        if (app.state.isExporting) {
            presentations.setOnClickListener(menuClickListener);
        } else {
            presentations.setVisibility(View.GONE);
        }

        CDAMenuButtonNavigationView minute = (CDAMenuButtonNavigationView) rootView.findViewById(R.id.bMeetings);
        if (app.state.isExporting) {
            minute.setOnClickListener(menuClickListener);
        } else {
            minute.setVisibility(View.GONE);
        }

        CDAMenuButtonNavigationView document = (CDAMenuButtonNavigationView) rootView.findViewById(R.id.bDocuments);
        if (app.state.isPrinting) {
            document.setOnClickListener(menuClickListener);
        } else {
            document.setVisibility(View.GONE);
        }

        CDAMenuButtonNavigationView browser = (CDAMenuButtonNavigationView) rootView.findViewById(R.id.bBrowser);
        // Only the visibility depends on isGuest; the listener is attached either way.
        browser.setVisibility(app.state.isGuest ? View.GONE : View.VISIBLE);
        browser.setOnClickListener(menuClickListener);

        CDAMenuButtonNavigationView search = (CDAMenuButtonNavigationView) rootView.findViewById(R.id.bAdvancedSearch);
        AppState state = app.state;
        // && binds tighter than ||, so search hides when neither exporting nor printing, or for a
        // guest; exporting true, printing false and guest false shows it.
        if (!state.isExporting && !state.isPrinting || state.isGuest) {
            search.setVisibility(View.GONE);
        } else {
            search.setOnClickListener(menuClickListener);
        }

        surveyButton = (CDAMenuButtonNavigationView) rootView.findViewById(R.id.bSurvey);
        state = app.state;
        // The survey entry is shown only when uploading is on and the user is not a guest.
        if (!state.isUploading || state.isGuest) {
            surveyButton.setVisibility(View.GONE);
        } else {
            surveyButton.setOnClickListener(menuClickListener);
        }

        LinearLayout vRemoteMeetings = (LinearLayout) rootView.findViewById(R.id.bVideoStreaming);
        // These entries are null-checked, so a layout that lacks them still inflates.
        if (vRemoteMeetings != null) {
            state = app.state;
            // Shown only for a non-guest while isSharing is on.
            vRemoteMeetings.setVisibility(state.isGuest || !state.isSharing ? View.GONE : View.VISIBLE);
            vRemoteMeetings.setOnClickListener(menuClickListener);
        }

        LinearLayout communication = (LinearLayout) rootView.findViewById(R.id.bComunications);
        if (communication != null) {
            // Communications also needs the server to pass the "3.0.0" check.
            if (ServerVersionChecker.isVersionSupported("3.0.0")) {
                communication.setVisibility(app.state.isGuest ? View.GONE : View.VISIBLE);
                communication.setOnClickListener(menuClickListener);
            } else {
                communication.setVisibility(View.GONE);
            }
        }

        LinearLayout vDicussions = (LinearLayout) rootView.findViewById(R.id.bDiscussions);
        if (vDicussions != null) {
            // Discussions need both isRecording and a server that passes the "3.5.21" check.
            if (app.state.isRecording && ServerVersionChecker.isVersionSupported("3.5.21")) {
                vDicussions.setVisibility(View.VISIBLE);
                vDicussions.setOnClickListener(menuClickListener);
            } else {
                vDicussions.setVisibility(View.GONE);
            }
        }

        LinearLayout vMinus = (LinearLayout) rootView.findViewById(R.id.bMinutes);
        if (vMinus != null) {
            if (ServerVersionChecker.isVersionSupported("4.0.0")) {
                vMinus.setVisibility(View.VISIBLE);
                vMinus.setOnClickListener(menuClickListener);
            } else {
                vMinus.setVisibility(View.GONE);
            }
        }

        // Loads the companies into shared state; the FAQ check below reads this list.
        app.state.companies = CompanyDataSource.getAllCompany();

        LinearLayout vFaq = (LinearLayout) rootView.findViewById(R.id.bFaq);
        if (vFaq != null) {
            if (ServerVersionChecker.isVersionSupported("4.0.0")) {
                boolean enableFAQ = false;
                // FAQ is shown if any company has enableFAQ, and an empty list keeps it hidden;
                // the listener is removed when it is hidden.
                for (Company companies : app.state.companies) {
                    if (companies.enableFAQ) {
                        enableFAQ = true;
                        break;
                    }
                }

                vFaq.setVisibility(enableFAQ ? View.VISIBLE : View.GONE);
                vFaq.setOnClickListener(enableFAQ ? menuClickListener : null);
            } else {
                vFaq.setVisibility(View.GONE);
            }
        }

        // The spinner adapter below is built on the list stored here, so spinner positions index
        // app.state.companies.
        app.state.companies = CompanyDataSource.getAllCompany();

        //Cartelle
        companyAdapter = new CompanySpinnerAdapter(getActivity(),
                android.R.layout.simple_spinner_item,
                app.state.companies);
        Spinner companiesSpinner = (Spinner) rootView.findViewById(R.id.sCompanies);
        companiesSpinner.setAdapter(companyAdapter);
        // A Spinner reports its first selection after layout, so onItemSelected also runs at
        // startup; the CPID comparison there skips the reload when that company is already
        // current.
        companiesSpinner.setOnItemSelectedListener(this);

        clearSearchButton = (ImageView) rootView.findViewById(R.id.ivCleanSearchText);
        clearSearchButton.setOnClickListener(this);

        searchField = (EditText) rootView.findViewById(R.id.etSearchOffline);
        searchField.setOnEditorActionListener(this);
        searchField.addTextChangedListener(new TextWatcher() {

                                               @Override
                                               public void afterTextChanged(Editable arg0) {
                                               }

                                               @Override
                                               public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                               }

                                               @Override
                                               public void onTextChanged(CharSequence s, int start, int before, int count) {
                                                   // The clear icon shows whenever the field has text,
                                                   // so a single typed character makes it visible.
                                                   if (s.length() > 0) {
                                                       clearSearchButton.setVisibility(View.VISIBLE);
                                                   } else {
                                                       clearSearchButton.setVisibility(View.GONE);
                                                   }
                                               }
                                           }
        );


        // Needed before the first updateConnectionState, which onResume calls after the view has
        // been created.
        settingsButton = (ImageView) rootView.findViewById(R.id.ibSettings);

        ImageView helper = (ImageView) rootView.findViewById(R.id.bHelper);

        // Tints the helper icon white with SRC_ATOP, the same method used on the toggle icon.
        PorterDuffColorFilter cf = new PorterDuffColorFilter(ContextCompat.getColor(getActivity(), R.color.white), PorterDuff.Mode.SRC_ATOP);
        helper.setColorFilter(cf);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so selectDrawerPosition stops calling a departed activity.
        callbacks = null;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Accepts the Done or Search IME actions, or a hardware Enter key-down; event can be null
        // for IME actions, so it is checked first.
        if (actionId == EditorInfo.IME_ACTION_DONE ||
                actionId == EditorInfo.IME_ACTION_SEARCH ||
                event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
                        event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            String text = v.getText().toString().trim();
            hideKeyboard();
            // The text is trimmed first, so "   " counts as empty and only shows a toast; other
            // text closes the drawer and opens LocalSearchDialog under the tag "ricercaOffline".
            if (!text.isEmpty()) {
                drawerLayout.closeDrawer(Gravity.START);
                LocalSearchDialog ld = LocalSearchDialog.newInstance(text);
                ld.show(getFragmentManager(), "ricercaOffline");
            } else {
                Toast.makeText(getActivity(), "Ricerca vuota", Toast.LENGTH_LONG).show();
            }
            // Returning true consumes the action so the editor does nothing more with it.
            return true;
        }
        return false;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // A company with a non-empty CPID counts as a change only if it differs, ignoring case,
        // from the current one: current "a1" and selected "A1" means no change. A null company or
        // empty CPID clears the current company and counts as a change only if one was set.
        Company company = companyAdapter.getItem(position);
        boolean companySelectionChanged;
        if (company != null && !company.CPID.isEmpty()) {
            Company currentCompany = app.state.currentCompany;
            if (currentCompany != null && currentCompany.CPID.equalsIgnoreCase(company.CPID)) {
                companySelectionChanged = false;
            } else {
                companySelectionChanged = true;
                app.state.currentCompany = company;
            }
        } else {
            companySelectionChanged = app.state.currentCompany != null;
            app.state.currentCompany = null;
        }
        if (companySelectionChanged) {
            // The container fragment is cast to BaseFragment; a failed cast is caught and logged,
            // so the selection stays saved even if nothing reloads.
            try {
                BaseFragment fragment = (BaseFragment) getActivity().getSupportFragmentManager().findFragmentById(com.pspdfkit.R.id.container);
                if (fragment != null) {
                    fragment.onRetry();
                }
            } catch (Exception e) {
                Log.e("CDALOG", "Error: fragment doesn't extends iFragment class, cannot update companies status");
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Only clears and reloads when a company was set, so repeated empty selections do nothing.
        if (app.state.currentCompany != null) {
            app.state.currentCompany = null;
            try {
                BaseFragment fragment = (BaseFragment) getActivity().getSupportFragmentManager().findFragmentById(com.pspdfkit.R.id.container);
                if (fragment != null) {
                    fragment.onRetry();
                }
            } catch (Exception e) {
                Log.e("CDALOG", "Error: fragment doesn't extends iFragment class, cannot update companies status");
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button tap to open or close the drawer; other items go to
        // the default handling.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the avatar and reapplies the last posted connection state, NO_CONNECTION if
        // none has been posted yet.
        updateAvatar();

        updateConnectionState(connectionState != null ? connectionState : Constants.ConnectionState.NO_CONNECTION);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the same key that onCreate reads back.
        outState.putInt("selected_navigation_drawer_position", selectedPosition);
    }

    public void setBackgroundColor(int color) {
        // Does nothing before onCreateView has found profileBox.
        if (null != profileBox) {
            profileBox.setBackgroundColor(color);
        }
    }

    public boolean isDrawerOpen() {
        // Returns false before setUp, when no drawer has been set.
        return drawerLayout != null && drawerLayout.isDrawerOpen(drawerView);
    }

    public void updateAvatar() {
        // Does nothing until onCreateView has found both image views.
        if (avatarView != null && noAvatarView != null) {
            String ppid;
            // With no usable ppid no lookup is made and principalPicture keeps its last value,
            // which is null after onCreateView.
            if (app.state.principal != null && app.state.principal.ppid != null && !app.state.principal.ppid.isEmpty()) {
                ppid = app.state.principal.ppid;
                principalPicture = PrincipalPictureDataSource.getPrincipalPictureById(ppid);
            }
            if (principalPicture != null) {
                // The stored picture is decoded into a Bitmap; if that yields null, the
                // placeholder image is shown instead, as when no picture exists.
                Bitmap b64Image = ImageUtils.decodeByteArrayToBitmap(principalPicture.b64Image);
                if (b64Image != null) {
                    avatarView.setImageBitmap(b64Image);
                    avatarView.setVisibility(View.VISIBLE);
                    noAvatarView.setVisibility(View.GONE);
                } else {
                    avatarView.setVisibility(View.GONE);
                    noAvatarView.setVisibility(View.VISIBLE);
                }
            } else {
                avatarView.setVisibility(View.GONE);
                noAvatarView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public static interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int position);
    }


}
