/*
 * Hosts a document explorer that swaps a grid or list child fragment in FileExplorerContainer to
 * show a company root, a folder, favourites, personal versions or video archives, chosen by
 * sourceType, sourceId, companyId and fatherId. Navigation runs through openFolder, which calls
 * applyFolder, then updateHeader, then createExplorerFragment, and most other actions also end by
 * rebuilding the child from these same fields. Server requests report back through onProgress,
 * which stores the results and rebuilds or refreshes the child. Search text is debounced on
 * handler5, and uploads open an UploadAttachmentDialog whose completion triggers refreshExplorer.
 * The fields are set in onCreate from saved state or arguments, views are bound in onCreateView,
 * and the first child is committed or fetched in onViewCreated.
 */
package com.dornetix.cda.Fragment;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.miguelcatalan.materialsearchview.MaterialSearchView;
import com.dornetix.cda.AppState;
import com.dornetix.cda.Activity.CdaBaseActivity;
import com.dornetix.cda.Activity.MainActivity;
import com.dornetix.cda.Activity.PrepareDocumentActivity;
import com.dornetix.cda.DataSource.AttachmentFolderDataSource;
import com.dornetix.cda.DataSource.CompanyDataSource;
import com.dornetix.cda.Dialog.GenericDialog;
import com.dornetix.cda.Dialog.UploadAttachmentDialog;
import com.dornetix.cda.Helpers.LocalFileManager;
import com.dornetix.cda.Helpers.ServerVersionChecker;
import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda.Models.AttachmentFolder;
import com.dornetix.cda.Models.Company;
import com.dornetix.cda.Utils.CapabilityChecks;
import com.dornetix.cda.Utils.ImageUtils;
import com.dornetix.cda.Utils.ServiceManager;
import com.dornetix.cda.Utils.StringUtils;
import com.dornetix.cda.Utils.SyncResponseParser;
import com.dornetix.cda.Utils.RequestManager;
import com.dornetix.cda.Utils.ViewUtils;
import com.dornetix.cda.callback.StatusListener;
import com.dornetix.cda.callbacks.SyncCallback;
import com.dornetix.cda3.R;

/**
 * Receives its own view clicks, sync results through SyncCallback and upload completion through
 * UploadListener, and routes all three back into the same rebuild-or-refresh paths.
 */
public class FileExplorerFragment extends BaseFragment implements View.OnClickListener,SyncCallback,UploadAttachmentDialog.UploadListener{


    /**
     * Bound only in the small layout; in the large layout it stays null, so updateFolderUpButton
     * does nothing there.
     */
    private ImageButton folderUpButton = null;
    // 0 companies root, 2 favourites, 3 personal versions, 7 video archives
    private int sourceType;
    /**
     * Id of the folder being shown, or null at the companies root and video archives; applyFolder
     * copies it into app.state.currentFolder.
     */
    private String sourceId;
    private String companyId;
    private String fatherName;
    private String sourceName;
    /**
     * For sourceType 5 it replaces sourceId as the id handed to the child explorer; it is also
     * passed to meeting uploads and compared with sourceId to hide the up button.
     */
    private String fatherId;
    private LinearLayout personalVersionsLabel;
    private LinearLayout favouritesLabel;
    private ImageView personalVersionsIcon;
    private ImageView favouritesIcon;
    private TextView personalVersionsText;
    private TextView favouritesText;
    private MenuItem uploadMenuItem;

    /**
     * Selects fragment_file_explorer when true, otherwise fragment_file_explorer_small; the title,
     * back text, tab labels and refresh layout exist only in the large branch.
     */
    private boolean large;
    /**
     * In the small layout onCreate overwrites this from the company's meeting attachment
     * capability, whatever the arguments or saved state held.
     */
    private boolean canUpload;
    /**
     * Static, so the grid or list choice is shared by every instance and carries over to the next
     * one; onCreate forces it to false for types 4, 5 and 6.
     */
    private static boolean gridLayout;
    /**
     * Set by the change-layout menu item so that the next openFolder call is skipped once;
     * openFolder clears it on every call.
     */
    private boolean layoutChanged = false;
    /**
     * Set by onError and passed to confirmAction on each later onProgress call.
     */
    private boolean hasError = false;

    /**
     * Cached in onCreate; methods that use it before onCreate would hit a null reference.
     */
    private FragmentManager childFragmentManager;
    private TextView backText;
    private TextView titleText;

    private SwipeRefreshLayout refreshLayout;
    private EmptyStateFragment emptyStateFragment;
    /**
     * Whatever createExplorerFragment built last, or the explorer the fragment manager restored on
     * re-creation (see onCreate).
     */
    private AttachmentBaseFragment currentExplorer;

    public UploadAttachmentDialog uploadDialog;

    /**
     * Taken from MainActivity in onCreateOptionsMenu; onDestroyView detaches the listener and
     * closes it.
     */
    private MaterialSearchView searchView;

    @Override
    public void onProgress(String result, String rpc) {
        handler.post(getRefreshRunnable());
        Log.d("CDALOG", String.format("%s: %s", rpc, result));
        if (confirmAction(result, rpc,hasError)) {
            switch (rpc) {
                case "GetCompaniesFeeds":
                    // Passes the feed result to showDialog under the tag StoreCompaniesFeeds; when
                    // a StoreCompaniesFeeds result later arrives here, the explorer is refreshed
                    // and the swipe spinner stopped.
                    showDialog("StoreCompaniesFeeds", result, this);
                    break;
                case "StoreCompaniesFeeds":
                    refreshExplorer();
                    stopRefreshing();
                    break;
                case "StoreConversations":
                    ((MainActivity) getActivity()).refreshConversationDrawer();
                    break;
                case "GetFavouriteAttachments":
                    // The favourites are stored before the child is replaced, so the new explorer
                    // reads the fresh data; if parsing throws, the error is logged and the current
                    // child stays.
                    try {
                        SyncResponseParser.saveFavouriteAttachments(result);
                        FragmentTransaction ft = childFragmentManager.beginTransaction();
                        ft.replace(R.id.FileExplorerContainer, createExplorerFragment());
                        ft.commit();
                    }catch (Exception e){
                        Log.e(getClass().getSimpleName(), String.format("Error parsing favourite attachments: %s", e.getMessage()));
                    }
                    break;
                case "GetPersonalVersionAttachments":
                    try {
                        // The company id is null when no company is selected, and the same rule
                        // applies to the personal-versions request in onClick.
                        SyncResponseParser.saveAttachmentsWithPersonalVersions(result, app.state.currentCompany != null ? app.state.currentCompany.CPID : null);
                        FragmentTransaction ft = childFragmentManager.beginTransaction();
                        ft.replace(R.id.FileExplorerContainer, createExplorerFragment());
                        ft.commit();
                    }catch (Exception e){
                        Log.e(getClass().getSimpleName(), String.format("Error parsing personal version attachments: %s", e.getMessage()));
                    }
                    break;

                default:
                    // Any other confirmed rpc releases the rotation lock that onTaskStart applied.
                    unlockOrientation();
                    break;
            }
        }
        // The loading dialog is dismissed for every rpc, even when confirmAction rejects the
        // result.
        RequestManager.getInstance().dismissLoadingDialog();
    }

    @Override
    public void onError(Exception e) {
        hasError = true;
        handler.post(getRefreshRunnable());

    }

    @Override
    public void onFinish() {

    }

    /**
     * Runs on handler5 after the search debounce; createExplorerFragment picks up the stored
     * searchQuery.
     */
    private Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            commitExplorerFragment();
        }
    };

    /**
     * Dedicated to search, so removeCallbacksAndMessages(null) on it cancels only pending searches
     * and leaves the posts on handler untouched.
     */
    Handler handler5 = new Handler();

    /**
     * Submit and every text change both go through the same one-second debounce; submit also hides
     * the keyboard. Returning true marks the event as handled.
     */
    private MaterialSearchView.OnQueryTextListener  searchListener = new MaterialSearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            scheduleSearch(query);
            ((CdaBaseActivity) getActivity()).hideKeyboard(searchView);
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            scheduleSearch(newText);
            return true;
        }
    };
    private String searchQuery;
    /**
     * Folder name that getFolderTitle treats as a root marker and replaces with the company name;
     * it is also the final fallback title.
     */
    private String rootFolderLabel = "company root folder";

    /**
     * Uses getChildFragmentManager directly and catches any exception, because the debounced
     * runnable can fire after the fragment has lost its state.
     */
    private void commitExplorerFragment() {
        try {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.replace(R.id.FileExplorerContainer, createExplorerFragment());
            ft.commit();
        }catch (Exception e){
            Log.e("CDALOG","Error on searchRunnable, probably not properly removed from callbacks "+e.getMessage());
        }
    }

    /**
     * Adds the empty view on top of the container instead of replacing it; enabling twice adds a
     * second view and keeps only the newest reference, so disabling removes just that one.
     */
    public void setEmptyState( boolean enable ){
        if( enable ) {
            emptyStateFragment = EmptyStateFragment.newInstance(getString(R.string.label_empty_attachments), R.mipmap.ic_empty_doc);
            FragmentTransaction ft = childFragmentManager.beginTransaction();
            ft.add(R.id.FileExplorerContainer, emptyStateFragment);
            ft.commit();
        }
        else if( emptyStateFragment != null ) {
            FragmentTransaction ft = childFragmentManager.beginTransaction();
            ft.remove(emptyStateFragment);
            ft.commit();
            emptyStateFragment = null;
        }
    }

    public void setRefreshEnabled( boolean enable )
    {
        if( refreshLayout != null ) {
            // Pull-to-refresh is never enabled while favourites (type 2) are shown; in the small
            // layout refreshLayout is null and the call does nothing.
            refreshLayout.setEnabled(enable && sourceType != 2);
        }
    }

    public AttachmentBaseFragment getCurrentExplorer(){
        return currentExplorer;
    }

    private void openPrepareDocument(){
        Intent intent = new Intent(getActivity(), PrepareDocumentActivity.class);
        startActivity(intent);
    }

    /**
     * Runs on a worker thread started from onStatus; reads the file content and the newer version
     * into the shared current attachment before anything is shown.
     */
    private void loadAttachmentContent(){
        app.state.currentAttachment.dataContent = LocalFileManager.readAttachmentContent(app.state.currentAttachment.atid, app.state.currentAttachment.extension);
        app.state.currentAttachment.loadNewerVersionContent();
        // Opening is posted at 50 ms and the refresh at 100 ms, so the activity starts before the
        // loading dialog is cleared.
        handler.postDelayed(getRefreshRunnable(), 100);
        handler.postDelayed(() -> openPrepareDocument(), 50);
    }

    public boolean isNotLarge(){
        return !large;
    }

    // facciamo il refresh delle aziende solo se siamo nella radice dei Documenti ed è versione 4.6.0.
    // Con una cartella corrente si aggiornano gli archivi, altrimenti si ferma il refresh.
    private void refreshContent(){
        // Guests and offline devices get a toast and the spinner is stopped at once.
        if (app.state.isGuest || !isNetworkAvailable()) {
            Toast.makeText(getActivity(), R.string.message_refresh_available_online, Toast.LENGTH_LONG).show();
            refreshLayout.setRefreshing(false);
        } else {
           refreshLayout.setRefreshing(true);
           String folder = app.state.currentFolder;
           // Inside a folder only the archives service is started, and the spinner is left running
           // for whoever handles the service result; stopRefreshing and stopRefreshingSwipe can
           // clear it. The companies root asks for feeds only from server 4.6.0, and every other
           // case stops the spinner.
           if (folder != null && !folder.isEmpty()) {
               if (ServerVersionChecker.isVersionSupported("3.0.0")) {
                   ServiceManager.getInstance().startService(getActivity(), ServiceManager.ServiceType.GET_ARCHIVES);
               }
           } else if (sourceType == 0 && ServerVersionChecker.isVersionSupported("4.6.0")) {
               RequestManager.getInstance().getCompaniesFeeds(this);
           } else {
               refreshLayout.setRefreshing(false);
           }
        }
    }

    private boolean canShowUploadButton() {
        // All five conditions must hold: the file was opened from outside the app, state is
        // animated, uploads are allowed, and the view is not the companies root (0), favourites
        // (2) or personal versions (3).
        return app.state.importFile.isOpenFromExternalFile() && app.state.isAnimated && canUpload && sourceType != 0 && sourceType != 2
                && sourceType != 3;
    }

    private void updateUploadMenuItem() {
        if (uploadMenuItem != null) {
            uploadMenuItem.setVisible(canShowUploadButton());
        }
    }

    /**
     * Called on a worker thread from updateHeader, so the database lookup stays off the main
     * thread; only the text update is sent back through runOnUiThread. If the parent is missing,
     * the back text keeps its current value.
     */
    private void loadParentName(final AttachmentFolder attFold){
        AttachmentFolder parent = AttachmentFolderDataSource.getAttachmentFolderById(attFold.parentId);
        if( parent != null ){
            sourceName = getFolderTitle(parent);
            getActivity().runOnUiThread(() -> updateBackText());
        }
    }

    private void updateBackText(){
        backText.setText(String.format("< %s", sourceName));
    }

    private int getLayoutIconRes() {
        return gridLayout ? R.drawable.ic_document_grid_layout : R.drawable.ic_document_list_layout;
    }

    private String getFolderTitle(AttachmentFolder attFold) {
        // When the name passes StringUtils.areValid and differs from rootFolderLabel, the name
        // branch decides the title, giving label_companies if isValid rejects it. Otherwise the
        // company is looked up by cpid: a folder named rootFolderLabel with cpid C1 whose company
        // is found gets that company's companyName, and without a company the title is
        // rootFolderLabel.
        if (StringUtils.areValid(attFold.name) && !attFold.name.equals(rootFolderLabel)) {
            if (!StringUtils.isValid(attFold.name)) {
                return getString(R.string.label_companies);
            } else {
                return attFold.name.equals(rootFolderLabel) ? attFold.descr : attFold.name;
            }
        } else {
            if (StringUtils.isValid(attFold.cpid)) {
                Company company = CompanyDataSource.getCompanyById(attFold.cpid);
                if (company != null) {
                    return company.companyName;
                }
            }
            return rootFolderLabel;
        }
    }

    /**
     * Only builds and records the explorer; callers must commit it in their own transaction. A
     * non-empty current company CPID always replaces companyId before the choice is made.
     */
    private Fragment createExplorerFragment() {
        updateUploadMenuItem();
        if (app.state.currentCompany != null && app.state.currentCompany.CPID != null && !app.state.currentCompany.CPID.isEmpty()) {
            companyId = app.state.currentCompany.CPID;
        }
        // This is false only when a companyId is known, sourceType is 0 and sourceId is empty,
        // which gives a company-level explorer keyed by the company id. For example, companyId C1,
        // type 0 and sourceId null give id C1, while type 1 and sourceId F2 give id F2.
        boolean isApartment = companyId == null || sourceType != 0 || (sourceId != null && !sourceId.isEmpty());
        if (!isApartment) {
            if (gridLayout) {
                currentExplorer = AttachmentGridFragment.newInstance(companyId, sourceName, sourceType, false, companyId, searchQuery != null ? searchQuery : "");
            } else {
                currentExplorer = FileListFragment.newInstance(companyId, sourceName, sourceType, false, companyId, searchQuery != null ? searchQuery : "", large);
            }
        } else {
            String folderId = sourceId;
            int folderType = sourceType;
            // For type 5 the father id is shown instead: sourceId F2 with fatherId M9 gives a
            // child with id M9. If fatherId is null, sourceId is kept.
            if (folderType == 5 && fatherId != null) {
                folderId = fatherId;
            }
            // Both branches turn a null query into an empty string; only the list variant receives
            // the large flag.
            if (gridLayout) {
                currentExplorer = AttachmentGridFragment.newInstance(folderId, sourceName, folderType, false, companyId, searchQuery != null ? searchQuery : "");
            } else {
                currentExplorer = FileListFragment.newInstance(folderId, sourceName, folderType, false, companyId, searchQuery != null ? searchQuery : "", large);
            }
        }
        return currentExplorer;
    }

    // controllare che la connessione ad internet ci sia.
    private boolean isNetworkAvailable() {
        // Any exception returns false, including the null activity of a detached fragment.
        try {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) getActivity().getSystemService(getActivity().CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same as the full overload, with no company id.
     */
    public static FileExplorerFragment newInstance(String sid, String sname, String fid, String fname, int type, boolean... isLarge) {
        return newInstance(null, sid, sname, fid, fname, type, isLarge);
    }

    /**
     * At least one boolean must be passed, or isLarge[0] throws. The first sets LARGE. CANUPLOAD
     * comes from the second only when exactly two are given, so (true) gives LARGE true and
     * CANUPLOAD true, (true,false) gives CANUPLOAD false, and three or more values leave CANUPLOAD
     * true.
     */
    public static FileExplorerFragment newInstance(String scpid, String sid, String sname, String fid, String fname, int type, boolean... isLarge) {
        FileExplorerFragment f = new FileExplorerFragment();
        Bundle args = new Bundle();
        args.putString("companyId", scpid);
        args.putString("sourceId", sid);
        args.putString("sourceName", sname);
        args.putString("fatherId", fid);
        args.putString("fatherName", fname);
        args.putInt("sourceType", type);
        args.putBoolean("LARGE", isLarge[0]);
        if (isLarge.length == 2) {
            args.putBoolean("CANUPLOAD", isLarge[1]);
        } else {
            args.putBoolean("CANUPLOAD", true);
        }
        f.setArguments(args);
        return f;
    }

    private void navigateUp() {
        // Types 0 and 2 to 7 leave through the base goBack; other types, such as 1, which
        // applyFolder assigns to plain folders, step to the parent folder from the database
        // instead.
        if (sourceType == 0 ||
                sourceType == 2 ||
                sourceType == 3 ||
                sourceType == 7 ||
                sourceType == 6 ||
                sourceType == 5 ||
                sourceType == 4) {
            super.goBack();
        } else {
            try {
                AttachmentFolder parent = AttachmentFolderDataSource.getParentAttachmentFolderById(sourceId);
                // A null parent reaches openFolder(null), which resets to the companies root or
                // video archives.
                openFolder(parent);
            } catch (Exception e) {
                Log.e(FileExplorerFragment.class.getSimpleName(), e.getMessage());
            }
        }
    }

    /**
     * The query is stored at once, but the rebuild waits one second, and each new call cancels the
     * previous one. Typing "abc" quickly therefore triggers a single rebuild, one second after the
     * last keystroke.
     */
    private void scheduleSearch(String filter) {
        handler5.removeCallbacksAndMessages(null);
        this.searchQuery = filter;
        handler5.postDelayed(searchRunnable, 1000);
    }

    @Override
    public boolean goBack() {
        // The right drawer is locked before navigating, as in the BACK and NOTHING click actions.
        if (getActivity() instanceof MainActivity){
            ((MainActivity) getActivity()).lockRightDrawer();
        }
        navigateUp();
        return false;
    }

    public void popToDocumentsRoot() {
        // Flag 0 leaves the entry named DOC on the stack and pops only the entries above it.
        childFragmentManager.popBackStack("DOC", 0);
    }

    private void updateFolderUpButton() {
        if (folderUpButton != null) {
            // The up button is hidden for types 4 and 5, and when the folder is its own father
            // (at the companies root both are null).
            if (sourceType == 5 || sourceType == 4 || java.util.Objects.equals(sourceId, fatherId)) {
                // A click listener is attached only when the button is shown.
                folderUpButton.setVisibility(View.INVISIBLE);
            } else {
                folderUpButton.setOnClickListener(this);
                folderUpButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Updates the existing child where possible instead of rebuilding it: the list goes back to
     * the archive root, the grid refreshes, and only an empty-state view is replaced; with no
     * child nothing happens.
     */
    private void refreshExplorer() {
        updateUploadMenuItem();
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.FileExplorerContainer);
        if (fragment instanceof FileListFragment) {
            ((FileListFragment) fragment).showArchiveRoot();
        } else if (fragment instanceof AttachmentGridFragment) {
            ((AttachmentGridFragment) fragment).refresh2();
        } else if (fragment instanceof EmptyStateFragment) {
            // replace the empty view with a new explorer
            FragmentTransaction ft = childFragmentManager.beginTransaction();
            ft.replace(R.id.FileExplorerContainer, createExplorerFragment());
            ft.commit();
        }
    }

    public void stopRefreshingSwipe() {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Same as stopRefreshingSwipe; both do nothing in the small layout.
     */
    public void stopRefreshing() {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    public boolean isRefreshing(){
        // refreshLayout exists only in the large layout, so this must not be called from the small
        // one.
        return refreshLayout.isRefreshing();
    }

    private void updateHeader(AttachmentFolder folder) {
        // A null folder means the companies root: the title becomes the companies label and the
        // back text becomes the close label.
        if (folder == null) {
            if (titleText != null) {
                titleText.setText(getString(R.string.label_companies));
            }
            if (backText != null) {
                backText.setText(getString(R.string.label_close));
            }
        } else {
            if (titleText != null) {
                // sourceName is overwritten with the computed title, but only when titleText
                // exists, so in the small layout it keeps the raw folder name set by applyFolder.
                sourceName = getFolderTitle(folder);
                titleText.setText(sourceName);
            }
            if (backText != null) {
                if (StringUtils.isValid(folder.parentId)) {
                    // parent lookup runs off the main thread
                    new Thread(() -> loadParentName(folder)).start();
                } else {
                    // Top-level folders point back to the companies root without a database
                    // lookup.
                    backText.setText(String.format("< %s", getString(R.string.label_companies)));
                }
            }
        }
    }

    @Override
    public void onTaskStart(){
        // Paired with unlockOrientation in the default branch of onProgress.
        applyRotationLock();
    }

    private void applyFolder(AttachmentFolder folder) {
        // Copies the folder into the explorer state; a folderType of 0 is mapped to 1 so a real
        // folder is never taken for the companies root. Uploads need a non-favourites folder that
        // is not type 3 and that has upload capability.
        if (folder != null) {
            companyId = folder.cpid;
            sourceId = folder.fid;
            sourceName = folder.name;
            sourceType = folder.folderType != 0 ? folder.folderType : 1;
            canUpload = !folder.isFavouritesRoot && folder.folderType != 3 && folder.checkCapabilityCanUploadAttachement(!large);
        } else {
            // Requires app.state.currentScreen to be non-null; onResume sets it to DOC when it is
            // missing. On the video archives screen the reset goes to type 7, otherwise to the
            // companies root, type 0.
            boolean inVideoArchives = app.state.currentScreen.equals("VIDEO_ARCHIVES");
            sourceId = null;
            companyId = null;
            sourceName = getString(inVideoArchives ? R.string.label_video_streming : R.string.label_companies);
            sourceType = inVideoArchives ? 7 : 0;
            canUpload = false;
        }
        // refreshContent reads this to decide between refreshing archives and refreshing company
        // feeds.
        app.state.currentFolder = sourceId;
    }

    public void openFolder(AttachmentFolder folder) {
        // Skipped exactly once after a layout toggle, because layoutChanged is cleared whether or
        // not the body runs.
        if (!layoutChanged) {
            // The order matters: applyFolder sets the fields, updateHeader may replace sourceName
            // with the display title, and createExplorerFragment then builds from the final
            // values.
            applyFolder(folder);
            updateHeader(folder);
            updateUploadMenuItem();
            if (!large) {
                updateFolderUpButton();
            }
            FragmentTransaction ft = childFragmentManager.beginTransaction();
            ft.replace(R.id.FileExplorerContainer, createExplorerFragment());
            ft.commit();
        }
        layoutChanged = false;
    }

    @Override
    public void onClick(View v) {
        // Tapping the title navigates up, like the back action.
        if (v.equals(titleText)) {
            navigateUp();
        } else if (v.equals(favouritesLabel)) {
            // Re-tapping the tab that is already active does nothing. The favourites tab turns
            // accent-coloured with white icon and text, while the personal-versions tab goes grey
            // with an accent icon.
            if (sourceType != 2) {
                ((MainActivity) getActivity()).setToolbarTitle(getString(R.string.label_favorites));
                favouritesLabel.setBackgroundColor(ThemeStorage.getAccentColor());
                favouritesIcon.setImageDrawable(ImageUtils.getTintedDrawable(getActivity(), R.mipmap.ic_star, ContextCompat.getColor(requireContext(), R.color.white)));
                favouritesText.setTextColor(ContextCompat.getColor(requireContext(), R.color.white));

                personalVersionsLabel.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.CDA_BG_grey));
                personalVersionsIcon.setImageDrawable(ImageUtils.getTintedDrawable(getActivity(), R.mipmap.ic_pen, ThemeStorage.getAccentColor()));
                personalVersionsText.setTextColor(ThemeStorage.getAccentColor());

                sourceType = 2;
                // Online non-guests on server 3.0.0 or later fetch favourites, and onProgress
                // rebuilds the child afterwards. Otherwise the child is rebuilt at once from local
                // data.
                if (!app.state.isGuest && RequestManager.getInstance().isNetworkAvailable()) {
                    if (ServerVersionChecker.isVersionSupported("3.0.0")) {
                        handler.post(getProgressRunnable(getString(R.string.message_info_loading)));
                        RequestManager.getInstance().getFavouriteAttachments(this);
                    } else {
                        FragmentTransaction ft = childFragmentManager.beginTransaction();
                        ft.replace(R.id.FileExplorerContainer, createExplorerFragment());
                        ft.commit();
                    }
                } else {
                    FragmentTransaction ft = childFragmentManager.beginTransaction();
                    ft.replace(R.id.FileExplorerContainer, createExplorerFragment());
                    ft.commit();
                }
            }
        } else if (v.equals(personalVersionsLabel)) {
            if (sourceType != 3) {
                ((MainActivity) getActivity()).setToolbarTitle(getString(R.string.label_document_personal_versions));
                favouritesLabel.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.CDA_BG_grey));
                favouritesIcon.setImageDrawable(ImageUtils.getTintedDrawable(getActivity(), R.mipmap.ic_star, ThemeStorage.getAccentColor()));
                favouritesText.setTextColor(ThemeStorage.getAccentColor());

                // Mirror of the favourites branch with the colours swapped; the server fetch here
                // needs version 3.6.11.
                personalVersionsLabel.setBackgroundColor(ThemeStorage.getAccentColor());
                personalVersionsIcon.setImageDrawable(ImageUtils.getTintedDrawable(getActivity(), R.mipmap.ic_pen, ContextCompat.getColor(requireContext(), R.color.white)));
                personalVersionsText.setTextColor(ContextCompat.getColor(requireContext(), R.color.white));

                sourceType = 3;
                if (!app.state.isGuest && RequestManager.getInstance().isNetworkAvailable()) {
                    if (ServerVersionChecker.isVersionSupported("3.6.11")) {
                        handler.post(getProgressRunnable(getString(R.string.message_info_loading)));
                        RequestManager.getInstance().getPersonalVersionAttachments(this, app.state.currentCompany != null ? app.state.currentCompany.CPID : null);
                    } else {
                        FragmentTransaction ft = childFragmentManager.beginTransaction();
                        ft.replace(R.id.FileExplorerContainer, createExplorerFragment());
                        ft.commit();
                    }
                } else {
                    FragmentTransaction ft = childFragmentManager.beginTransaction();
                    ft.replace(R.id.FileExplorerContainer, createExplorerFragment());
                    ft.commit();
                }
            }
        } else {
            try {
                // Other clickable views carry a tag of the form RESULT:ACTION. A tag without a
                // colon, or a null tag, throws, and the catch below shows a generic message.
                String[] action = v.getTag().toString().split(":");
                String resultType = action[0];
                String actionType = action[1];

                if (resultType == null || actionType == null) {
                    return;
                }
                switch (resultType) {
                    case "BACK":
                        if( getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).lockRightDrawer();
                        }
                        navigateUp();
                        break;
                    case "HOME":
                        // HOME works only in the large layout and resets to the companies root or
                        // video archives.
                        if (large) {
                            ((MainActivity) getActivity()).lockRightDrawer();
                            openFolder(null);
                        }
                        break;
                    case "CLOSE":
                        getActivity().finish();
                        break;
                    case "UPLOADEXTERNALDOCUMENT":
                        startUpload();
                        break;
                    case "NOTHING":
                        if( getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).lockRightDrawer();
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                showMessage(null);
                Log.d("CDALOG", "ERROR:" + e.getMessage());
            }
        }
    }

    private void startUpload(){
        // An upload needs the imported file to be saved in the temporary folder; otherwise a
        // warning dialog is shown.
        if( app.state.importFile.isSavedInTmpFolder() ) {
            if( app.state.currentMeeting != null ){
                // A meeting with status 90 blocks uploads with a locked-meeting warning.
                if( app.state.currentMeeting.status != 90 ){
                    // Types 4 and 5 pass the current source and father ids. Type 1 takes the
                    // meeting ids from the stored folder and does nothing if that folder is
                    // missing, and other types do nothing at all.
                    if( sourceType == 4 ) {
                        uploadDialog = UploadAttachmentDialog.newMeetingUpload(this, UploadAttachmentDialog.UploadTarget.MeetingUpload, companyId, sourceId, fatherId, null, sourceType);
                        uploadDialog.show(getChildFragmentManager(), "Upload");
                    } else if (sourceType == 5) {
                        uploadDialog = UploadAttachmentDialog.newMeetingUpload(this, UploadAttachmentDialog.UploadTarget.MeetingUpload, companyId, sourceId, fatherId, null, sourceType);
                        uploadDialog.show(getChildFragmentManager(), "Upload");
                    } else if (sourceType == 1) {
                        AttachmentFolder folder = AttachmentFolderDataSource.getAttachmentFolderById(sourceId);
                        if (folder != null) {
                            uploadDialog = UploadAttachmentDialog.newMeetingUpload(this, UploadAttachmentDialog.UploadTarget.MeetingUpload, companyId, folder.MID, folder.MPID, folder.fid, sourceType);
                            uploadDialog.show(getChildFragmentManager(), "Upload");
                        }
                    }
                }
                else {
                    GenericDialog.newInstance(
                            1,
                            getString(R.string.label_warning),
                            getString(R.string.message_meeting_locked),
                            null,
                            null,
                            getString(R.string.label_OK),
                            null,
                            null,
                            "CANCEL:CANCEL",
                            false).show(getChildFragmentManager(), "meetingLocked");
                }
            }
            else {
                // With no current meeting, the file goes to a document folder; this dialog is not
                // stored in uploadDialog.
                UploadAttachmentDialog.newFolderUpload(this, UploadAttachmentDialog.UploadTarget.DocRootUpload, companyId, sourceId, sourceType).show(getChildFragmentManager(), "Upload");
            }
        }
        else {
            GenericDialog.newInstance(
                    1,
                    getString(R.string.label_warning),
                    getString(R.string.message_no_file_upload),
                    null,
                    null,
                    getString(R.string.label_OK),
                    null,
                    null,
                    "CANCEL:CANCEL",
                    false).show(getChildFragmentManager(), "uploadNoFileToUpload");
        }
    }

    @Override
    public void onUploadFinished() {
        // The refresh is delayed by 500 ms after the dialog reports completion.
        handler.postDelayed(() -> refreshExplorer(), 500);
    }

    /**
     * Saved state takes priority over arguments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached before anything else, because the later steps and most other methods use this
        // field.
        childFragmentManager = getChildFragmentManager();

        if (savedInstanceState != null) {
            sourceId = savedInstanceState.getString("sourceId");
            sourceType = savedInstanceState.getInt("sourceType");
            sourceName = savedInstanceState.getString("sourceName");
            companyId = savedInstanceState.getString("companyId");
            large = savedInstanceState.getBoolean("LARGE");
            fatherName = savedInstanceState.getString("fatherName");
            canUpload = savedInstanceState.getBoolean("CANUPLOAD");
            fatherId = savedInstanceState.getString("fatherId");
        } else if (getArguments() != null) {
            companyId = getArguments().getString("companyId");
            sourceId = getArguments().getString("sourceId");
            sourceName = getArguments().getString("sourceName");
            fatherId = getArguments().getString("fatherId");
            fatherName = getArguments().getString("fatherName");
            sourceType = getArguments().getInt("sourceType");
            large = getArguments().getBoolean("LARGE");
            canUpload = getArguments().getBoolean("CANUPLOAD");
        }

        // For these three types the static grid flag is cleared, so later instances also open as a
        // list.
        if (sourceType == 4
                || sourceType == 5
                || sourceType == 6) {
            gridLayout = false;
        }

        // When the fragment is re-created, the explorer restored by the fragment manager becomes
        // currentExplorer again.
        if( !firstCreate ) {
            if (childFragmentManager.findFragmentById(R.id.FileExplorerContainer) instanceof AttachmentBaseFragment) {
                currentExplorer = (AttachmentBaseFragment) childFragmentManager.findFragmentById(R.id.FileExplorerContainer);
            }
        }

        if (!large) {
            canUpload = CapabilityChecks.hasMeetingAttachmentCapability(companyId);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only looks up items in a menu inflated elsewhere; each item may be absent, hence the
        // null checks.
        MenuItem changeLayout = menu.findItem(R.id.action_change_layout);
        if (changeLayout != null) {
            changeLayout.setIcon(getLayoutIconRes());
        }
        uploadMenuItem = menu.findItem(R.id.action_upload);
        updateUploadMenuItem();

        // Assumes the host is MainActivity; any other activity causes a ClassCastException here.
        MainActivity act = ((MainActivity) getActivity());
        searchView = act.getSearchView();
        if (searchView != null) {
            searchView.setOnQueryTextListener(searchListener);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView = null;
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).getActiveToolbarView();
        }
        // Which views exist depends on this choice, so each lookup below is either null-checked or
        // made only in the matching branch.
        if (large) {
            parentView = inflater.inflate(R.layout.fragment_file_explorer, container, false);
        } else {
            parentView = inflater.inflate(R.layout.fragment_file_explorer_small, container, false);
        }

        TextView previousButton = (TextView) parentView.findViewById(R.id.tvFileExplorerPrevious);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }

        View container2 = (View) parentView.findViewById(R.id.fileExplorerContainerNavigationBar);
        if( container2 != null ){
            container2.setBackgroundColor(ThemeStorage.getAccentColor());
        }
        ImageView buttonHome = (ImageView) parentView.findViewById(R.id.ibFileExplorerHome);
        if (buttonHome != null) {
            buttonHome.setOnClickListener(this);
            buttonHome.setVisibility(sourceType == 6 ? View.GONE : View.VISIBLE);
        }

        if (!large) {
            //for buttons in fragment small we have to set visibility here
            ImageView uploadButtonHome = parentView.findViewById(R.id.ibFileUploadHome);
            if (uploadButtonHome != null) {
                if (canShowUploadButton()) {
                    uploadButtonHome.setVisibility(View.VISIBLE);
                    uploadButtonHome.setOnClickListener(this);
                    ViewUtils.setTint(uploadButtonHome, ContextCompat.getColor(getActivity(), R.color.white));
                } else {
                    uploadButtonHome.setVisibility(View.GONE);
                }
            }
            folderUpButton = parentView.findViewById(R.id.ibFileExplorerFolderUp);
            updateFolderUpButton();
        } else {
            LinearLayout headerPreferiti = parentView.findViewById(R.id.llPreferitiHeader);
            RelativeLayout headerArchivio = parentView.findViewById(R.id.rlArchivioHeader);

            // Favourites swap the archive header for the favourites and personal-versions tabs,
            // and favourites start as the selected tab.
            if( sourceType == 2 ){
                headerPreferiti.setVisibility(View.VISIBLE);
                headerArchivio.setVisibility(View.GONE);

                favouritesLabel = parentView.findViewById(R.id.llLabelPreferiti);
                favouritesIcon = parentView.findViewById(R.id.ivLabelPreferiti);
                favouritesText = parentView.findViewById(R.id.tvLabelPreferiti);

                favouritesLabel.setBackgroundColor(ThemeStorage.getAccentColor());
                favouritesLabel.setOnClickListener(this);
                favouritesIcon.setImageDrawable(ImageUtils.getTintedDrawable(getActivity(), R.mipmap.ic_star, ContextCompat.getColor(requireContext(), R.color.white)));
                favouritesText.setTextColor(ContextCompat.getColor(requireContext(), R.color.white));

                personalVersionsLabel = parentView.findViewById(R.id.llLabelDocumentiVersioniPersonali);
                personalVersionsIcon = parentView.findViewById(R.id.ivLabelDocumentiVersioniPersonali);
                personalVersionsText = parentView.findViewById(R.id.tvLabelDocumentiVersioniPersonali);

                personalVersionsLabel.setBackgroundColor( ContextCompat.getColor(requireContext(), R.color.CDA_BG_grey));
                personalVersionsLabel.setOnClickListener(this);
                personalVersionsIcon.setImageDrawable(ImageUtils.getTintedDrawable(getActivity(), R.mipmap.ic_pen, ThemeStorage.getAccentColor()));
                personalVersionsText.setTextColor(ThemeStorage.getAccentColor());
            }
            else {
                headerPreferiti.setVisibility(View.GONE);
                headerArchivio.setVisibility(View.VISIBLE);
            }

            backText = parentView.findViewById(R.id.tvFileExplorerNavigationBack);
            if (backText != null) {
                if (StringUtils.isValid(fatherName)) {
                    // Any "< " already in the saved text is removed before the prefix is added, so
                    // "< Docs" stays "< Docs" instead of becoming "< < Docs". When state is
                    // restored and fatherName is not valid, the view keeps its own restored text.
                    backText.setText(String.format("< %s", fatherName.replace("< ", "")));
                } else if (savedInstanceState == null) {
                    backText.setText(getString(R.string.label_close));
                }
                backText.setOnClickListener(this);
            }
            titleText = parentView.findViewById(R.id.tvFileExplorerTitle);
            if (titleText != null) {
                if (StringUtils.isValid(sourceName)) {
                    titleText.setText(sourceName);
                } else if( savedInstanceState == null ){
                    titleText.setText(getString(R.string.label_companies));
                }
            }

            refreshLayout = parentView.findViewById(R.id.fileExplorerRefreshLayout);
            // Must be present in the large layout, because it is used without a null check.
            refreshLayout.setOnRefreshListener(() -> refreshContent());

            // The companies root asks for feeds straight away when the app is online, the user is
            // not a guest and the server supports version 4.6.0.
            if( sourceType == 0 ) {
                if (!app.state.isGuest && isNetworkAvailable() && ServerVersionChecker.isVersionSupported("4.6.0")) {
                    RequestManager.getInstance().getCompaniesFeeds(this);
                }
            }
        }
        // Its clicks go to the tag branch of onClick.
        View ffeContainer = parentView.findViewById(R.id.llFFE);
        if( ffeContainer != null ){
            ffeContainer.setOnClickListener(this);
        }
        return parentView;
    }

    @Override
    public void onDestroy() {
        final AppState state = app.state;
        // Clears the shared folder so refreshContent and other screens no longer see this
        // explorer's folder.
        state.currentFolder = null;
        if (large && state.readObjectsByType != null) {
            // Read marks are sent and cleared only when online on server 4.6.0 or later; otherwise
            // they stay in app state for a later send.
            if (!state.isGuest && RequestManager.getInstance().isNetworkAvailable() && ServerVersionChecker.isVersionSupported("4.6.0")) {
                RequestManager.getInstance().archiveMarkAsRead(null, state.readObjectsByType);
                state.readObjectsByType = null;
            }
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Detaching the listener stops queued text changes from reaching a fragment whose view is
        // gone.
        if (searchView != null) {
            searchView.setOnQueryTextListener(null);
            searchView.clearFocus();
            searchView.closeSearch();
        }
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_change_layout:
                // Flips the shared static flag and rebuilds the child from the same fields;
                // layoutChanged makes the next openFolder call do nothing.
                layoutChanged = true;
                gridLayout = !gridLayout;
                item.setIcon(getLayoutIconRes());
                FragmentTransaction ft = childFragmentManager.beginTransaction();
                ft.replace(R.id.FileExplorerContainer, createExplorerFragment());
                ft.commit();
                return true;
            case R.id.action_upload:
                startUpload();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onPause() {
        // Cancels any pending search so searchRunnable cannot commit a transaction after the
        // fragment is paused.
        if( handler5 != null ){
            handler5.removeCallbacksAndMessages(null);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Falls back to DOC so applyFolder's equals call on currentScreen has a value.
        if( app.state.currentScreen == null || app.state.currentScreen.isEmpty() ){
            app.state.currentScreen = "DOC";
        }
        // An active query is cleared on resume, which schedules a debounced rebuild with no
        // filter.
        if (searchView != null && StringUtils.isValid(searchQuery)) {
            searchQuery = "";
            scheduleSearch(searchQuery);
        }
        updateUploadMenuItem();
        // The child is always rebuilt on resume, in addition to the commit in onViewCreated.
        FragmentTransaction ft = childFragmentManager.beginTransaction();
        ft.replace(R.id.FileExplorerContainer, createExplorerFragment());
        ft.commit();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("sourceType", sourceType);
        outState.putString("sourceId", sourceId);
        outState.putString("companyId", companyId);
        outState.putString("fatherId", fatherId);
        outState.putBoolean("CANUPLOAD", canUpload);

        // The names are saved from the visible texts, so fatherName keeps its "< " prefix, which
        // onCreateView strips again. In the small layout neither text exists, so both names come
        // back as null after restore.
        if (titleText != null) {
            outState.putString("sourceName", titleText.getText().toString());
        }
        if (backText != null) {
            outState.putString("fatherName", backText.getText().toString());
        }
        outState.putBoolean("LARGE", large);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The large favourites view loads from the server first, and onProgress commits the child;
        // every other case commits it at once.
        if (large && sourceType == 2 && ServerVersionChecker.isVersionSupported("3.0.0") && !app.state.isGuest && RequestManager.getInstance().isNetworkAvailable()) {
            handler.post(getProgressRunnable(getString(R.string.message_info_loading)));
            RequestManager.getInstance().getFavouriteAttachments(this);
        } else {
            FragmentTransaction ft = childFragmentManager.beginTransaction();
            ft.replace(R.id.FileExplorerContainer, createExplorerFragment());
            ft.commit();
        }
    }

    @Override
    public String getScreenName() {
        // Matches the VIDEO_ARCHIVES check in applyFolder, so a reset stays on type 7.
        if (sourceType == 7) {
            return "VIDEO_ARCHIVES";
        } else {
            return super.getScreenName();
        }
    }

    @Override
    public void onStatus(int status, String action) {
        try {
            // Actions have the form LISTENER:CODE; one without a colon throws and ends in the
            // catch below, which shows a generic message.
            String actionListener = action.split(":")[0];
            String code = action.split(":")[1];

            if (actionListener == null || code == null) {
                return;
            }
            switch (actionListener) {
                case "CONFIRMDELETEFILE":
                case "CONFIRMDELETELOCAL":
                    // Delete confirmations are forwarded to the current child, which must
                    // implement StatusListener; otherwise the cast fails and the error is only
                    // logged.
                    Fragment fragment = getChildFragmentManager().findFragmentById(R.id.FileExplorerContainer);
                    if (fragment != null) {
                        try {
                            ((StatusListener) fragment).onStatus(status, action);
                        } catch (Exception e) {
                            Log.e("CDALOG", "Error on calling fragment for interaction" + e.getMessage());
                        }
                    } else {
                        Log.e("CDALOG", "Error fragment is null");
                    }
                    break;
                case "CONFIRMOPENATTACHMENT":
                    // load the content in background while a loading dialog is shown
                    new Thread(() -> loadAttachmentContent()).start();
                    // The worker thread is started before the loading dialog is posted;
                    // loadAttachmentContent later posts the refresh runnable that clears it.
                    handler.post(getProgressRunnable(getString(R.string.message_info_loading)));
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Log.d("CDALOG", "ERROR:" + e.getMessage());
            showMessage(null);
        }
    }
}
