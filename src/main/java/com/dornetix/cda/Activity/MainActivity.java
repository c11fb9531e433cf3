/*
 * Runs the app's main screen after login: it hosts one content fragment at a time, a themed
 * toolbar with five alternative strips, a left navigation drawer, a right conversation drawer and
 * an options menu that changes with the current screen. The string app.state.currentScreen ties
 * these together: createInitialFragment and updateToolbarViews write it, and getToolbarTitle,
 * onCreateOptionsMenu and getActiveToolbarView read it to pick the title, the menu resource and
 * the visible strip. After every back-stack change, refreshCurrentFragment re-reads the container
 * fragment, rebuilds the menu, and then updates the toolbar. Command strings of the form
 * "COMMAND:ARGUMENT" arrive through onStatus, which routes them to news badges, screen locking,
 * local data deletion or logout. onCreate needs the capability flags loaded before it picks the
 * first fragment, and it sends the user back to login when there is no principal.
 */
package com.dornetix.cda.Activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.miguelcatalan.materialsearchview.MaterialSearchView;
import com.dornetix.cda.App;
import com.dornetix.cda.CustomView.CDAMenuButtonNavigationView;
import com.dornetix.cda.DataSource.AttachmentDataSource;
import com.dornetix.cda.DataSource.CDADataSource;
import com.dornetix.cda.DataSource.CapabilityDataSource;
import com.dornetix.cda.DataSource.NewsDataSource;
import com.dornetix.cda.DataSource.PendingInviteDataSource;
import com.dornetix.cda.Dialog.GenericDialog;
import com.dornetix.cda.Dialog.HelperDialog;
import com.dornetix.cda.Dialog.ImportExternalDocumentDialog;
import com.dornetix.cda.Dialog.MasterCodeDialog;
import com.dornetix.cda.Dialog.NewsDialog;
import com.dornetix.cda.Dialog.PendingInvitesDialog;
import com.dornetix.cda.Dialog.PollDialog;
import com.dornetix.cda.Dialog.ShareAttachmentDialog;
import com.dornetix.cda.Dialog.StoreMeetingDialog;
import com.dornetix.cda.Fragment.BaseFragment;
import com.dornetix.cda.Fragment.CommunicationListFragment;
import com.dornetix.cda.Fragment.ConversationDrawerFragment;
import com.dornetix.cda.Fragment.ConversationListFragment;
import com.dornetix.cda.Fragment.FaqFragment;
import com.dornetix.cda.Fragment.FileExplorerFragment;
import com.dornetix.cda.Fragment.Home.HomeFragment;
import com.dornetix.cda.Fragment.MeetingListFragment;
import com.dornetix.cda.Fragment.MinutesFragment;
import com.dornetix.cda.Fragment.NavigationDrawerFragment;
import com.dornetix.cda.Fragment.NewsFragment;
import com.dornetix.cda.Fragment.SearchFragment;
import com.dornetix.cda.Fragment.SingleMeetingFragment;
import com.dornetix.cda.Fragment.StreamingFragment;
import com.dornetix.cda.Fragment.SurveyListFragment;
import com.dornetix.cda.Fragment.WebBrowserFragment;
import com.dornetix.cda.Helpers.JitsiHelper;
import com.dornetix.cda.Helpers.LocalFileManager;
import com.dornetix.cda.Helpers.PermissionMessages;
import com.dornetix.cda.Helpers.ServerVersionChecker;
import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda.Helpers.VersionUtils;
import com.dornetix.cda.Utils.ConversationNotifier;
import com.dornetix.cda.Utils.DateUtils;
import com.dornetix.cda.Utils.ImageUtils;
import com.dornetix.cda.Utils.RequestManager;
import com.dornetix.cda.Utils.ScreenUtils;
import com.dornetix.cda.Utils.ServiceManager;
import com.dornetix.cda.Utils.StringUtils;
import com.dornetix.cda.Utils.UrlUtils;
import com.dornetix.cda.Utils.ViewUtils;
import com.dornetix.cda.annotation.AnnotationSyncManager;
import com.dornetix.cda.callback.StatusListener;
import com.dornetix.cda3.R;

/**
 * Serves as the navigation drawer's callback target, the conversation drawer's callback target,
 * the shared click listener for toolbar, drawer and menu action views, and the listener that
 * learns when the master code dialog is dismissed.
 */
public class MainActivity extends CdaBaseActivity
        implements
        NavigationDrawerFragment.NavigationDrawerCallbacks,
        ConversationDrawerFragment.DrawerCallbacks,
        View.OnClickListener, MasterCodeDialog.DismissListener {

    /**
     * Search box inside the main toolbar; setSearchViewVisible opens and closes it, and other
     * classes reach it through getSearchView.
     */
    private MaterialSearchView searchView;
    /**
     * Five toolbar strips follow. updateToolbarViews and getActiveToolbarView keep at most one of
     * them visible, chosen from the current fragment or screen name.
     */
    private View dashboardView;
    private View searchToolbar;
    private View meetingToolbar;
    private View singleMeetingToolbar;
    private View newsToolbar;
    /**
     * Cleared when the master code dialog is dismissed and in the commit branch of
     * handleScreenLockToggle; that branch is taken only when this flag is true and the pending
     * action equals the master code.
     */
    private boolean masterCodeRequested = false;

    /**
     * Next-meeting views are resolved only on tablets; on phones setupToolbar sets them to null,
     * so every use checks for null first.
     */
    private View nextMeetingContainer;
    private View nextMeetingInfoContainer;
    private View noMeetingLabel;
    private TextView nextMeetingName;
    private TextView nextMeetingTime;

    private NavigationDrawerFragment navigationDrawerFragment;
    private ConversationDrawerFragment conversationDrawerFragment;

    /**
     * News badge views are bound by setupNewsMenuItem only while the HOME menu is built; until
     * then they stay null and updateNewsCount skips them.
     */
    private TextView newsCountText = null;
    private RelativeLayout newsCountContainer = null;
    /**
     * Signature badge views are bound by setupSignatureMenuItem; updateNewsCountRunnable does
     * nothing while they are null.
     */
    private TextView signatureCountText;
    private RelativeLayout signatureCountContainer;

    /**
     * Invite badge views are bound by setupPendingInviteMenuItem and filled by
     * updateInviteCountRunnable.
     */
    private TextView inviteCountText;
    private RelativeLayout inviteCountContainer;

    /**
     * Set when the single-meeting menu is inflated; onDismissed and handleScreenLockToggle change
     * its icon between the locked and unlocked states.
     */
    private MenuItem lockScreenItem;

    /**
     * Kept so that the delete-local-content button inside the helper dialog can dismiss the dialog
     * before the confirmation appears.
     */
    private HelperDialog helperDialog;

    private LinearLayout toolbarTitleLayout;
    private TextView toolbarTitleText;
    private ImageView toolbarTitleImage;

    /**
     * Default shared preferences, loaded in onCreate and read again in checkPendingExternalFile
     * for the upload instruction flag.
     */
    private SharedPreferences preferences;
    /**
     * Decides whether handleUploadAttachment opens the import instruction dialog (true) or only
     * shows a toast (false).
     */
    boolean showUploadInstruction;

    /**
     * Posted by scheduleSignatureCountUpdate. It refreshes the signature badge from the number of
     * unsigned attachments in the local database.
     */
    private Runnable updateNewsCountRunnable = new Runnable() {
        @Override
        public void run() {

            // Returns quietly until setupSignatureMenuItem has bound the badge views, so an early
            // post from onResume is harmless.
            if ((signatureCountText == null) || (signatureCountContainer == null)) {
                return;
            }

            CDADataSource dataSource = app.state.dataSource;
            // Skips the query while the data source is missing or closed, for example after
            // deleteLocalContent has closed it.
            if ((dataSource == null) || !dataSource.isOpen()) {
                return;
            }

            int cnt = AttachmentDataSource.countUnsignedAttachments();

            // Update view visibility and text
            signatureCountContainer.setVisibility((cnt > 0) ? View.VISIBLE : View.GONE);
            // The text is only written when the badge is shown, and large counts are capped: 7
            // shows "7", 150 shows "99+".
            if (cnt > 0) {
                signatureCountText.setText(cnt > 99 ? "99+" : String.valueOf(cnt));
            }
        }
    };

    /**
     * Posted by scheduleInviteCountUpdate. It refreshes the pending-invite badge the same way the
     * signature runnable does, but counts the list returned by getAllPendingInvites.
     */
    private Runnable updateInviteCountRunnable = new Runnable() {
        @Override
        public void run() {
            if ((inviteCountText == null) || (inviteCountContainer == null)) {
                return;
            }

            CDADataSource dataSource = app.state.dataSource;
            if ((dataSource == null) || !dataSource.isOpen()) {
                return;
            }

            int cnt = PendingInviteDataSource.getAllPendingInvites().size();

            // Update view visibility and text
            inviteCountContainer.setVisibility((cnt > 0) ? View.VISIBLE : View.GONE);
            if (cnt > 0) {
                inviteCountText.setText(cnt > 99 ? "99+" : String.valueOf(cnt));
            }
        }
    };

    public MaterialSearchView getSearchView() {
        return searchView;
    }

    /**
     * Runs when the master code dialog closes. When no action is pending, it resets the lock icon
     * to unlocked, clears masterCodeRequested and hides the soft keyboard. If no view has focus,
     * getCurrentFocus returns null, the resulting exception is caught, and only a log line is
     * written.
     */
    @Override
    public void onDismissed() {
        if ((app.state.pendingAction == null) || app.state.pendingAction.isEmpty()) {
            if (lockScreenItem != null) {
                lockScreenItem.setIcon(ImageUtils.getTintedDrawable(this, R.mipmap.ic_screen_unlocked, ContextCompat.getColor(this, R.color.black)));
            }
        }
        masterCodeRequested = false;

        try
        {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        }
        catch (Exception e)
        {
            Log.e("CDALOG", "Error dismiss keyboard:" + e.getMessage());
        }
    }

    /**
     * Handles Back in priority order: an open search box closes first, then an open left drawer,
     * then an open right drawer, and otherwise the current fragment's own goBack runs. On HOME
     * with everything closed nothing happens, because super.onBackPressed is never called, so Back
     * does not leave this activity.
     */
    @Override
    public void onBackPressed() {
        if (searchView != null && searchView.isSearchOpen()) {
            hideKeyboard(searchView);
            // The search is open here, so this passes true, which closes the search and shows the
            // title layout again.
            setSearchViewVisible(searchView.isSearchOpen());
        } else {
            DrawerLayout dl = findViewById(R.id.activity_background);
            Fragment f = getSupportFragmentManager().findFragmentById(R.id.container);
            if (dl != null && navigationDrawerFragment.isDrawerOpen()) {
                dl.closeDrawer(GravityCompat.START);
            } else if (dl != null && isRightDrawerOpen()) {
                dl.closeDrawer(GravityCompat.END);
            } else if (!app.state.currentScreen.equals("HOME")) {
                // Assumes the fragment in the container extends BaseFragment; goBack decides where
                // that fragment navigates, and the menu is then rebuilt for the new screen.
                BaseFragment baseFragment = (BaseFragment) f;
                baseFragment.goBack();
                invalidateOptionsMenu();
            }
        }
    }

    /**
     * Handle clicks from registered views
     *
     * @param v clicked view
     */
    @Override
    public void onClick(View v) {

        hideKeyboard(v);

        if (v == null)
        {
            return;
        }

        // Handle clicks depending on clicked view
        switch (v.getId()) {

            // Each branch swaps the content fragment and passes a screen tag; the tag names match
            // the values of app.state.currentScreen read by getToolbarTitle and
            // onCreateOptionsMenu.
            case R.id.toolbarButtonFavorites:
                showFragment(FileExplorerFragment.newInstance(null, getString(R.string.label_favorites), null, null, 2, true, false), "FAVORITES");
                break;
            case R.id.bBrowser:
                showFragment(WebBrowserFragment.newInstance(), "BROWSER");
                break;
            case R.id.toolbarButtonSearch:
            case R.id.bAdvancedSearch:
                showFragment(SearchFragment.newInstance(), "SEARCHADVANCED");
                break;
            // Only reachable on tablets while a meeting is selected, because updateNextMeetingInfo
            // attaches this listener only in that case; it does something only when the home
            // fragment is showing.
            case R.id.toolbarMainContainerNextMeeting:
                if (currentFragment instanceof HomeFragment) {
                    // Start loading meeting details
                    ((HomeFragment) currentFragment).startLoad("", true);
                }
                break;
            case R.id.toolbarButtonMeeting:
            case R.id.bMeetings:
            // Numeric ids 100, 101 and 102 are routed like the resource ids next to them; 101 and
            // 102 both open the meeting list and differ only in the first argument passed to
            // MeetingListFragment.
            case 102:
                showFragment(MeetingListFragment.newInstance(false, 2), "MEETINGS");
                break;
            case R.id.toolbarButtonAttachments:
            case 100:
            case R.id.bDocuments:
                showFragment(FileExplorerFragment.newInstance(null, getString(R.string.label_companies), null, null, 0, true), "DOC");
                break;
            case R.id.bMinutes:
                showFragment(MinutesFragment.newInstance(), "MINUTES");
                break;
            case 101:
                showFragment(MeetingListFragment.newInstance(true, 2), "MEETINGS");
                break;
            case R.id.bDiscussions:
                showFragment(ConversationListFragment.newInstance(), "DISCUSSIONS");
                break;
            // HOME refreshes the title right away instead of waiting for the back-stack listener.
            case R.id.bHome:
                showFragment(HomeFragment.newInstance(), "HOME");
                this.updateTitle();
                break;
            case R.id.bSurvey:
                showFragment(SurveyListFragment.newInstance(), "SURVEY");
                break;
            case R.id.bVideoStreaming:
                showFragment(FileExplorerFragment.newInstance(null, getString(R.string.label_video_streming), null, null, 7, true), "VIDEO_ARCHIVES");
                break;
            case R.id.bFaq:
                showFragment(FaqFragment.newInstance(), "FAQ");
                break;
            case R.id.bComunications:
                showFragment(CommunicationListFragment.newInstance(), "COMMUNICATIONS");
                break;
            // The helper dialog is dismissed first so that the delete confirmation is not stacked
            // under it.
            case R.id.helperDeleteLocalContent:
                if (helperDialog != null) {
                    helperDialog.dismiss();
                }
                showDeleteLocalConfirmation();
                break;
            // Anchors the popup to the clicked button: top is the button's top edge on screen, and
            // right is the gap between its right edge and the screen edge. On a 1080-pixel-wide
            // screen with the button ending at x=1000, right is 80.
            case R.id.ib_news: {

                // Get top - & right-margin - in parent screen view
                int top = ViewUtils.getTopRelativeTo(v, null);
                int right = ScreenUtils.getScreenWidth(this) - ViewUtils.getRightRelativeTo(v, null);

                NewsDialog popup = NewsDialog.newInstance(top, right, v.getWidth(), 1, false, NewsDialog.NewsDialogType.NEWS);
                popup.show(getSupportFragmentManager(), "news_dialog");
                break;
            }
            case R.id.ib_invite: {
                // Get top - & right-margin - in parent screen view
                int top = ViewUtils.getTopRelativeTo(v, null);
                int right = ScreenUtils.getScreenWidth(this) - ViewUtils.getRightRelativeTo(v, null);

                // The invite popup gets the same anchor values as the news popup, without a dialog
                // type.
                PendingInvitesDialog popup = PendingInvitesDialog.newInstance(top, right, v.getWidth());
                popup.show(getSupportFragmentManager(), "pending_invites");
                break;
            }

            case R.id.ib_signature: {

                // Get top - & right-margin - in parent screen view
                int top = ViewUtils.getTopRelativeTo(v, null);
                int right = ScreenUtils.getScreenWidth(this) - ViewUtils.getRightRelativeTo(v, null);

                // Uses the same NewsDialog as the news button, with the signature dialog type and
                // a different fragment tag.
                NewsDialog popup = NewsDialog.newInstance(top, right, v.getWidth(), 1, false, NewsDialog.NewsDialogType.SIGNTURE);
                popup.show(getSupportFragmentManager(), "signature_dialog");
                break;
            }
        }
   }

    /**
     * Startup order matters. Capabilities are loaded before the principal check and before
     * createInitialFragment, because the isExporting and isPrinting flags decide which fragment
     * comes first. Without a principal, the activity goes to LoginActivity and finishes before any
     * layout is set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        app = (App) getApplication();
        loadCapabilities();

        // Check if we have a logged in principal
        if (app.state.principal == null) {
            // Restart app from Login
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_main);

        // Registers this activity as the app's current one; startJitsiMeeting later reads it back
        // from app.getCurrentActivity.
        app.setCurrentActivity(this);

        // Create initial default layout
        if (savedInstanceState != null) {
            // After recreation the fragment manager has already restored the container fragment,
            // so it is only looked up, not created again.
            currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
        }
        else {
            // A fresh start shows the initial fragment only when the stored screen is empty or
            // HOME; for any other stored screen name, no fragment is added here.
            if ((app.state.currentScreen == null)
                    || (app.state.currentScreen.isEmpty())
                    || (app.state.currentScreen.equals("HOME"))) {
                // Display initial fragment and list
                showFragment(currentFragment = createInitialFragment(), null);
            }
        }

        // Setup navigation
        setupNavigationDrawer();

        // Check show upload suggestion
        preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        // Defaults to showing the instruction. On first launch the preference is written as true,
        // so later reads find the key.
        showUploadInstruction = true;
        if (preferences.contains("key_ask_instruction_upload_file")) {
            showUploadInstruction =  preferences.getBoolean("key_ask_instruction_upload_file", true);
        } else {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("key_ask_instruction_upload_file", true);
            editor.apply();
        }

        // Start share mediator task
        try
        {
            // Starts the share socket task on the shared thread pool for non-guest users. An
            // AsyncTask can run only once, so a second start throws IllegalStateException, which
            // the catch logs.
            if (!app.state.isGuest && (app.state.shareSocket != null))
            {
                app.state.shareSocket.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
        catch (Exception e)
        {
            Log.e("CDALOG", "Error launching share mediator task:" + e.getMessage());
        }

        // Start sound recording retry manager
        if (ServerVersionChecker.isVersionSupported("3.0.0")
                && app.state.isOnline
                && !app.state.isGuest
                && RequestManager.getInstance().isNetworkAvailable()) {
            ServiceManager.getInstance().startService(this, ServiceManager.ServiceType.RECORD_AUDIO_RETRY);
        }
    }

    /**
     * Servers older than 3.0.0 get fixed flags (printing and exporting on, sharing and uploading
     * off). Newer servers derive each flag from a named capability. isUploading also needs
     * showTutorial, and isSharing also needs isPinned, so a user with the capability but without
     * that state flag still gets false.
     */
    private void loadCapabilities() {
        // Set default actions in versions prior to capabilities support
        if (!ServerVersionChecker.isVersionSupported("3.0.0")) {
            app.state.isPrinting = true;
            app.state.isExporting = true;
            app.state.isSharing = false;
            app.state.isUploading = false;
        } else {
            // Load capability-based actions
            app.state.isExporting = CapabilityDataSource.canUserPerformAction("CanViewClientSectionMeeting");
            app.state.isPrinting = CapabilityDataSource.canUserPerformAction("CanViewClientSectionDocument");

            // Load survey-dependent capability-based actions
            app.state.isUploading = app.state.showTutorial && CapabilityDataSource.canUserPerformAction("CanViewClientSectionSurvey");

            // Load media-dependent capability-based actions
            app.state.isSharing = app.state.isPinned && CapabilityDataSource.canUserPerformAction("CanViewClientSectionMedia");
        }
    }

    /**
     * The toolbar is set up first because it resolves the views later used by updateTitle and the
     * toolbar strips. The right drawer starts locked until setupConversationDrawer binds a
     * conversation.
     */
    private void setupNavigationDrawer() {
        // Setup toolbar
        setupToolbar();

        // Setup navigation drawer
        navigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        navigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.activity_background));

        // Lock right drawer
        lockRightDrawer();

        // Listener on back stack changed
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
           refreshCurrentFragment();
        });
    }

    /**
     * Applies the theme's primary color to the toolbar and app bar, resolves the title views and
     * the five strips, wires the toolbar buttons to onClick, and finally installs the toolbar as
     * the action bar.
     */
    private void setupToolbar() {
        // Initialize toolbar and set it as app bar
        Toolbar myToolbar = findViewById(R.id.toolbarMain);
        myToolbar.setBackgroundColor(ThemeStorage.getPrimaryColor());

        // Resolve views
        toolbarTitleLayout = myToolbar.findViewById(R.id.llToolbarTitle);
        toolbarTitleText = myToolbar.findViewById(R.id.toolbarTitle);
        toolbarTitleImage = myToolbar.findViewById(R.id.toolbarTitleImage);
        findViewById(R.id.toolbarAppBarLayout).setBackgroundColor(ThemeStorage.getPrimaryColor());
        dashboardView = findViewById(R.id.toolbarDashboard);
        searchToolbar = findViewById(R.id.toolbarSearch);
        meetingToolbar = findViewById(R.id.toolbarMeeting);
        singleMeetingToolbar = findViewById(R.id.toolbarSingleMeeting);
        newsToolbar = findViewById(R.id.toolbarNews);

        // Shows the title for whatever screen createInitialFragment or a restored state has set.
        updateTitle();

        // Setup search view
        searchView = myToolbar.findViewById(R.id.toolbarSearchView);
        // Closing the search box, by any route, brings the title layout back; opening it needs no
        // extra step because setSearchViewVisible already hid the title.
        searchView.setOnSearchViewListener(new MaterialSearchView.SearchViewListener() {

            @Override
            public void onSearchViewShown() {
            }

            @Override
            public void onSearchViewClosed() {
                toolbarTitleLayout.setVisibility(View.VISIBLE);
            }
        });

        // Setup search toolbar
        findViewById(R.id.toolbarButtonMeeting).setOnClickListener(this);
        CDAMenuButtonNavigationView toolbarButtonSearch = (CDAMenuButtonNavigationView) findViewById(R.id.toolbarButtonSearch);
        toolbarButtonSearch.setOnClickListener(this);
        // Guests see the search button but cannot press it.
        toolbarButtonSearch.setEnabled(!app.state.isGuest);

        findViewById(R.id.toolbarButtonAttachments).setOnClickListener(this);
        findViewById(R.id.toolbarButtonFavorites).setOnClickListener(this);

        // Resolve next meeting views
        nextMeetingContainer = findViewById(R.id.toolbarMainContainerNextMeeting);
        // Only tablet layouts show the next-meeting box; the label is underlined to look like a
        // link.
        if (app.isTablet()) {
            nextMeetingInfoContainer = findViewById(R.id.toolbarContainerInfoNexMeeting);
            noMeetingLabel = findViewById(R.id.toolbarLabelNoMeeting);
            nextMeetingName = findViewById(R.id.toolbarNameNextMeeting);
            nextMeetingTime = findViewById(R.id.toolbarTimeNextMeeting);

            // Visibility & underline
            nextMeetingContainer.setVisibility(View.VISIBLE);
            TextView tv = findViewById(R.id.toolbarLabelNextMeeting);
            tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }
        else {
            nextMeetingContainer.setVisibility(View.GONE);
            // On phones the container is hidden and all next-meeting references are dropped, so
            // updateNextMeetingInfo and the null checks skip them.
            nextMeetingContainer = null;
            nextMeetingInfoContainer = null;
            noMeetingLabel = null;
            nextMeetingName = null;
            nextMeetingTime = null;
        }

        setSupportActionBar(myToolbar);
    }

    /**
     * The parameter describes the title, not the search: false hides the title and opens search,
     * true shows the title and closes search. Callers pass searchView.isSearchOpen(), which makes
     * each call toggle: a closed search passes false and opens.
     */
    private void setSearchViewVisible(boolean visible) {
        if ((searchView == null) || (toolbarTitleLayout == null)) {
            return;
        }

        // Update title visibility
        toolbarTitleLayout.setVisibility(visible ? View.VISIBLE : View.GONE);

        if (!visible) {
            searchView.showSearch();
        } else {
            searchView.closeSearch();
        }
    }

    /**
     * Click handler bound from layout XML; keeps the dialog in helperDialog so onClick can dismiss
     * it.
     */
    public void bShowHelperDialog_click(View view) {
        helperDialog = HelperDialog.newInstance();
        helperDialog.show(getSupportFragmentManager(), HelperDialog.TAG);
    }

    /**
     * Profile opens only on servers of version 2.6.0 or later; the left drawer is closed first if
     * it is open.
     */
    public void rlProfile_Click(View view) {
        if(ServerVersionChecker.isVersionSupported("2.6.0")) {
            DrawerLayout dl = findViewById(R.id.activity_background);
            if (dl != null && navigationDrawerFragment.isDrawerOpen()) {
                dl.closeDrawer(GravityCompat.START);
            }
            startActivity(new Intent(this, ProfileActivity.class));
        }
    }

    public void openUrl(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Takes the count as text from the SETNEWSNUMBER command. "99+" shows the badge, "3" shows it,
     * and "0" or a negative number hides it. Text that is not a number, or null, is caught and
     * also hides the badge, although the text view has already received the raw value.
     */
    private void updateNewsCount(String nrNews) {
        if (newsCountText != null) {
            newsCountText.setText(nrNews);
        }
        if (newsCountContainer != null) {
            try {
                if (nrNews.equals("99+")) {
                    newsCountContainer.setVisibility(View.VISIBLE);
                } else {
                    int cnt = Integer.parseInt(nrNews);
                    if (cnt > 0) {
                        newsCountContainer.setVisibility(View.VISIBLE);
                    } else {
                        newsCountContainer.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                // If we cannot parse the value, hide the view
                newsCountContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds the title from the current screen name and always hides the title icon;
     * setToolbarIcon has to be called again afterwards to show one.
     */
    public void updateTitle() {
        if (toolbarTitleText != null) {
            toolbarTitleText.setText(getToolbarTitle());
        }
        if (toolbarTitleImage != null) {
            toolbarTitleImage.setVisibility(View.GONE);
        }
    }

    /**
     * Called by the back-stack listener; it adopts the fragment now in the container before
     * anything reads currentFragment.
     */
    private void refreshCurrentFragment() {
        currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
        invalidateOptionsMenu();
        refreshToolbarState();
    }

    /**
     * updateToolbarViews runs first because it may change app.state.currentScreen, and updateTitle
     * then reads that new value.
     */
    public void refreshToolbarState() {
        updateToolbarViews();
        updateTitle();
    }

    /**
     * Reads the upload instruction preference again so that changes made since onCreate count. The
     * import flow is posted only once per file: after handleUploadAttachment sets show-only-once,
     * later resumes skip it.
     */
    private void checkPendingExternalFile()
    {
        if(preferences.contains("key_ask_instruction_upload_file")) {
            showUploadInstruction =  preferences.getBoolean("key_ask_instruction_upload_file", true);
        }

        if (app.state.importFile.isOpenFromExternalFile() && !app.state.importFile.isShowOnlyOnes()) {
            // The 100 ms delay defers the dialogs until the resume pass has finished.
            handler.postDelayed(() -> handleUploadAttachment(), 100);
        }
    }

    /**
     * Resets every child of the search strip to visible, because other search modes may have
     * hidden some of them.
     */
    private void showSearchToolbar() {
        if (searchToolbar != null) {
            // Show search toolbar and all elements (as might have been hidden by simple search/search by map)
            searchToolbar.setVisibility(View.VISIBLE);
            searchToolbar.findViewById(R.id.searchToolbarInfo).setVisibility(View.VISIBLE);
            searchToolbar.findViewById(R.id.llFromDateSearch).setVisibility(View.VISIBLE);
            searchToolbar.findViewById(R.id.llToDateSearch).setVisibility(View.VISIBLE);
            searchToolbar.findViewById(R.id.tvSearchOptions).setVisibility(View.VISIBLE);
            searchToolbar.findViewById(R.id.llStartSearch).setVisibility(View.VISIBLE);
            searchToolbar.findViewById(R.id.etSearchText).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks the strips in a fixed order (dashboard, search, meeting, single meeting, news). The
     * first strip whose fragment type matches becomes visible, sets currentScreen and raises
     * `available`, which hides all later strips. A fragment matching none of them, such as the
     * file explorer, leaves every strip hidden and currentScreen unchanged.
     */
    private void updateToolbarViews() {
        // If the dashboard is available, update the view depending on the current fragment class
        boolean available = false;
        if (dashboardView != null) {
            if (currentFragment instanceof HomeFragment) {
                available = true;

                updateNextMeetingInfo();

                // Update current screen and visibility
                app.state.currentScreen = "HOME";
                dashboardView.setVisibility(View.VISIBLE);
            } else {
                dashboardView.setVisibility(View.GONE);
            }
        }

        // If the search view is available, update the view depending on the current fragment class
        if (searchToolbar != null) {
            if (!available) {
                // Check if fragment is a search list
                if ((currentFragment instanceof SearchFragment)
                        || (currentFragment instanceof CommunicationListFragment)
                        || (currentFragment instanceof ConversationListFragment)
                        || (currentFragment instanceof MinutesFragment)
                        || (currentFragment instanceof FaqFragment)) {
                    available = true;

                    // Update current screen and visibility
                    app.state.currentScreen = (currentFragment instanceof SearchFragment) ? "SEARCHADVANCED" :
                            (currentFragment instanceof CommunicationListFragment) ? "COMMUNICATIONS" :
                            (currentFragment instanceof ConversationListFragment) ? "DISCUSSIONS" :
                            (currentFragment instanceof MinutesFragment) ? "MINUTES" :
                            "FAQ";
                    searchToolbar.setVisibility(View.VISIBLE);
                } else {
                    searchToolbar.setVisibility(View.GONE);
                }
            } else {
                searchToolbar.setVisibility(View.GONE);
            }
        }

        // If the meeting toolbar is available, update the view depending on the current fragment class
        if (meetingToolbar != null) {
            if (!available) {
                if (currentFragment instanceof MeetingListFragment) {
                    available = true;

                    // Update current screen and visibility
                    app.state.currentScreen = "MEETINGS";
                    meetingToolbar.setVisibility(View.VISIBLE);
                } else {
                    meetingToolbar.setVisibility(View.GONE);
                }
            } else {
                meetingToolbar.setVisibility(View.GONE);
            }
        }

        // If the single meeting toolbar is available, update the view depending on the current fragment class
        if (singleMeetingToolbar != null) {
            if (!available) {
                if (currentFragment instanceof SingleMeetingFragment) {
                    available = true;

                    // Update current screen and visibility
                    app.state.currentScreen = "SINGLE";
                    singleMeetingToolbar.setVisibility(View.VISIBLE);
                } else {
                    singleMeetingToolbar.setVisibility(View.GONE);
                }
            } else {
                singleMeetingToolbar.setVisibility(View.GONE);
            }
        }

        // If the news toolbar is available, update the view depending on the current fragment class
        if (newsToolbar != null) {
            if (!available) {
                if (currentFragment instanceof NewsFragment) {
                    available = true;

                    // Update current screen and visibility
                    app.state.currentScreen = "NEWS";
                    newsToolbar.setVisibility(View.VISIBLE);
                } else {
                    newsToolbar.setVisibility(View.GONE);
                }
            } else {
                newsToolbar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Maps the screen name to a title. Names with no case, such as "BROWSER", give an empty title.
     * "SINGLE" and "VIDEO_STREAM" prefer the current meeting's subject or attachment name and fall
     * back to a fixed label.
     */
    private String getToolbarTitle() {
        String title = "";
        if (app.state.currentScreen != null) {

            switch (app.state.currentScreen) {
                case "DOC":
                    title = getString(R.string.label_Documents);
                    break;
                case "SURVEY":
                    title = getString(R.string.label_Surveys);
                    break;
                case "FAQ":
                    title = getString(R.string.label_faq).toUpperCase();
                    break;
                case "SEARCHADVANCED":
                    title = getString(R.string.label_Advanced_search);
                    break;
                case "COMMUNICATIONS":
                    title = getString(R.string.label_Comunications);
                    break;
                case "DISCUSSIONS":
                    title = getString(R.string.label_discussions);
                    break;
                case "MINUTES":
                    title = getString(R.string.label_Minutes);
                    break;
                case "MEETINGS":
                    title = getString(R.string.label_Meetings);
                    break;
                case "NEWS":
                    title = getString(R.string.label_NEWS);
                    break;
                case "SINGLE":
                    if (app.state.currentMeeting != null) {
                        title = app.state.currentMeeting.subject;
                    } else {
                        title = getString(R.string.label_Meetings);
                    }
                    break;
                case "HOME":
                    if (app.state.principal != null) {
                        // Missing first or last names become empty strings, so the result is the
                        // welcome text followed by whatever name parts exist.
                        title = String.format("%s %s %s", getResources().getString(R.string.welcome_user), app.state.principal.firstName == null ? "" : app.state.principal.firstName, app.state.principal.lastName != null ? app.state.principal.lastName : "");
                    }
                    break;

                case "FAVORITES":
                    title = getString(R.string.label_favorites);
                    break;

                case "VIDEO_ARCHIVES":
                    title = getString(R.string.label_video_streming);
                    break;

                case "VIDEO_STREAM":
                    if (app.state.currentAttachment != null) {
                        title = app.state.currentAttachment.name;
                    } else {
                        title = getString(R.string.label_video_streming);
                    }
                    break;
            }
        } else {
            // A null screen name also produces the welcome line; here the name parts are formatted
            // directly, so a null part appears as "null".
            title = String.format("%s %s %s", getResources().getString(R.string.welcome_user), app.state.principal.firstName, app.state.principal.lastName);
        }

        return title;
    }

    /**
     * Opens the right drawer when it is closed and closes it when it is open; while
     * lockRightDrawer's lock is active, the drawer stays closed.
     */
    public void toggleRightDrawer() {
        DrawerLayout dl = findViewById(R.id.activity_background);
        if (isRightDrawerOpen()) {
            dl.closeDrawer(GravityCompat.END);
        } else {
            dl.openDrawer(GravityCompat.END);
        }
    }

    /**
     * The drawer is toggled, so calling this while it is already open closes it; the tab is still
     * selected in both cases.
     */
    public void openConversationDrawer(int initialSwitchId)
    {
        toggleRightDrawer();

        if (conversationDrawerFragment != null) {
            conversationDrawerFragment.selectTab(initialSwitchId);
        }
    }

    public void toggleLeftDrawer() {
        DrawerLayout dl = findViewById(R.id.activity_background);
        if (navigationDrawerFragment.isDrawerOpen()) {
            dl.closeDrawer(GravityCompat.START);
        } else {
            dl.openDrawer(GravityCompat.START);
        }
    }

    /**
     * Reports false until setupConversationDrawer has resolved the drawer fragment.
     */
    public boolean isRightDrawerOpen() {
        return (conversationDrawerFragment != null) && conversationDrawerFragment.isDrawerOpen();
    }

    /**
     * Binds the drawer fragment to a conversation and then unlocks the right edge so that it can
     * be swiped or toggled open; lockRightDrawer undoes the unlock.
     */
    public void setupConversationDrawer(String cid, String oid, String recipientId, String title) {
        conversationDrawerFragment = (ConversationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.conversation_drawer);
        conversationDrawerFragment.bindConversation(
                R.id.conversation_drawer,
                (DrawerLayout) findViewById(R.id.activity_background),
                cid,
                oid,
                recipientId,
                title);
        conversationDrawerFragment.setBackgroundColor(ThemeStorage.getPrimaryColor());

        DrawerLayout dl = findViewById(R.id.activity_background);
        dl.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.END);
    }

    /**
     * LOCKED_CLOSED closes the right drawer and blocks swiping it open; the conversation notifier
     * is released together with the lock.
     */
    public void lockRightDrawer() {
        DrawerLayout dl = findViewById(R.id.activity_background);
        dl.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.END);

        // Release the conversation notifier
        ConversationNotifier.release();
    }

    public void refreshConversationDrawer() {
        if (conversationDrawerFragment != null)
            conversationDrawerFragment.refreshFragments();
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
    }

    /**
     * Shows an explicit title and hides the title icon; a later updateTitle call overwrites this
     * text with the one derived from the screen name.
     */
    public void setToolbarTitle(String title) {
        if ((toolbarTitleLayout != null) && (toolbarTitleText != null)) {
            toolbarTitleLayout.setVisibility(View.VISIBLE);
            toolbarTitleText.setVisibility(View.VISIBLE);

            toolbarTitleText.setText(title);
        }

        if (toolbarTitleImage != null) {
            toolbarTitleImage.setVisibility(View.GONE);
        }
    }

    /**
     * A null drawable hides the icon instead of clearing it.
     */
    public void setToolbarIcon(Drawable drawable) {
        if ((toolbarTitleImage != null) && (drawable != null)){
            toolbarTitleImage.setVisibility(View.VISIBLE);
            toolbarTitleImage.setImageDrawable(drawable);
        } else if (toolbarTitleImage != null) {
            toolbarTitleImage.setVisibility(View.GONE);
        }
    }

    /**
     * Tablets only. A selected meeting fills the name and time, turns the box red and makes it
     * clickable; with no meeting, the box shows the empty label, turns gray and loses its click
     * listener. The time is rewritten only when the subject text changes, so calling this again
     * for the same meeting keeps the earlier time text.
     */
    public void updateNextMeetingInfo() {
        if (app.isTablet()) {
            if (app.state.selectedMeeting != null) {
                if (nextMeetingInfoContainer != null) {
                    nextMeetingInfoContainer.setVisibility(View.VISIBLE);
                }
                if (noMeetingLabel != null) {
                    noMeetingLabel.setVisibility(View.GONE);
                }
                if ((nextMeetingName != null) && (nextMeetingTime != null)) {
                    if (!nextMeetingName.getText().toString().equals(app.state.selectedMeeting.subject)) {
                        nextMeetingName.setText(app.state.selectedMeeting.subject);
                        nextMeetingTime.setText(DateUtils.formatTimeUntilMeeting(this, app.state.selectedMeeting.startDate));
                    }
                }
                if (nextMeetingContainer != null) {
                    nextMeetingContainer.setOnClickListener(this);
                    nextMeetingContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.CDATextRed));
                }
            } else {
                if (nextMeetingInfoContainer != null) {
                    nextMeetingInfoContainer.setVisibility(View.GONE);
                }
                if (noMeetingLabel != null) {
                    noMeetingLabel.setVisibility(View.VISIBLE);
                }
                if (nextMeetingContainer != null) {
                    nextMeetingContainer.setOnClickListener(null);
                    nextMeetingContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.BGK_gray_meeting_point));
                }
            }
        }
    }

    /**
     * The 100 ms delay lets menu creation bind the badge views before the runnable reads them.
     */
    public void scheduleInviteCountUpdate() {
        // Post a runnable to update the invite count from model
        handler.postDelayed(updateInviteCountRunnable, 100);
    }

    public void scheduleSignatureCountUpdate() {
        // Post a runnable to update the signature count from model
        handler.postDelayed(updateNewsCountRunnable, 100);
    }

    /**
     * Captures the count string so that the delayed post applies the value received with the
     * command.
     */
    private Runnable createNewsCountUpdater(final String cnt) {
        return () -> updateNewsCount(cnt);
    }

    /**
     * Builds the single-meeting menu. Each item's visibility depends on the current meeting and
     * its flags; guests never see the offline download item, and its icon shows whether the
     * meeting is already marked for offline use.
     */
    public void inflateSingleMeetingMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_single_meeting_fragment, menu);

        // Resolve offline menu item
        MenuItem offlineItem = menu.findItem(R.id.action_download_offline);

        // Update icon based on states
        if (app.state.currentMeeting != null) {
            if (app.state.isGuest) {
                offlineItem.setVisible(false);
            } else {
                offlineItem.setVisible(true);
                offlineItem.setIcon(ContextCompat.getDrawable(this, app.state.currentMeeting.isMarkedForUseOffline ? R.drawable.ic_sync_done : R.drawable.ic_download_offline));
            }

            // Resolve lock screen item and update lock screen item icon
            lockScreenItem = menu.findItem(R.id.action_lock_screen);

            // Use lock screen only if it is enabled and if the user has lock screen capability
            if ((app.state.currentMeeting != null) && app.state.isDownloading && CapabilityDataSource.canUserPerformAction("CanLockScreen", app.state.currentMeeting.cpid)) {
                lockScreenItem.setVisible(true);
                lockScreenItem.setIcon(ImageUtils.getTintedDrawable(this, app.state.isSearchActive ? R.mipmap.ic_screen_locked : R.mipmap.ic_screen_unlocked, ContextCompat.getColor(this, R.color.black)));
            } else {
                lockScreenItem.setVisible(false);
            }

            MenuItem shareMeetingItem = menu.findItem(R.id.action_share_meeting);
            shareMeetingItem.setVisible(app.state.currentMeeting != null);

            MenuItem showPollsItem = menu.findItem(R.id.action_show_polls);
            showPollsItem.setVisible((app.state.currentMeeting != null) && app.state.currentMeeting.hasVotazioni());

            MenuItem editMeetingItem = menu.findItem(R.id.action_edit_meeting);
            editMeetingItem.setVisible(app.state.currentMeeting != null && app.state.currentMeeting.canAdmin);

            // additional report infos
            MenuItem getMeetingReportItem = menu.findItem(R.id.action_get_meeting_report);
            // The report item needs all three: a current meeting, server version 4.9.9 or later,
            // and the extra-info capability for the meeting's cpid.
            getMeetingReportItem.setVisible((app.state.currentMeeting != null) && ServerVersionChecker.isVersionSupported("4.9.9") && CapabilityDataSource.canUserPerformAction("CanViewMeetingPointExtraInfo", app.state.currentMeeting.cpid));

            menu.findItem(R.id.action_show_conversations).setVisible(false);
        }

    }

    /**
     * Updates the menu item that shows the temporary icon.
     * <p/>
     * When a meeting is marked as temporary, this icon is shown.
     * When the meeting is marked as not temporary, this icon does not show.
     */
    private void updateTemporaryMenuItem() {
        // Without a current meeting, the item keeps the visibility it was inflated with.
        if (optionsMenu != null) {
            MenuItem temporaryMenuItem = optionsMenu.findItem(R.id.action_temporary);
            if (temporaryMenuItem != null) {
                if (app.state.currentMeeting != null) {
                    temporaryMenuItem.setVisible(app.state.currentMeeting.isTentative);
                }
            }
        }
    }

    /**
     * Updates the visibility of the offline menu item.
     */
    private void updateOfflineMenuItem() {
        if (optionsMenu != null) {
            MenuItem offlineMenuItem = optionsMenu.findItem(R.id.action_offline);
            if (offlineMenuItem != null) {
                // The offline indicator is shown to guests only.
                offlineMenuItem.setVisible(app.state.isGuest);
            }
        }
    }

    /**
     * Updates the menu item that show the upload attachment menu item
     * <p/>
     * The menu item is shown when a file was opened from an external application
     */
    private void updateUploadMenuItem() {
        if (optionsMenu != null) {
            MenuItem menuItem = optionsMenu.findItem(R.id.action_upload_attachment);
            if (menuItem != null) {
                // Visible while a file opened from another app is waiting; handleUploadAttachment
                // refreshes it after each import attempt.
                menuItem.setVisible(app.state.importFile.isOpenFromExternalFile());
            }
        }
    }

    /**
     *
     * Updates the menu item that show the recording icon
     *
     */
    public void updateRecordingMenuItem() {
        if (optionsMenu != null) {
            MenuItem recordingMenuItem = optionsMenu.findItem(R.id.action_recording);
            if (recordingMenuItem != null) {
                // The recording indicator is visible only while a non-empty session id exists.
                // Because the item uses a custom action view, the click listener goes on that
                // view's inner layout, not on the menu item.
                recordingMenuItem.setVisible((app.state.sessionId != null) && !app.state.sessionId.isEmpty());

                View view = recordingMenuItem.getActionView();
                RelativeLayout rl = view.findViewById(R.id.rlRecording);
                rl.setOnClickListener(view1 -> onRecordingClick(view1));
            }
        }
    }

    /**
     *
     * Reloads the current fragment when the recording indicator is clicked
     *
     * @param view clicked view
     */
    private void onRecordingClick(View view) {
        // Reloads the current fragment with the recording session id as its argument; fragments of
        // other types are ignored.
        BaseFragment f = null;

        if (currentFragment instanceof HomeFragment) {
            f= (HomeFragment) currentFragment;
        } else if (currentFragment instanceof SingleMeetingFragment) {
            // Stop calling the very same screen
            if (app.state.currentMeeting.mid.equals(app.state.sessionId)) {
                return;
            }
            f = (SingleMeetingFragment) currentFragment;
        } else if (currentFragment instanceof FileExplorerFragment) {
            f = (FileExplorerFragment) currentFragment;
        } else if (currentFragment instanceof MeetingListFragment) {
            f = (MeetingListFragment) currentFragment;
        } else if (currentFragment instanceof SearchFragment) {
            f = (SearchFragment) currentFragment;
            hideKeyboard(null);
        } else if (currentFragment instanceof CommunicationListFragment) {
            f = (CommunicationListFragment) currentFragment;
        } else if (currentFragment instanceof ConversationListFragment) {
            f = (ConversationListFragment) currentFragment;
        } else if (currentFragment instanceof MinutesFragment) {
            f = (MinutesFragment) currentFragment;
        } else if (currentFragment instanceof FaqFragment) {
            f = (FaqFragment) currentFragment;
        }

        // Check if there is a selected fragment
        if (f != null) {

            // The loading indicator is posted before startLoad so it shows while the fragment
            // reloads.
            Runnable r = createLoadingTask(getString(R.string.message_info_loading));
            handler.post(r);

            // Start reload for fragment
            f.startLoad(app.state.sessionId, false);
        }

    }

    /**
     * This method checks if the user has enabled lock screen and reacts to it.
     *
     * @param showDialog true if we want to ask the user for the master code
     */
    private void handleScreenLockToggle(boolean showDialog) {
        // Check that the meeting has locking screen enabled
        if (!app.state.isDownloading) {
            showWarning(getString(R.string.label_locking_screen_not_enabled));
            return;
        }

        // Without a pending action, ask for the master code
        if (app.state.pendingAction == null) {
            if (showDialog) {
                MasterCodeDialog.createWithTarget(1, "").show(getSupportFragmentManager(), "mastercode");
            }
            return;
        }

        // Handle pending action
        if (!app.state.pendingAction.equals(app.state.principal.masterCode) || !masterCodeRequested) {
            // No check is possible without a valid master code, so the method returns without
            // changing anything.
            if (!StringUtils.isValid(app.state.principal.masterCode)) {
                return;
            }

            // Update has pending action
            app.state.hasPendingAction = app.state.pendingAction.equals(app.state.principal.masterCode);
            if (app.state.hasPendingAction) {
                // Update lock button icon if possible
                if (lockScreenItem != null) {
                    // The icon is the opposite of the one shown by inflateSingleMeetingMenu for
                    // the same isSearchActive value, which signals the state the toggle moves to.
                    int iconId = app.state.isSearchActive ? R.mipmap.ic_screen_unlocked : R.mipmap.ic_screen_locked;
                    lockScreenItem.setIcon(ImageUtils.getTintedDrawable(this, iconId, ContextCompat.getColor(this, R.color.black)));
                }

                if (showDialog) {
                    AnnotationSyncManager.getInstance().syncAllAsync();
                } else {
                    AnnotationSyncManager.getInstance().discardAsync();
                }
            } else {
                app.state.pendingAction = null;

                // Show error message
                showGenericError(getString(R.string.error_locking_screen));
            }
        } else {
            masterCodeRequested = false;
            AnnotationSyncManager.getInstance().commitAsync();
        }
    }

    /**
     * Clears all table content, closes the database, then removes the secure offline record. Only
     * if that removal succeeds are the last sync date preference, local files and sync state
     * cleared. The Firebase instance id is deleted either way. Any exception shows the error, and
     * the finally block logs out in every case, so the user always ends up out of this activity.
     */
    private void deleteLocalContent() {
        try {
            // Delete and close db data source
            app.state.dataSource.deleteAllTableContent();
            app.state.dataSource.close();

            // Delete secure content
            if (app.secureStore.removeOfflineRecord(getApplicationContext(), app.state.localData)) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor edit = prefs.edit();
                edit.remove("key_last_sync_date");

                // Issue a commit or apply to save the changes
                edit.apply();

                // Delete all files
                LocalFileManager.clear();

                // Dropped once the offline record has been removed from it.
                app.secureStore = null;
                app.state.lastSyncDate = null;
            } else {
                // Show error message
                showGenericError(getString(R.string.error_deleting_local_content));
            }

            FirebaseInstanceId.getInstance().deleteInstanceId();
        } catch (Exception ex) {
            Log.e("CDALOG", "ERROR DELETING LOCAL CONTENT:" + ex.getMessage());

            // Show error message
            showGenericError(getString(R.string.error_deleting_local_content));
        } finally {

            // Close and restart
            app.logout();
        }
    }

    /**
     * Messages have the form "COMMAND:ARGUMENT" and are split on ':'; "SETNEWSNUMBER:5" gives
     * command SETNEWSNUMBER and argument "5", and anything after a second colon is dropped. A
     * message without a colon makes sp[1] throw, the outer catch logs it, and nothing runs, for
     * either status. Status 1 runs the command here; status 2 forwards the whole message to the
     * container fragment.
     */
    @Override
    public void onStatus(int status, final String message){
        try {
            // split never returns null entries, so the null check below never fires; only the
            // array length matters.
            String sp[] = message.split(":");
            String command = sp[0];
            String argument = sp[1];
            switch (status) {
                case 1:
                    if (command == null || argument == null) {
                        // If both command and argument are not present => No action could be taken.
                        break;
                    }

                    switch (command) {
                        case "SHOWALLNEWS":
                            showFragment(NewsFragment.newDefaultInstance(), "NEWS");
                            break;
                        case "SETNEWSNUMBER":
                            // Besides updating the badge, this may open the unread news popup,
                            // which is suppressed while an external file import is in progress so
                            // that the two dialogs do not compete.
                            handler.postDelayed(createNewsCountUpdater(argument), 100);

                            // Check if importing external file. If that is the case dont show news dialog
                            if(!app.state.importFile.isOpenFromExternalFile()){
                                showUnreadNewsDialog();
                            }
                            break;

                        case "SHOWALLSIGNDOCS":
                            showFragment(FileExplorerFragment.newInstance(null, getString(R.string.label_SIGNATURE), null, null, 6, true, false), "DOC");
                            break;
                        case "MASTERCODEOK":
                            // Dismiss keyboard
                            try {
                                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                            } catch (Exception ex) {
                                Log.e("CDALOG", "Error dismiss keyboard:" + ex.getMessage());
                            }

                            // Lock or release screen depending on master code
                            handleScreenLockToggle(!app.state.isSearchActive);
                            break;

                        case "DELETELOCAL":
                            // Reached from the confirmation built in showDeleteLocalConfirmation,
                            // whose OK command string is "DELETELOCAL:EXECUTE".
                            deleteLocalContent();
                            break;

                        case "FORCELOGOUT":
                            // Runs the same logout path as the logout button, including saving the
                            // streaming position.
                            ibLogout_Click(null);
                            break;
                    }
                    break;
                case 2:
                    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
                    if (fragment != null) {
                        try {
                            // Fragments that do not implement StatusListener cause a
                            // ClassCastException here, which is caught and logged.
                            StatusListener sl = (StatusListener) fragment;
                            sl.onStatus(status, message);
                        } catch (Exception ex) {
                            Log.e("CDALOG", "Error on calling fragment for interaction" + ex.getMessage());
                        }
                    } else {
                        Log.e("CDALOG", "Error fragment is null");
                    }
                    break;
            }
        }
        catch (Exception ex)
        {
            Log.e("CDALOG", "Error in fragment interactions to LoginActivity " + ex.getMessage());
        }
    }

    /**
     * Handles the activity-level items directly and passes any other item to the current fragment.
     * The return value always comes from super, even when an item was handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == R.id.action_download_offline) {
            if (RequestManager.getInstance().isNetworkAvailable()) {
                // Storing a meeting offline requires a network; without one, a warning dialog
                // appears instead.
                StoreMeetingDialog.newInstance(app.state.currentMeeting.mid).show(getSupportFragmentManager(), "storeMeeting");
            } else {
                GenericDialog.newInstance(1, getString(R.string.title_warning), getString(R.string.message_errors_lost_connection), null, getString(R.string.label_OK), null, null, null, null, true).show(getSupportFragmentManager(), "no_connection");
            }
        } else if (id == R.id.action_search) {
            if (searchView != null) {
                // Toggles the search box; see setSearchViewVisible for the inverted argument.
                setSearchViewVisible(searchView.isSearchOpen());
            }
        } else if (id == R.id.action_lock_screen) {
            handleScreenLockToggle(!app.state.isSearchActive);
        } else if (id == R.id.action_share_meeting) {
            ShareAttachmentDialog shareAttachmentDialog = ShareAttachmentDialog.getInstance();
            shareAttachmentDialog.show(getSupportFragmentManager(), "shareMeeting");
        } else if (id == R.id.action_show_polls) {
            PollDialog pollDialog = PollDialog.newInstance();
            pollDialog.show(getSupportFragmentManager(), "pollDialog");
        } else if (id == R.id.action_edit_meeting) {
            // Edits the meeting in the in-app browser, opened with the external authenticator
            // command and URL parameters built by UrlUtils.
            String editUrl = UrlUtils.buildAuthParams();
            showFragment(WebBrowserFragment.newInstanceWithCommand("ExternalAuthenticatorMediator", editUrl), "BROWSER");
        } else if (id == R.id.action_get_meeting_report) {
            if (currentFragment instanceof SingleMeetingFragment) {
                ((SingleMeetingFragment) currentFragment).requestReport("");
            }
        } else {
            if (currentFragment != null) {
                currentFragment.onOptionsItemSelected(menuItem);
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Three gates apply. Servers older than 2.6.0 get a not-supported warning and the import is
     * cleared; isAnimated false gives a not-active warning and also clears it. Otherwise a file
     * saved in the temporary folder gets the instruction dialog or a toast and is marked
     * show-only-once, while a file that was not saved gets a toast and its external-file flag is
     * dropped. The upload menu item is refreshed last so it reflects the new state.
     */
    private void handleUploadAttachment(){
        if (!ServerVersionChecker.isVersionSupported("2.6.0")) {
            // Check version supported
            GenericDialog upload = GenericDialog.newInstance(1, getString(R.string.label_warning), getString(R.string.message_upload_not_supported), null, null, getString(R.string.label_OK), null, null, "CANCEL:CANCEL", false);
            upload.show(getSupportFragmentManager(), "uploadNoActivated");
            app.state.importFile.clearAll();

        } else if (!app.state.isAnimated) {
            // Check upload function activate

            GenericDialog upload = GenericDialog.newInstance(1, getString(R.string.label_warning), getString(R.string.message_upload_not_active), null, null, getString(R.string.label_OK), null, null, "CANCEL:CANCEL", false);
            upload.show(getSupportFragmentManager(), "uploadNoActivated");
            app.state.importFile.clearAll();

        } else {
            if (app.state.importFile.isSavedInTmpFolder()) {
                if (showUploadInstruction) {
                    ImportExternalDocumentDialog upload = ImportExternalDocumentDialog.newInstance(app.state.importFile.getFileName(), app.state.importFile.isSavedInTmpFolder());
                    upload.show(getSupportFragmentManager(), "Importazione file");

                } else {
                    Toast.makeText(app, String.format("File %s creato", app.state.importFile.getFileName()), Toast.LENGTH_LONG).show();
                }
                // Without this mark, checkPendingExternalFile would post this flow again on every
                // resume.
                app.state.importFile.setShowOnlyOnes(true);
            } else {
                Toast.makeText(app, String.format("File %s NON creato", app.state.importFile.getFileName()), Toast.LENGTH_LONG).show();
                app.state.importFile.openFromExternalFile(false);
            }
        }
        updateUploadMenuItem();
    }

    /**
     * Chooses the menu resource from the current screen name. optionsMenu is stored before the
     * helper calls because all of them look up items through it. SURVEY and VIDEO_STREAM get no
     * items at all, and any name not listed falls into the HOME branch.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Store menu reference for dynamic icon updates
        optionsMenu = menu;

        switch (app.state.currentScreen) {
            case "HOME":
            default:
                // Only the main menu binds the news, invite and signature badges, so those counts
                // update only while HOME or an unlisted screen is shown.
                getMenuInflater().inflate(R.menu.main, menu);
                updateOfflineMenuItem();
                updateUploadMenuItem();
                setupNewsMenuItem();
                updateRecordingMenuItem();
                setupPendingInviteMenuItem();
                setupSignatureMenuItem();
                break;

            case "DOC":
            case "FAVORITES":
            case "VIDEO_ARCHIVES":
                getMenuInflater().inflate(R.menu.menu_documents, menu);

                updateRecordingMenuItem();

                // Let the current fragment add its own items
                if (currentFragment != null)
                    currentFragment.onCreateOptionsMenu(menu,
                            getMenuInflater());
                break;

            case "COMMUNICATIONS":
            case "DISCUSSIONS":
            case "FAQ":
            case "MEETINGS":
            case "MINUTES":
            case "NEWS":
                getMenuInflater().inflate(R.menu.menu_standard, menu);

                updateOfflineMenuItem();
                updateUploadMenuItem();
                updateRecordingMenuItem();
                break;
            case "SINGLE":

                inflateSingleMeetingMenu(menu);
                updateTemporaryMenuItem();
                updateOfflineMenuItem();
                updateUploadMenuItem();
                updateRecordingMenuItem();

                break;

            case "SURVEY":
            case "VIDEO_STREAM":
                break;

            case "BROWSER":
            case "SEARCHADVANCED":
                getMenuInflater().inflate(R.menu.menu_standard, menu);
                updateOfflineMenuItem();
                updateUploadMenuItem();
                updateRecordingMenuItem();
                break;
        }
        return true;
    }

    /**
     * Opens the news popup without an anchor (zero position and width) when at least one modal
     * news item is unread.
     */
    private void showUnreadNewsDialog() {
        // Autoshow news if there are unreaded items
        if (NewsDataSource.countUnreadModalNews() > 0) {
            NewsDialog popup = NewsDialog.newInstance(0, 0, 0, 1, true, NewsDialog.NewsDialogType.NEWS);
            popup.show(getSupportFragmentManager(), "news_dialog");
        }
    }

    /**
     * The news button appears only on HOME, with server 2.6.0 or later and newsActive set; in that
     * case it is wired to onClick and its badge views are bound for updateNewsCount.
     */
    private void setupNewsMenuItem() {
        if (optionsMenu != null) {
            MenuItem newsMenuItem = optionsMenu.findItem(R.id.action_news);
            if (newsMenuItem != null) {
                if (ServerVersionChecker.isVersionSupported("2.6.0") &&
                        app.state.newsActive) {
                    if (app.state.currentScreen.equals("HOME")) {
                        newsMenuItem.setVisible(true);
                        View menuItemView = newsMenuItem.getActionView();
                        ImageButton ibNews = menuItemView.findViewById(R.id.ib_news);
                        if (ibNews != null) {
                            ibNews.setOnClickListener(this);
                        }
                        newsCountText = menuItemView.findViewById(R.id.tv_news_number);
                        newsCountContainer = menuItemView.findViewById(R.id.rl_news_number);
                    } else {
                        newsMenuItem.setVisible(false);
                    }
                } else {
                    newsMenuItem.setVisible(false);
                }
            }
        }

    }

    /**
     * Requires server 3.7.10 or later. It binds the invite button and badge views but does not
     * post a count update; only scheduleInviteCountUpdate does that.
     */
    private void setupPendingInviteMenuItem() {
        if ((optionsMenu != null)
                && ServerVersionChecker.isVersionSupported("3.7.10")) {
            MenuItem menuItem = optionsMenu.findItem(R.id.action_pending_invite);
            menuItem.setVisible(true);
            if (menuItem.isVisible()) {
                View menuItemView = menuItem.getActionView();

                menuItemView.findViewById(R.id.ib_invite).setOnClickListener(this);
                inviteCountText = menuItemView.findViewById(R.id.tv_invite_number);
                inviteCountContainer = menuItemView.findViewById(R.id.rl_invite_number);
            }
        }
    }

    /**
     * Shown according to isMuted. When visible, it binds the badge views and then posts the count
     * update, which needs those views to be bound first.
     */
    private void setupSignatureMenuItem() {
        if (optionsMenu != null) {
            MenuItem menuItem = optionsMenu.findItem(R.id.action_signature_document);
            menuItem.setVisible(app.state.isMuted);
            if (menuItem.isVisible()) {
                View menuItemView = menuItem.getActionView();

                menuItemView.findViewById(R.id.ib_signature).setOnClickListener(this);
                signatureCountText = menuItemView.findViewById(R.id.tv_signature_number);
                signatureCountContainer = menuItemView.findViewById(R.id.rl_signature_number);

                // Start signature update async process
                scheduleSignatureCountUpdate();
            }
        }
    }

    /**
     * This RequestPermissionsResult must be active to handle requestPermissions result.
     *
     * @param requestCode  Permissions request code
     * @param permissions  Permissions
     * @param grantResults Permissions results
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 3:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] != PackageManager.PERMISSION_DENIED)) {
                    // permission was granted
                    // Nothing to do now !
                } else {
                    PermissionMessages.buildPermissionDeniedDialog(this, requestCode).show(getSupportFragmentManager(), "denied");
                }
                break;

            case 12:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] != PackageManager.PERMISSION_DENIED)
                        && (grantResults[1] != PackageManager.PERMISSION_DENIED)
                        ) {
                    // permission was granted
                    startJitsiMeeting();
                } else {
                    PermissionMessages.buildPermissionDeniedDialog(this, requestCode).show(getSupportFragmentManager(), "denied");
                }
                break;

        }
    }

    /**
     * Check the camera and audio permissions are available
     */
    public void requestCameraPermissions() {

        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED)) {
            // permission is granted
            startJitsiMeeting();
        } else {
            // No explanation needed, Just ask the permission
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                    12);
        }
    }

    /**
     * The cancel button carries "CANCEL:CANCEL" and OK carries "DELETELOCAL:EXECUTE", both in the
     * command form that onStatus parses; onStatus has no CANCEL case.
     */
    public void showDeleteLocalConfirmation() {
        GenericDialog warning = GenericDialog.newInstance(1, getString(R.string.label_warning), getString(R.string.message_delete_all_local_content), getString(R.string.label_cancel), null, getString(R.string.label_OK), "CANCEL:CANCEL", null, "DELETELOCAL:EXECUTE", false);
        warning.show(getSupportFragmentManager(), "deleteLocal");
    }

    private void startJitsiMeeting() {
        // Uses the current meeting's mid as the conference id and its subject as the title.
        JitsiHelper.getInstance().startConference(app.getCurrentActivity(), app.state.currentMeeting.mid, app.state.currentMeeting.subject);
    }

    /**
     * Brings currentFragment and the screen name in line with the back stack, hides all five
     * strips, then shows and returns the one for the current screen. Screens without a strip, such
     * as DOC or BROWSER, return null with every strip hidden. All five strip views must be
     * non-null here, unlike in updateToolbarViews.
     */
    public View getActiveToolbarView() {
        // Sync fragment with back stack
        syncFragmentWithBackStack();

        // Hide all toolbar containers
        dashboardView.setVisibility(View.GONE);
        searchToolbar.setVisibility(View.GONE);
        meetingToolbar.setVisibility(View.GONE);
        singleMeetingToolbar.setVisibility(View.GONE);
        newsToolbar.setVisibility(View.GONE);

        // Show relevant container and return it
        switch (app.state.currentScreen) {
            case "HOME":
                dashboardView.setVisibility(View.VISIBLE);
                return dashboardView;
            case "FAQ":
            case "SEARCHADVANCED":
            case "COMMUNICATIONS":
            case "MINUTES":
            case "DISCUSSIONS":
                showSearchToolbar();
                return searchToolbar;
            case "MEETINGS":
                meetingToolbar.setVisibility(View.VISIBLE);
                return meetingToolbar;
            case "NEWS":
                newsToolbar.setVisibility(View.VISIBLE);
                return newsToolbar;
            case "SINGLE":
                singleMeetingToolbar.setVisibility(View.VISIBLE);
                return singleMeetingToolbar;
        }

        return null;
    }

    /**
     * Looks only at the top back-stack entry's name. When that name differs from currentScreen and
     * the container holds a different fragment than currentFragment, that fragment and its own
     * screen name are adopted. Example: top entry "MEETINGS" while currentScreen is "HOME"
     * switches to the meeting list fragment's screen name. With an empty back stack, nothing
     * changes.
     */
    private void syncFragmentWithBackStack() {
        String currentScreen = "";
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // Get the name from the top of the stack
            currentScreen = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName();

            // Only update if the current screen is different than the top of the stack
            if (!app.state.currentScreen.equals(currentScreen)) {
                BaseFragment target = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.container);
                if (!target.equals(currentFragment)) {
                    currentFragment = target;
                    app.state.currentScreen = target.getScreenName();
                }
            }
        }
    }

    /**
     * Saves the streaming position first, then stops every service that ServiceManager started,
     * and only then logs out.
     */
    public void ibLogout_Click(View view) {
        // Save streaming position if needed
        if (currentFragment instanceof StreamingFragment) {
            ((StreamingFragment)currentFragment).savePositionAsync();
        }

        // Close all active service managers
        ServiceManager.getInstance().stopAllServices(this);

        app.logout();
    }

    /**
     * Picks the first screen by flag priority: isExporting gives HOME, then isPrinting gives the
     * document explorer, and otherwise the web browser. It also sets currentScreen as a side
     * effect, which the toolbar title and menu depend on.
     */
    public Fragment createInitialFragment() {
        Fragment initialFragment;

        if (app.state.isExporting) {
            // Show initial home layout
            app.state.currentScreen = "HOME";
            initialFragment = HomeFragment.newInstance();
        } else if (app.state.isPrinting) {
            // Show initial document layout
            app.state.currentScreen = "DOC";
            initialFragment = FileExplorerFragment.newInstance(null, getString(R.string.label_companies), null, null, 0, true, false);
        } else {
            // Show initial website layout
            app.state.currentScreen = "BROWSER";
            initialFragment = WebBrowserFragment.newInstance();
        }

        return initialFragment;
    }

    public void updateNavigationDrawer() {
        // Refreshes the drawer counters for the current navigation mode.
        navigationDrawerFragment.updateCounter(app.state.navigationMode);
    }

    /**
     * On every resume it checks the installed versionName against app.state.sortOrder and shows a
     * warning dialog when VersionUtils.isUpdateRequired returns false; a lookup failure only
     * writes a log line. It then reapplies the drawer color, refreshes the counters and signature
     * badge, resumes any pending external file import, and rewires the recording indicator.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {
            PackageManager packageManager = this.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
            String currentVersion = packageInfo.versionName;
            if (!VersionUtils.isUpdateRequired(currentVersion, app.state.sortOrder)) {
                GenericDialog dialog = GenericDialog.newInstance(0, getString(R.string.label_version_warning), String.format(getString(R.string.formattedmsg_application_version_not_compliant), app.state.sortOrder, currentVersion), null, getString(R.string.label_OK), null, null, null, null, false);
                dialog.show(getSupportFragmentManager(), "warning");
            }
        } catch (Exception e) {
            Log.e("CDALOG", "Error checking version");
        }

        // Define custom colors
        navigationDrawerFragment.setBackgroundColor(ThemeStorage.getPrimaryColor());

        // Update navigation drawer counters
        updateNavigationDrawer();

        // Start signature update
        scheduleSignatureCountUpdate();

        checkPendingExternalFile();

        updateRecordingMenuItem();

    }

    /**
     * Adds nothing to the base class behavior.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Required by one of the implemented callback interfaces; this activity ignores the selection,
     * like onNavigationDrawerItemSelected.
     */
    @Override
    public void onItemSelected2(int id) {
    }
}
