/*
 * Plain mutable holder for the session: App creates one in onCreate, exposes it as App.state, and
 * reads and writes its public fields directly. Defaults come from field initializers, and
 * defaultNavItems calls back into App, so an instance can only be built after App.instance is set.
 * resetState clears only principal and currentScreen, while App.clearSession resets the other
 * fields it handles itself. markObjectRead keeps a per-type list of read events without
 * duplicates, and records nothing for older server versions.
 */
package com.dornetix.cda;

import com.dornetix.cda.CustomView.CdaWidgetView;
import com.dornetix.cda.DataSource.CDADataSource;
import com.dornetix.cda.Fragment.NavigationDrawerFragment;
import com.dornetix.cda.Helpers.PasswordPolicy;
import com.dornetix.cda.Helpers.ServerVersionChecker;
import com.dornetix.cda.Models.Attachment;
import com.dornetix.cda.Models.AttachmentVersion;
import com.dornetix.cda.Models.Company;
import com.dornetix.cda.Models.Disclamers;
import com.dornetix.cda.Models.DocStat;
import com.dornetix.cda.Models.ImportExternalFile;
import com.dornetix.cda.Models.Meeting;
import com.dornetix.cda.Models.Note;
import com.dornetix.cda.Models.Principal;
import com.dornetix.cda.Models.PrincipalLocalData;
import com.dornetix.cda.Models.ReadObject;
import com.dornetix.cda.Models.SearchResult;
import com.dornetix.cda.Models.ServerInfo;
import com.dornetix.cda.callbacks.SocketTask;
import com.dornetix.cda.callbacks.ShareCommandHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppState {
    public boolean isLoading;
    public boolean isRefreshing = false;
    public boolean isLocked = false;
    public boolean isFirstLaunch = false;
    public int retryCount = 0;
    public String filterText = "";
    public String sortField = "";
    /**
     * When true, App.clearSession logs out through AuthManager for non-guests instead of the
     * RequestManager userLogout call, then sets it back to false.
     */
    public boolean needsRemoteLogout = false;
    public String currentFolder;
    public PasswordPolicy passwordPolicy;
    public int pageSize = 0;
    public int selectedPosition = -1;
    /**
     * Starts as HOME, but resetState sets it to an empty string, not back to HOME.
     */
    public String currentScreen = "HOME";
    public String statusText = "";
    public List<Company> companies = new ArrayList();
    public List<Meeting> meetings = new ArrayList();
    public List<SearchResult> searchResults = new ArrayList();
    /**
     * App.clearSession closes this when it is non-null but leaves the field itself set.
     */
    public CDADataSource dataSource = null;
    public DocStat docStats;
    public boolean newsActive = false;
    public boolean isSyncing;
    public boolean showNotifications = false;
    public boolean allowCache = false;
    public boolean isDarkMode = false;
    public boolean isAnimated = false;
    public boolean showTutorial = false;
    public boolean isPinned = false;
    public boolean isRecording = false;
    public boolean isOnline = false;
    public boolean autoSync = true;
    public boolean autoRefresh = true;
    public boolean isExporting = false;
    public boolean isPrinting = false;
    public boolean isUploading = false;
    public boolean isSharing = false;
    public boolean isMuted = false;
    public boolean isCollapsed = false;
    public boolean isExpanded = false;
    public int selectedIndex = -1;
    public boolean isFirstOpen = false;
    public int currentPage;
    public String searchQuery;
    public String lastSearchTerm;
    public boolean isSearching;
    public boolean isSearchActive;
    public boolean isFavoritesOnly;
    public boolean showHidden;
    public Date lastModifiedDate;
    public Date lastOpenedDate;
    public List<String> selectedTags;
    public String sortOrder;
    public String searchFilter;
    public boolean isInitialized;
    public Company currentCompany;
    public Meeting currentMeeting;
    public Meeting selectedMeeting;
    public Note currentNote;
    /**
     * Created up front because App.clearSession calls clearAll on it with no null check.
     */
    public ImportExternalFile importFile = new ImportExternalFile();
    public int navigationMode = 0;
    public boolean isDownloading;
    public Attachment currentAttachment;
    public AttachmentVersion currentVersion;
    public List<Attachment> documentList;
    public NavigationDrawerFragment navigationDrawer;
    /**
     * Runs during construction, so App.getInstance() must already return the live App.
     */
    public Set<CdaWidgetView.WidgetType> defaultNavItems = App.getInstance().getDefaultNavigationItems();
    /**
     * App.clearSession cancels the connection and sets this to null.
     */
    public SocketTask shareSocket;
    public Date lastLoginDate;
    public boolean isDirty;
    public Date lastSeenDate;
    public Date lastSyncDate;
    public boolean syncPending;
    public int syncInterval;
    /**
     * clearSession reads its userName and accessToken before resetState sets it to null.
     */
    public Principal principal;
    public String sessionId;
    public String currentUserName;
    /**
     * Filled by App.loadDeviceIdentifiers with a hashed id, the literal NP, or null when no
     * TelephonyManager exists.
     */
    public String deviceId;
    public boolean isGuest;
    public boolean directVoteDisabled, archivesSynced;
    /**
     * While null, loadDeviceIdentifiers hashes telephony ids without checking the server version.
     */
    public String apiVersion;
    public String pendingSearchUrl;
    public ShareCommandHandler shareCommandHandler;
    public String deviceToken;
    public long idleTimeout;
    public String deviceModel;
    public Disclamers disclaimers;
    public String loginMessage;
    public boolean hasPendingAction;
    public String pendingAction;
    public String appVersion;
    public String email;
    public String lastFolderPath;
    public PrincipalLocalData localData;
    public ServerInfo serverInfo;
    /**
     * Keyed by objectType; null until the first recorded read.
     */
    public Map<Integer, List<ReadObject>> readObjectsByType;

    /**
     * Leaves every other field, including the lists and flags, as it was.
     */
    public void resetState() {
        this.principal = null;
        this.currentScreen = "";
    }

    public void markObjectRead(String objectId, int objectType, String mid, String mpid) {
        // Below server version 4.5.4 no read is recorded at all.
        if (!ServerVersionChecker.isVersionSupported("4.5.4")) {
            return;
        }
        // Null mid and mpid become empty strings, so the mpid equals check in the duplicate scan
        // never meets null, and null and empty are treated the same.
        if (mid == null) {
            mid = "";
        }
        if (mpid == null) {
            mpid = "";
        }
        ReadObject readObject = new ReadObject();
        readObject.objectId = objectId;
        readObject.objectType = objectType;
        readObject.mid = mid;
        readObject.mpid = mpid;
        readObject.dateTime = new Date();
        if (this.readObjectsByType == null) {
            this.readObjectsByType = new HashMap();
        }
        if (!this.readObjectsByType.containsKey(readObject.objectType)) {
            this.readObjectsByType.put(readObject.objectType, new ArrayList());
        }
        List<ReadObject> list = this.readObjectsByType.get(readObject.objectType);
        if (list != null) {
            // An object already recorded for the same type and mpid is not added twice
            for (ReadObject next : list) {
                // mid is not compared: marking id 7, type 2, mpid p1 twice with different mid
                // values keeps only the first entry and its first dateTime.
                if (next.objectId.equals(objectId) && next.objectType == objectType && next.mpid.equals(mpid)) {
                    return;
                }
            }
            list.add(readObject);
        }
        this.readObjectsByType.put(readObject.objectType, list);
    }
}
