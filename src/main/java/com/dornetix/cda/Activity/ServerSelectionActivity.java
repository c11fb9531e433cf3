/*
 * Lets the user pick, add, edit and delete server entries and choose the UI language, either
 * before login or while logged in. onCreate restores the current server from default shared
 * preferences, or builds a placeholder from the stored URL with a fresh GUID. loadServerList then
 * reads the list file, and onResume rebuilds the theme and the RecyclerView. Button clicks and
 * item views tagged "SELECT:n" or "DELETE:n" change the list, and saveServerList persists it to
 * "serverInfoList.txt" after cleanup. saveSelectedServer writes the chosen entry to preferences,
 * and leaving opens ProfileActivity when logged in, otherwise LoginActivity.
 */
package com.dornetix.cda.Activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dornetix.cda.App;
import com.dornetix.cda.Dialog.AddServerDialog;
import com.dornetix.cda.Helpers.FontApplier;
import com.dornetix.cda.Helpers.KeystoreHelper;
import com.dornetix.cda.Helpers.LocalFileManager;
import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda.Helpers.OfflineLoginManager;
import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda.Models.ServerInfo;
import com.dornetix.cda.Utils.FileUtils;
import com.dornetix.cda.Utils.ImageUtils;
import com.dornetix.cda.Utils.UrlUtils;
import com.dornetix.cda.adapters.ServerAddressAdapter;
import com.dornetix.cda3.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerSelectionActivity extends CdaBaseActivity
    implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {

  /**
   * In-memory server entries shown by the adapter; saveServerList cleans this list and writes it
   * to the list file.
   */
  private List<ServerInfo> serverList;
  private ImageButton editButton, addButton, saveButton;
  private ServerAddressAdapter adapter;
  /**
   * Read by getSelectedPosition, pendingPosition first; a negative value means the position is
   * unset.
   */
  private int pendingPosition = -1;
  private int fallbackPosition = -1;
  /**
   * Server stored in preferences, or a placeholder; used for theming and compared by guid when an
   * entry is deleted.
   */
  private ServerInfo currentServer;
  /**
   * Handed to each new adapter and decides which toolbar buttons updateButtonVisibility shows.
   */
  private boolean editMode = false;
  /**
   * Set in onCreate when a data source is open or an access token exists; it picks the back
   * target, the back icon and the button visibility.
   */
  private boolean loggedIn;
  /**
   * True only when key_server_info parsed in onCreate, so onBackPressed then keeps that selection
   * instead of defaulting to the first entry.
   */
  private boolean restoredFromPrefs = false;

  /**
   * Appends and persists only when no entry shares the guid or the address, e.g. new guid B with
   * address x is skipped if guid A already uses x; an empty list takes the entry directly, and a
   * null list is ignored.
   */
  private void addServerIfAbsent(ServerInfo serverInfo) {
    if (serverList == null) return;
    if (serverList.size() == 0) {
      serverList.add(serverInfo);
      saveServerList();
      return;
    }
    boolean found = false;
    for (ServerInfo si : serverList) {
      if (si.guid.equals(serverInfo.guid) || si.serverAddress.equals(serverInfo.serverAddress)) {
        found = true;
        break;
      }
    }
    if (!found) {
      serverList.add(serverInfo);
      saveServerList();
    }
  }

  private void applyTheme() {
    // server theming, if any
    try {
      // Applies the current server's theme; content file 1 becomes the background and file 2 the
      // logo, and any exception is only logged so the screen still opens.
      ThemeStorage.setTheme(getApplicationContext(), currentServer);

      if (ThemeStorage.hasContentFile(1)) {
        View rl = findViewById(R.id.activity_background);
        if (rl != null)
          rl.setBackground(
              Drawable.createFromPath(ThemeStorage.getContentPath(1)));
      }

      if (ThemeStorage.hasContentFile(2)) {
        Resources resources = getResources();
        // The logo is decoded from file and scaled to the size_160 by size_43 dimensions.
        Bitmap bmLogo =
            ImageUtils.scaleBitmap(
                BitmapFactory.decodeFile(ThemeStorage.getContentPath(2)),
                (int) resources.getDimension(R.dimen.size_160),
                (int) resources.getDimension(R.dimen.size_43));

        ImageView imageView = findViewById(R.id.image_login_logo);
        if (imageView != null && bmLogo != null) {
          imageView.setImageBitmap(bmLogo);
        }
      }
    } catch (Exception e) {
      Log.e("CDALOG", "Error applying Theme: " + e.getMessage());
    }
  }

  private void normalizeServerAddress(ServerInfo serverInfo) {
    if (!serverInfo.serverAddress.startsWith("http://")
        && !serverInfo.serverAddress.startsWith("https://")) {
      serverInfo.serverAddress =
          String.format("%s%s", "http://", serverInfo.serverAddress);
    }
    if (!serverInfo.serverAddress.endsWith("/ap")) {
      serverInfo.serverAddress =
          String.format("%s%s", serverInfo.serverAddress, "/ap");
    }
  }

  private void clearStoredCredentials(String serverGuid) {
    // With a keystore key the offline user is removed through OfflineLoginManager; otherwise the
    // user database and files for the guid are deleted directly.
    SecretKey localSecretKey = KeystoreHelper.getLocalSecretKey(getApplicationContext());
    if (localSecretKey != null) {
      OfflineLoginManager oam =
          new OfflineLoginManager(
              localSecretKey, KeystoreHelper.getCipherIv(getApplicationContext()));
      oam.deleteOfflineUser(this, serverGuid);
    } else {
      LocalFileManager.deleteUserDatabase(this, serverGuid);
      LocalFileManager.deleteUserFiles(this, serverGuid);
    }
  }

  private void clearCredentialsAt(int position) {
    // Returns when there is no current server or the position is past the end; a negative position
    // throws inside the try and is only logged.
    if (currentServer == null || serverList.size() <= position) return;
    try {
      ServerInfo serverInfoAtPosition = serverList.get(position);
      clearStoredCredentials(serverInfoAtPosition.guid);
      // When the deleted entry is the selected server, its preference values are blanked so login
      // no longer finds it.
      if (serverInfoAtPosition.guid.equals(currentServer.guid)) {
        // reset credentials from SharedPreferences
        SharedPreferences.Editor editor =
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putString("key_server_info", "");
        editor.putString("key_username", "");
        editor.putString("key_server_url", "");
        editor.apply();
      }
    } catch (Exception e) {
      Log.e("CDALOG", "Error checking if current server info has to be cleared: " + e.getMessage());
    }
  }

  /**
   * Returns pendingPosition, else fallbackPosition, else NO_POSITION (-1) for no highlighted row.
   */
  private int getSelectedPosition() {
    if (pendingPosition >= 0) return pendingPosition;
    if (fallbackPosition >= 0) return fallbackPosition;
    return RecyclerView.NO_POSITION;
  }

  private void loadServerList() {
    // retrieve current serverInfo list, if any
    try {
      // A missing or unparsable file leaves an empty list.
      serverList =
          ServerInfo.fromJSON(
              new JSONArray(FileUtils.readFileContent(getApplicationContext(), "serverInfoList.txt")));
    } catch (Exception e) {
      // no current serverInfo list - create a new one
      serverList = new ArrayList<>();
      Log.e("CDALOG", "Error getting current serverInfo list: " + e.getMessage());
    }

    // Entries returned by readAndDeleteFile are merged by guid, so duplicates are skipped; any
    // failure in this step is ignored.
    try {
      // check if some external data serverInfo list was imported
      List<ServerInfo> importedList =
          ServerInfo.fromJSON(
              new JSONArray(FileUtils.readAndDeleteFile(getApplicationContext(), "serverInfoList.txt")));
      for (ServerInfo imported : importedList) {
        boolean foundServer = false;
        for (ServerInfo current : serverList) {
          if (current.guid.equals(imported.guid)) {
            foundServer = true;
            break;
          }
        }
        if (!foundServer) serverList.add(imported);
      }
    } catch (Exception ignore) {
    }

    // check if any actual server exists - if no server, create a start one ready for editing
    if (serverList == null || serverList.size() == 0) {
      serverList = new ArrayList<>();
      serverList.add(currentServer);
      saveServerList();
      if (currentServer.serverAddress == null || currentServer.serverAddress.isEmpty()) {
        editMode = true;
      }
    }
  }

  private boolean handleIncomingIntent(Intent intent) {
    // Reacts only to a URI whose display name contains ".cdac"; this method always returns false,
    // so onCreate continues its setup afterwards.
    if (intent.getData() != null) {
      String fileName = FileUtils.getUriDisplayName(this, intent.getData());
      if (fileName != null && fileName.contains(".cdac")) {
        // a cdac file was passed - store new server credentials
        currentServer =
            ServerInfo.checkServerInfoFromFile(FileUtils.readUriText(this, intent.getData()));
        if (currentServer != null) {
          // adjust server address
          currentServer.label = currentServer.serverAddress.substring(7);
          // Checks for "/ap" or "/AP" anywhere in the address, not only as a suffix.
          if (!currentServer.serverAddress.contains("/ap")
              && !currentServer.serverAddress.contains("/ap".toUpperCase()))
            currentServer.serverAddress =
                String.format("%s%s", currentServer.serverAddress, "/ap");
          // Recorded so saveServerList compares later changes against this address when deciding
          // to delete stored data.
          currentServer.oldAddress = currentServer.serverAddress;
          currentServer.storeCredentials = true;

          // load current serverList and add the passed serverInfo
          loadServerList();
          addServerIfAbsent(currentServer);
          saveSelectedServer(currentServer);

          // CLEAR_TOP sends the user straight to login with the imported server selected.
          Intent loginIntent = new Intent(this, LoginActivity.class);
          loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          startActivity(loginIntent);
        }
      }
    }
    return false;
  }

  private void setupRecyclerView(int selectedPosition) {
    RecyclerView rvServer = findViewById(R.id.rvServerAddress);
    // A new adapter is built on every call, capturing the current editMode, loggedIn and list;
    // toggling edit mode therefore needs this to run again, which onResume does.
    adapter =
        new ServerAddressAdapter(
            this,
            serverList,
            editMode,
            loggedIn,
            (int) getResources().getDimension(R.dimen.size_280),
            selectedPosition,
            this);
    rvServer.setLayoutManager(new LinearLayoutManager(this));
    rvServer.setHasFixedSize(false);
    rvServer.setAdapter(adapter);
  }

  private void saveSelectedServer(ServerInfo selectedServer) {
    // store current selection in shared preferences
    SharedPreferences.Editor editor =
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
    // Both the full JSON and the bare URL are stored; onCreate falls back to key_server_url when
    // the JSON is missing or has no address.
    editor.putString("key_server_info", selectedServer.toJSON().toString());
    editor.putString("key_server_url", selectedServer.serverAddress);
    editor.apply();
    currentServer = selectedServer;
  }

  private void saveServerList() {
    if (serverList == null) return;

    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    // general cleanup - adjust urls, delete empty entries, delete obsolete files
    for (int idx = 0; idx < serverList.size(); idx++) {
      ServerInfo serverInfo = serverList.get(idx);
      serverInfo.serverAddress = serverInfo.serverAddress.replace("\\", "/").replace(" ", "");
      String defProtocol = getString(R.string.server_protocol_no_selection_value);
      if (sp != null) {
        defProtocol =
            sp.getString(
                "key_server_protocol_selection", getString(R.string.server_protocol_no_selection_value));
      }
      serverInfo.serverAddress = UrlUtils.normalizeUrl(serverInfo.serverAddress, defProtocol);
    }
    // Runs backwards so removing an index does not shift entries that have not been checked yet;
    // an entry is dropped only when both label and address are empty.
    for (int idx = serverList.size() - 1; idx >= 0; idx--) {
      ServerInfo serverInfo = serverList.get(idx);
      if ((serverInfo.label == null || serverInfo.label.isEmpty())
          && (serverInfo.serverAddress == null || serverInfo.serverAddress.isEmpty())) {
        serverList.remove(idx);
      }
    }
    for (int idx = 0; idx < serverList.size(); idx++) {
      ServerInfo serverInfo = serverList.get(idx);
      // A non-empty oldAddress that differs from the current address triggers deletion of that
      // server's stored login data.
      if (serverInfo.oldAddress != null
          && !serverInfo.oldAddress.isEmpty()
          && !serverInfo.oldAddress.equals(serverInfo.serverAddress)) {
        // server address has changed - remove stored data of the server
        clearStoredCredentials(serverInfo.guid);
      }
    }
    // serialize to file
    FileUtils.saveText(
        getApplicationContext(), "serverInfoList.txt", ServerInfo.toJSON(serverList).toString());
  }

  private void updateButtonVisibility() {
    // Edit mode shows save and hides edit; add appears only when logged in or the list is empty.
    // Outside edit mode, edit appears when logged in, or with at most one server while
    // key_first_login is false, e.g. two servers and logged out hides it.
    if (editMode) {
      editButton.setVisibility(View.GONE);
      saveButton.setVisibility(View.VISIBLE);
      if (loggedIn || serverList.size() <= 0) addButton.setVisibility(View.VISIBLE);
      else addButton.setVisibility(View.GONE);
    } else {
      boolean firstLogin =
          PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
              .getBoolean("key_first_login", false);
      addButton.setVisibility(View.GONE);
      saveButton.setVisibility(View.GONE);
      if (loggedIn || (serverList.size() <= 1 && !firstLogin)) editButton.setVisibility(View.VISIBLE);
      else editButton.setVisibility(View.GONE);
    }
  }

  /**
   * Matches "en", "it", "de" and "es" case-insensitively; any other code leaves the radios
   * unchanged.
   */
  private void checkLanguageRadio(String language) {
    if (language == null || language.isEmpty()) return;
    try {
      RadioButton rbIt = findViewById(R.id.rbItalian);
      RadioButton rbEn = findViewById(R.id.rbEnglish);
      RadioButton rbDe = findViewById(R.id.rbGerman);
      RadioButton rbSp = findViewById(R.id.rbSpanish);
      switch (language.toLowerCase()) {
        case "en":
          rbEn.setChecked(true);
          break;
        case "it":
          rbIt.setChecked(true);
          break;
        case "de":
          rbDe.setChecked(true);
          break;
        case "es":
          rbSp.setChecked(true);
      }
    } catch (Exception e) {
      Log.e("CDALOG", "Error setting language:" + e.getMessage());
    }
  }

  /**
   * The new entry is last, so saveEditedServer normalizes exactly it.
   */
  public void addServer(ServerInfo newServer) {
    serverList.add(newServer);
    saveEditedServer();
  }

  /**
   * Inspects only the last entry: an empty address removes it and rebuilds the list, otherwise its
   * address is normalized. It then flips editMode and calls onResume directly to redraw; the list
   * file is written later on select, delete or back.
   */
  public void saveEditedServer() {
    if (serverList.size() != 0) {
      int entry = serverList.size() - 1;
      if (serverList.get(entry).serverAddress.isEmpty()) {
        serverList.remove(entry);
        setupRecyclerView(entry);
      } else normalizeServerAddress(serverList.get(entry));
    }
    editMode = !editMode;
    updateButtonVisibility(); // switch buttons
    onResume(); // refresh view
  }

  /**
   * Expects "OPTION:DATA"; a result without a colon throws on arr[1], and the exception is caught
   * and logged. Status 1 with LANGUAGE restarts this screen.
   */
  @Override
  public void onStatus(int status, String result) {
    // messages from fragments
    try {
      String arr[] = result.split(":");
      String option = arr[0];
      String data = arr[1];
      if (status == 1)
        if (option != null && data != null) {
          switch (option) {
            case "LANGUAGE":
              Intent intent = new Intent(this, ServerSelectionActivity.class);
              startActivity(intent);
              break;
          }
        }
    } catch (Exception e) {
      Log.e("CDALOG", "Error in fragment interactions to LoginActivity " + e.getMessage());
    }
  }

  @Override
  public void onBackPressed() {
    // The list is persisted before choosing the selection, so cleanup has already removed blank
    // entries when indices are read.
    saveServerList();
    if (editMode) {
      // on exit - check, if edit mode was active - if yes -> select the last edited or the first server
      try {
        if (serverList != null && serverList.size() > 0) {
          // In edit mode the entry last edited in the adapter becomes the selection; if there is
          // none, the first entry is used unless a selection was restored from preferences.
          int lastEdit = adapter.getLastEditedIndex();
          if (lastEdit >= 0 && lastEdit < serverList.size()) saveSelectedServer(serverList.get(lastEdit));
          else if (!restoredFromPrefs) saveSelectedServer(serverList.get(0));
        }
      } catch (Exception e) {
        Log.e("CDALOG", "Error selecting last edited server");
      }
    }

    Intent intent =
        new Intent(this, loggedIn ? ProfileActivity.class : LoginActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);
  }

  @Override
  public void onCheckedChanged(RadioGroup radioGroup, int i) {
    // This flag makes SettingsActivity.onBackPressed restart MainActivity after the language
    // change.
    app.state.isRefreshing = true;
    // Unknown radio ids fall back to "en".
    String sLang = "en";
    switch (i) {
      case R.id.rbItalian:
        sLang = "it";
        break;
      case R.id.rbEnglish:
        sLang = "en";
        break;
      case R.id.rbGerman:
        sLang = "de";
        break;
      case R.id.rbSpanish:
        sLang = "es";
    }
    SharedPreferences.Editor editor =
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
    editor.putString("key_language_selection", sLang);
    LocaleManager.setLanguage(sLang);
    editor.apply();
    // refresh view for lang change
    Resources res = getResources();
    DisplayMetrics dm = res.getDisplayMetrics();
    Configuration conf = res.getConfiguration();
    // Updating the resource configuration before restarting makes the new activity load strings in
    // the chosen language.
    conf.locale = new Locale(sLang.toLowerCase());
    res.updateConfiguration(conf, dm);

    Intent intent = new Intent(this, ServerSelectionActivity.class);
    startActivity(intent);
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.ibSettingsBack:
        onBackPressed();
        break;
      case R.id.ibEditServer:
        editMode = !editMode;
        updateButtonVisibility();
        onResume();
        break;
      case R.id.ibServerPlus:
        ServerInfo newServer = new ServerInfo();
        // The guid is uppercase, matching the format onCreate generates.
        newServer.guid = UUID.randomUUID().toString().toUpperCase(); // directly add a guid
        AddServerDialog
            .newInstance(newServer)
            .show(getSupportFragmentManager(), AddServerDialog.class.getSimpleName());
        break;
      case R.id.ibSaveModifyServer:
        saveEditedServer();
        break;
      default:
        // Item tags have the form "OPTION:index"; a tag without a colon throws on arrS[1] and is
        // logged by the outer catch.
        String arrS[] = view.getTag().toString().split(":");
        try {
          int selectedPosition;
          String option = arrS[0];
          String data = arrS[1];
          switch (option) {
            case "SELECT":
              try {
                selectedPosition = Integer.valueOf(data);
                ServerInfo selectedServer = serverList.get(selectedPosition);
                // The list is saved and the server selected before leaving, so onBackPressed
                // stores the new choice.
                saveServerList();
                saveSelectedServer(selectedServer);
                onBackPressed();
              } catch (Exception e) {
                showGenericError(getString(R.string.error_loding_server_selection));
                Log.e("CDALOG", "Error selecting new server: " + e.getMessage());
              }
              break;
            case "DELETE":
              try {
                selectedPosition = Integer.valueOf(data);
                // Credentials are cleared before removal because clearCredentialsAt looks the
                // entry up by position.
                clearCredentialsAt(selectedPosition);
                serverList.remove(selectedPosition);
                saveServerList();
                // Keeps the highlighted row on the same entry: with last edited at 3, deleting 1
                // gives 2, deleting 3 gives NO_POSITION and deleting 4 keeps 3.
                int selether =
                    (selectedPosition == adapter.getLastEditedIndex())
                        ? RecyclerView.NO_POSITION
                        : (adapter.getLastEditedIndex() > selectedPosition)
                        ? adapter.getLastEditedIndex() - 1
                        : adapter.getLastEditedIndex();
                setupRecyclerView(selether);
              } catch (Exception e) {
                showGenericError(getString(R.string.error_deleting_selected_server));
                Log.e("CDALOG", "Error selecting new server: " + e.getMessage());
              }
              break;
          }
        } catch (Exception e) {
          Log.e("CDALOG", "error onClick: " + e.getMessage());
        }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    app = (App) getApplication();
    app.state.isDirty = false;
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

    LocaleManager.setLanguage(sp.getString("key_language_selection", ""));
    super.onCreate(savedInstanceState);

    // Logged in means an open data source or an access token on the principal.
    boolean hasService = app.state.dataSource != null && app.state.dataSource.isOpen();
    loggedIn =
        (hasService || (app.state.principal != null && app.state.principal.accessToken != null));

    // handleIncomingIntent returns false, so this never returns early, even after starting
    // LoginActivity for a .cdac file.
    if (handleIncomingIntent(getIntent())) return;

    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.activity_server_selection);
    FontApplier.applyFont(this, findViewById(R.id.layoutContainer), "fonts/Lato-Regular.ttf");

    // try to get current server - done here for theming
    try {
      // An empty or invalid key_server_info throws here and leaves currentServer null.
      currentServer =
          ServerInfo.fromJSON(
              new JSONObject(sp.getString("key_server_info", "")));
      restoredFromPrefs = true;
    } catch (Exception e) {
      // no server configured yet
      currentServer = null;
      Log.e("CDALOG", "Error getting current serverInfo: " + e.getMessage());
    }
    // Without a usable address a placeholder takes the stored URL and a fresh uppercase GUID, so
    // loadServerList always has a server to seed an empty list with.
    if (currentServer == null || currentServer.serverAddress == null || currentServer.serverAddress.isEmpty()) {
      String serverUrlPref = sp.getString("key_server_url", "");
      currentServer = new ServerInfo();
      currentServer.label = "";
      currentServer.serverAddress = serverUrlPref;
      currentServer.guid = UUID.randomUUID().toString().toUpperCase();
    }
    loadServerList();

    editButton = findViewById(R.id.ibEditServer);
    editButton.setOnClickListener(this);

    addButton = findViewById(R.id.ibServerPlus);
    addButton.setOnClickListener(this);

    saveButton = findViewById(R.id.ibSaveModifyServer);
    saveButton.setOnClickListener(this);

    // Runs after the list is loaded and all three buttons are bound, since it reads serverList and
    // sets each button's visibility.
    updateButtonVisibility();

    // version number
    try {
      TextView tv = findViewById(R.id.tvAppVersion);
      tv.setText(getString(R.string.app_version, app.getAppVersionName()));

    } catch (Exception e) {
      Log.e("CDALOG", "Error writing version number");
    }

    // back navigation button
    ImageButton back = findViewById(R.id.ibSettingsBack);
    back.setOnClickListener(this);
    // The back icon matches the target: the user icon for ProfileActivity, the login icon for
    // LoginActivity.
    back.setBackground(
        loggedIn
            ? ImageUtils.getTintedDrawable(this, R.mipmap.ic_user, ContextCompat.getColor(this, R.color.greyB))
            : ImageUtils.getTintedDrawable(this, R.mipmap.ic_login_login, ContextCompat.getColor(this, R.color.greyB)));
    editButton.setBackground(
        ImageUtils.getTintedDrawable(this, R.mipmap.ic_edit, ContextCompat.getColor(this, R.color.grey4)));

    // prepare language data if any is available
    checkLanguageRadio(LocaleManager.language);
    // listen for language changes
    RadioGroup radioGroup = findViewById(R.id.radioGroupLanguage);
    // The listener is attached after checkLanguageRadio, so preselecting the saved language does
    // not trigger a restart.
    radioGroup.setOnCheckedChangeListener(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Theme and list are rebuilt on every resume, including the direct calls made after edit-mode
    // toggles.
    applyTheme();
    setupRecyclerView(getSelectedPosition());
  }
}
