/*
 * Lets the user browse device folders and save the bytes of the current attachment or version,
 * taken from the shared app state, into a file there. loadFiles reads a folder into folderFiles,
 * and goUpOneLevel, openFolder and onCreateView each rebuild the adapter and the path label from
 * that list. Taps reach onClick as "ACTION:VALUE" view tags and are sent on to navigation, name
 * selection, cancel or saveFile. saveFile may stop to show a prompt targeted back at this
 * fragment, and onActivityResult then sets overwriteConfirmed or skipModificationCheck and runs
 * saveFile again, so one save can pass through it more than once.
 */
package com.dornetix.cda.Dialog;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dornetix.cda.App;
import com.dornetix.cda.Helpers.LocalFileManager;
import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda3.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FilesystemBrowserDialog extends PriorityDialogFragment implements View.OnClickListener {
    /**
     * Chooses between writing version data and attachment data, and adds a version suffix to the
     * suggested file name.
     */
    private boolean isVersion;

    private File currentFolder;
    private List<File> folderFiles;

    private EditText fileNameInput;
    private TextView currentDirectoryView;
    private RecyclerView fileList;

    private App app;
    private com.dornetix.cda.adapters.FileSystemBrowserAdapter fileAdapter;

    /**
     * Set for the whole of one onClick, so a second tap that arrives while the first is being
     * handled is dropped.
     */
    private boolean clickBusy = false;
    /**
     * Set only after the user confirms the overwrite prompt, and cleared on each new SAVEFILE tap
     * so every fresh save checks the target file again.
     */
    private boolean overwriteConfirmed = false;
    /**
     * Set when the user accepts saving without the last modifications, and nothing in this class
     * clears it again for the life of the dialog.
     */
    private boolean skipModificationCheck = false;
    /**
     * When true, an empty in-memory version buffer leads to the save-without-last-modifications
     * prompt before anything is read from storage.
     */
    private boolean ramOnly;

    private void goUpOneLevel() {
        // Takes the parent of the current folder, or "/sdcard/" when no folder is loaded yet.
        // Example: "/sdcard/Download" has the parent "/sdcard", which becomes "/sdcard/".
        String actualPath = (this.currentFolder == null ? "/sdcard/" : this.currentFolder.getParent());
        if (!actualPath.endsWith("/")) {
            actualPath = actualPath + "/";
        }

        this.loadFiles(actualPath);
        // A new adapter is built over the freshly loaded list instead of updating the old one, and
        // the layout manager is replaced along with it.
        this.fileAdapter = new com.dornetix.cda.adapters.FileSystemBrowserAdapter(getActivity(), this.folderFiles, this);
        if (this.fileList != null) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            this.fileList.setLayoutManager(layoutManager);
            this.fileList.setHasFixedSize(false);
            this.fileList.setAdapter(this.fileAdapter);
        }
        if (this.currentDirectoryView != null) {
            this.currentDirectoryView.setText(actualPath);
        }
    }

    private void openFolder(String value) {
        // Example: from "/sdcard/Download" with the value "Docs", the path becomes
        // "/sdcard/Download/Docs/". The label keeps the trailing slash, while the File that
        // loadFiles stores in currentFolder drops it.
        String actualPath = (this.currentFolder == null ? "/sdcard/" : this.currentFolder.getAbsolutePath());
        if (!actualPath.endsWith("/")) {
            actualPath = actualPath + "/";
        }
        actualPath = actualPath +  value + "/";

        this.loadFiles(actualPath);
        this.fileAdapter = new com.dornetix.cda.adapters.FileSystemBrowserAdapter(getActivity(), this.folderFiles, this);
        if (this.fileList != null) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            this.fileList.setLayoutManager(layoutManager);
            this.fileList.setHasFixedSize(false);
            this.fileList.setAdapter(this.fileAdapter);
        }
        if (this.currentDirectoryView != null) {
            this.currentDirectoryView.setText(actualPath);
        }
    }

    /**
     * Holds the dialog made by the latest newInstance call, and show passes this object, not
     * necessarily the receiver, to showDefault.
     */
    private static FilesystemBrowserDialog instance;
    public FilesystemBrowserDialog() { }

    /**
     * Packs the options into an arguments Bundle so they survive recreation, and onCreate reads
     * ISVERSION and RAMONLY back from it.
     */
    public static FilesystemBrowserDialog newInstance(int targetFragmentId, String fileId, boolean isVersion, boolean ramOnly) {
        instance = new FilesystemBrowserDialog();
        Bundle args = new Bundle();
        args.putInt("TARGET", targetFragmentId);
        args.putString("FILEID", fileId);
        args.putBoolean("ISVERSION", isVersion);
        args.putBoolean("RAMONLY", ramOnly);
        instance.setArguments(args);
        return instance;
    }

    private void loadFiles(String path) {
        // currentFolder is replaced before listing, so the rest of the dialog treats this path as
        // current even when it cannot be listed.
        this.currentFolder = new File(path);

        this.folderFiles = new ArrayList<File>();
        // listFiles returns null when the path is not a readable directory or an I/O error occurs,
        // and the list then stays empty.
        File[] allFiles = currentFolder.listFiles();

        if (allFiles != null) {
            // Skip unreadable entries and hidden folders
            for (File file : allFiles) {
                // Only directories whose name starts with a dot are dropped, so hidden plain files
                // are still listed.
                if (file.canRead() && !(file.getName().startsWith(".") && file.isDirectory())) {
                    this.folderFiles.add(file);
                }
            }
        }
        Collections.sort(this.folderFiles, new com.dornetix.cda.comparator.FileComparator());
    }

    /**
     * Checks the folder and the name, builds the target path and then picks which byte buffer to
     * write. Each early return shows a dialog and ends this pass, and the prompts with request
     * codes 2 and 3 resume the save through onActivityResult.
     */
    private void saveFile() {
        try {
            boolean saveSuccess = false;

            if (this.currentFolder == null) {
                Log.e("CDALOG", "Error folder is null");
                // Uses request code 1, so a result of 1 from this message closes the browser.
                GenericDialog fragment = GenericDialog.newInstance(0, getString(R.string.title_generic_error), getString(R.string.msg_unexpected_error), null, getString(R.string.label_OK), null, null, "PROCEED:PROCEED", null, false);
                fragment.setTargetFragment(this, 1);
                fragment.show(getFragmentManager(), "message");

                return;
            }


            if (this.fileNameInput == null) {
                Log.e("CDALOG", "Error editText with name doesn't exists!");
                GenericDialog fragment = GenericDialog.newInstance(0, getString(R.string.title_generic_error), getString(R.string.msg_unexpected_error), null, getString(R.string.label_OK), null, null, "PROCEED:PROCEED", null, false);
                fragment.setTargetFragment(this, 1);
                fragment.show(getFragmentManager(), "message");

                return;
            }

            String newFileName = this.fileNameInput.getText().toString().trim();
            if (newFileName.isEmpty()) {
                // No target fragment is set, so this message only informs the user and the browser
                // stays open for a new name.
                GenericDialog fragment = GenericDialog.newInstance(0, getString(R.string.title_generic_error), getString(R.string.msg_file_need_a_name), null, getString(R.string.label_OK), null, null, null, null, false);
                fragment.show(getFragmentManager(), "message");

                return;
            } else {
                String newFilePath = this.currentFolder.getAbsolutePath();
                if (!newFilePath.endsWith("/")) {
                    newFilePath = newFilePath + "/";
                }
                newFilePath = newFilePath + newFileName;
                // Example: the name "report" with extension "pdf" in "/sdcard/Download" gives
                // "/sdcard/Download/report.pdf", and "report.pdf" is kept as it is. The comparison
                // is case-sensitive, so "report.PDF" becomes "report.PDF.pdf".
                if (!newFilePath.endsWith("." + this.app.state.currentAttachment.extension)) {
                    newFilePath = newFilePath + "." + this.app.state.currentAttachment.extension;
                }

                // Asked once per save attempt; after the user confirms, overwriteConfirmed lets
                // the re-run skip this check.
                if (!this.overwriteConfirmed && new File(newFilePath).exists()) {
                    GenericDialog fragment = GenericDialog.newInstance(0, getString(R.string.title_info), getString(R.string.msg_overwrite_existing_file), getString(R.string.label_overwrite), null, getString(R.string.label_cancel), "PROCEED:PROCEED", null, "STOP:STOP", false);
                    fragment.setTargetFragment(this, 2);
                    fragment.show(getFragmentManager(), "message");

                    return;
                } else {
                    if (this.isVersion) {
                        // An empty version buffer must first be confirmed by the user in RAM-only
                        // mode; otherwise it is refilled from local storage by its avid before
                        // writing.
                        if ((this.app.state.currentVersion.dataContent == null || this.app.state.currentVersion.dataContent.length == 0)) {
                            if (ramOnly && !this.skipModificationCheck) {
                                GenericDialog fragment = GenericDialog.newInstance(0, getString(R.string.title_info), getString(R.string.msg_save_without_last_modifications), getString(R.string.label_save), null, getString(R.string.label_cancel), "PROCEED:PROCEED", null, "STOP:STOP", false);
                                fragment.setTargetFragment(this, 3);
                                fragment.show(getFragmentManager(), "message");

                                return;
                            } else {
                                this.app.state.currentVersion.dataContent = LocalFileManager.readVersion(this.app.state.currentVersion.avid);
                            }
                        }

                        if (this.writeFile(newFilePath, this.app.state.currentVersion.dataContent)) {
                            saveSuccess = true;
                        }
                    } else {
                        // In RAM-only mode an empty version buffer means the latest edits are not
                        // available. After the user accepts, the attachment content is written
                        // instead, loaded from storage if needed.
                        if (this.ramOnly) {
                            if ((this.app.state.currentVersion.dataContent == null || this.app.state.currentVersion.dataContent.length == 0)) {
                                if (!this.skipModificationCheck) {
                                    GenericDialog fragment = GenericDialog.newInstance(0, getString(R.string.title_info), getString(R.string.msg_save_without_last_modifications), getString(R.string.label_save), null, getString(R.string.label_cancel), "PROCEED:PROCEED", null, "STOP:STOP", false);
                                    fragment.setTargetFragment(this, 3);
                                    fragment.show(getFragmentManager(), "message");

                                    return;
                                } else {
                                    if (this.app.state.currentAttachment.dataContent == null || this.app.state.currentAttachment.dataContent.length == 0) {
                                        this.app.state.currentAttachment.dataContent = LocalFileManager.readAttachmentContent(this.app.state.currentAttachment.atid, this.app.state.currentAttachment.extension);
                                    }
                                    if (this.writeFile(newFilePath, this.app.state.currentAttachment.dataContent)) {
                                        saveSuccess = true;
                                    }
                                }
                            } else {
                                // When the version buffer has data, that buffer is written even on
                                // this attachment path.
                                if (this.writeFile(newFilePath, this.app.state.currentVersion.dataContent)) {
                                    saveSuccess = true;
                                }
                            }
                        } else {
                            // Attachment content is loaded from local storage only when empty and
                            // is cached on the shared attachment state.
                            if (this.app.state.currentAttachment.dataContent == null || this.app.state.currentAttachment.dataContent.length == 0) {
                                this.app.state.currentAttachment.dataContent = LocalFileManager.readAttachmentContent(this.app.state.currentAttachment.atid, this.app.state.currentAttachment.extension);
                            }
                            if (this.writeFile(newFilePath, this.app.state.currentAttachment.dataContent)) {
                                saveSuccess = true;
                            }
                        }
                    }
                }

                if (saveSuccess) {
                    // Only a successful write remembers this folder, which onCreateView opens next
                    // time, and persists it through saveOfflineUser.
                    app.state.localData.lastOpenPath = this.currentFolder.getAbsolutePath();
                    app.secureStore.saveOfflineUser(getActivity().getApplicationContext(), app.state.localData);

                    GenericDialog fragment = GenericDialog.newInstance(0, getString(R.string.title_info), getString(R.string.msg_file_saved), null, getString(R.string.label_OK), null, null, "PROCEED:PROCEED", null, false);
                    fragment.setTargetFragment(this, 1);
                    fragment.show(getFragmentManager(), "message");
                } else {
                    // The outcome tags are swapped compared with the success message: the cancel
                    // button carries PROCEED:PROCEED and the retry button carries STOP:STOP.
                    GenericDialog fragment = GenericDialog.newInstance(0, getString(R.string.title_info), getString(R.string.msg_saving_error), getString(R.string.label_retry), null, getString(R.string.label_cancel), "STOP:STOP", null, "PROCEED:PROCEED", false);
                    fragment.setTargetFragment(this, 1);
                    fragment.show(getFragmentManager(), "message");
                }
            }
        } catch (Exception e) {
            // Any exception from the steps above, including the storage reads, ends here with the
            // same retry dialog as a failed write.
            Log.e("CDALOG", "Error saving file: " + e.getMessage());
            GenericDialog fragment = GenericDialog.newInstance(0, getString(R.string.title_info), getString(R.string.msg_saving_error), getString(R.string.label_retry), null, getString(R.string.label_cancel), "STOP:STOP", null, "PROCEED:PROCEED", false);
            fragment.setTargetFragment(this, 1);
            fragment.show(getFragmentManager(), "message");
        }
    }

    /**
     * Returns false without writing when the path or content is null or empty, and turns
     * exceptions from writeRawFile into false, so callers only ever see a boolean.
     */
    private boolean writeFile(String fileName, byte[] fileContent) {
        boolean stored = false;
        if (fileName != null && !fileName.isEmpty() && fileContent != null && fileContent.length != 0) {
            try {
                stored = LocalFileManager.writeRawFile(fileName, fileContent);
            } catch (Exception e) {
                Log.e("CDALOG", "Error storing file content: " + e.getMessage());
            }
        }

        return stored;
    }

    /**
     * Copies a tapped file's name into the name field; a null or empty value leaves the current
     * text in place.
     */
    private void selectFileName(String value) {
        if (this.fileNameInput != null) {
            if (value != null && !value.isEmpty()) {
                this.fileNameInput.setText(value);
            }
        }
    }

    //region Prioritized Dialog overrides
    @Override
    public void showDialog(FragmentManager fragmentManager, String tag) {
        // Calls the superclass show directly, bypassing this class's show override, which routes
        // through showDefault.
        super.show(fragmentManager, tag);
    }
    //endregion

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes match the targets set in saveFile: 1 for final messages, 2 for the
        // overwrite prompt and 3 for the save-without-modifications prompt. A result code of 1 is
        // the only one acted on.
        switch (requestCode) {
            case 1: {
                if (resultCode == 1) {
                    dismissAllowingStateLoss();
                }
            } break;
            case 2: {
                if (resultCode == 1) {
                    this.overwriteConfirmed = true;
                    this.saveFile();
                }
            } break;
            case 3: {
                if (resultCode == 1) {
                    this.skipModificationCheck = true;
                    this.saveFile();
                }
            } break;
            default: {
                // Don't respond to this dialog in any other way
            } break;
        }
    }

    @Override
    public void onClick(View view) {
        if (this.clickBusy) {
            return;
        }

        this.clickBusy = true;
        try {
            // Tags have the form "ACTION:VALUE"; for example, "FOLDER:Docs" gives the action
            // FOLDER and the value Docs. A tag without a colon makes the index 1 access throw, and
            // the catch below logs it.
            String[] strTagValue = view.getTag().toString().split(":");

            if (strTagValue[0] != null && strTagValue[1] != null) {
                switch (strTagValue[0]) {
                    case "SAVEFILE": {
                        // Clearing the flag makes a new save attempt check again for an existing
                        // file.
                        this.overwriteConfirmed = false;
                        this.saveFile();
                    } break;
                    case "CANCEL": {
                        this.dismissAllowingStateLoss();
                    } break;
                    case "FILE": {
                        this.selectFileName(strTagValue[1]);
                    } break;
                    case "FOLDER": {
                        this.openFolder(strTagValue[1]);
                    } break;
                    case "UPPERLEVEL": {
                        this.goUpOneLevel();
                    } break;
                    default: {
                        Log.e("CDALOG", "No action taken FilesytemBrowserDialog onClick " + strTagValue[0]);
                    } break;
                }
            }
        } catch (Exception ex) {
            Log.e("CDALOG", "ERROR:" + ex.getMessage());
        } finally {
            // Reset in finally so that a failing action does not block later clicks.
            this.clickBusy = false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            bundle.getInt("TARGET");
            bundle.getString("FILEID");

            this.isVersion = bundle.getBoolean("ISVERSION");
            this.ramOnly = bundle.getBoolean("RAMONLY");
        }

        // The App instance gives access to the shared state used for the suggested name, the data
        // to save and the last opened path.
        this.app = (App) getActivity().getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_filesystem_browser, container, false);
        // No title bar and a transparent window background leave only the inflated layout visible.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Back presses and outside taps do not close the dialog; only Cancel or a result with
        // request code 1 does.
        getDialog().setCancelable(false);

        // Starts in the folder of the last successful save, or in "/sdcard/" when none is stored.
        String openPath = this.app.state.localData.getLastOpenPath();
        if (openPath == null || openPath.isEmpty()) {
            openPath = "/sdcard/";
        }

        this.loadFiles(openPath);
        this.fileList = (RecyclerView) view.findViewById(R.id.rvSFItemList);
        this.currentDirectoryView = (TextView) view.findViewById(R.id.tvSFCurrentDirectory);
        this.fileNameInput = (EditText) view.findViewById(R.id.etSFFileName);

        this.fileAdapter = new com.dornetix.cda.adapters.FileSystemBrowserAdapter(getActivity(), this.folderFiles, this);
        if (this.fileList != null) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            this.fileList.setLayoutManager(layoutManager);
            this.fileList.setHasFixedSize(false);
            this.fileList.setAdapter(this.fileAdapter);
        }
        this.currentDirectoryView.setText(openPath);

        if (this.isVersion) {
            // Example: an attachment named "minutes", with label_version resolving to "version",
            // suggests "minutes_version", and saveFile adds the extension later.
            this.fileNameInput.setText(String.format(LocaleManager.locale, "%s_%s", this.app.state.currentAttachment.name, getString(R.string.label_version)));
        } else {
            this.fileNameInput.setText(this.app.state.currentAttachment.name);
        }

        // All four views send their taps to onClick, which reads the action from each view's tag.
        view.findViewById(R.id.tvSFSave).setOnClickListener(this);
        view.findViewById(R.id.tvSFCancel).setOnClickListener(this);
        view.findViewById(R.id.ibFSUpperLevelContainer).setOnClickListener(this);
        view.findViewById(R.id.ibFSUpperLevel).setOnClickListener(this);

        return view;
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        // Routes through showDefault with the static instance instead of calling show directly.
        showDefault(instance, fragmentManager, tag);
    }
}
