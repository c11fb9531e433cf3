/*
 * Keeps per-user attachment, version, note and temporary files on device storage under a folder
 * tree built from the app's files directory, a server GUID and a principal id. initialize must run
 * first: it stores the OfflineLoginManager used as cipher and sets the static paths, and most
 * readers and writers return null, false or the epoch date while cipher or their path is unset.
 * Attachments, versions and notes go through cipher.encryptOfflineData on write and
 * cipher.decryptOfflineData on read, while temp and raw files hold the given bytes as they are.
 * Attachment files are named by the same extension rule in every method, and clear resets all
 * shared state until the next initialize.
 */
package com.dornetix.cda.Helpers;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.dornetix.cda.DataSource.AttachmentDataSource;
import com.dornetix.cda.Models.Attachment;
import com.dornetix.cda.Models.AttachmentVersion;
import com.dornetix.cda.Models.PrincipalLocalData;
import com.dornetix.cda.Utils.Constants;
import com.dornetix.cda.Utils.FileUtils;
import com.dornetix.cda.Utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LocalFileManager {

    /**
     * File handles exist only after the matching create*Dir call has run, so the clear*Dir methods
     * and deleteExpiredContent do nothing before initialize.
     */
    private static File attachmentsDir, versionsDir, tempDir, notesDir;
    /**
     * Versions, notes and temp paths are subfolders of attachmentsPath, so removing the
     * attachments tree removes all four.
     */
    private static String attachmentsPath = null, versionsPath = null, notesPath = null, tempPath = null;
    /**
     * Non-null only between initialize and clear; readers and writers of encrypted content check
     * it before touching disk.
     */
    private static OfflineLoginManager cipher = null;


    /**
     * When cipher or attachmentsPath is unset this returns new Date(0), the epoch, instead of a
     * real timestamp.
     */
    public static Date getAttachmentDate(String atid, String fileExtension) {
        if(cipher != null && attachmentsPath != null && !attachmentsPath.isEmpty()) {
            String attachmentFileName = atid;
            // Extension rule shared with writeAttachment, attachmentExists and
            // readAttachmentContent: a non-blank extension for which isViewableExtension is false
            // is appended, so atid "A1" with such an extension "docx" becomes "A1.docx", otherwise
            // the bare "A1" is used.
            if (StringUtils.isBlank(fileExtension) == false) {
                if(FileUtils.isViewableExtension(fileExtension) == false) {
                    attachmentFileName = atid + "." + fileExtension;
                }
            }
            File attachment = new File(attachmentsPath, attachmentFileName);

            // File.lastModified returns 0 when the file does not exist, so a missing attachment
            // also yields the epoch date.
            return new Date(attachment.lastModified());
        } else return new Date(0);
    }


    /**
     * Returns null when not initialized, when the version file is absent, or when reading or
     * cipher.decryptOfflineData throws; otherwise the value returned by decryptOfflineData.
     */
    public static byte[] readVersion(String avid) {
        byte[] fileContent = null;
        if(cipher != null && versionsPath != null && !versionsPath.isEmpty()) {

            File attachment = new File(versionsPath, avid);
            if(attachment.exists() == false) return null;

            FileInputStream fin = null;
            try {
                // The file length is cast to int and used to size one buffer that a single read
                // call fills.
                int fileLength = (int) attachment.length();
                fin = new FileInputStream(attachment);
                byte[] contents = new byte[fileLength];
                fin.read(contents,0,fileLength);
                // The stream is closed before decrypting so a failure inside decryptOfflineData
                // does not leave it open; the catch block closes it only if the failure came
                // earlier.
                fin.close();
                fileContent = cipher.decryptOfflineData(contents);
            } catch (Exception ex) {
                String message = "Error extracting content from file:" + avid;
                Log.e("CDALOG", message);
                ex.printStackTrace();
                if(fin != null) {
                    try {
                        fin.close();
                    } catch (Exception ex1) {
                        message = "Error closing input stream:" + ex1.getMessage();
                        Log.e("CDALOG", message);
                    }
                }

            }

        }
        return fileContent;
    }

    public static String getBaseDir(Context context) {

        String path;

        // Result is the app's internal files directory plus the downloads folder constant, which
        // is the root that initialize and the delete methods build on.
        path = String.format("%s/%s", context.getFilesDir().getAbsolutePath(),
                Constants.FolderNames.downloadsFolder);

        return path;
    }

    public static String getDownloadsDir(Context context) {
        // Returns the shared public Downloads directory from Environment, which is not the same
        // folder as getBaseDir.
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        return path.getAbsolutePath();
    }

    /**
     * Same read-and-decrypt steps as readVersion but in the notes folder; null covers not
     * initialized, absent file and any failure.
     */
    public static byte[] readNote(String noteName) {
        byte[] fileContent = null;
        if(cipher != null && notesPath != null && !notesPath.isEmpty()) {

            File content = new File(notesPath, noteName);
            if(content.exists() == false) return null;

            FileInputStream fin = null;
            try {
                int fileLength = (int) content.length();
                fin = new FileInputStream(content);
                byte[] contents = new byte[fileLength];
                fin.read(contents,0,fileLength);
                fin.close();
                fileContent = cipher.decryptOfflineData(contents);
            } catch (Exception ex) {
                String message = "Error extracting content from file:" + noteName;
                Log.e("CDALOG", message);
                ex.printStackTrace();
                if(fin != null) {
                    try {
                        fin.close();
                    } catch (Exception ex1) {
                        message = "Error closing input stream:" + ex1.getMessage();
                        Log.e("CDALOG", message);
                    }
                }

            }

        }
        return fileContent;
    }

    public static byte[] readReport(String atid) {
        // Reports are attachments named "Report_" + atid with extension "pdf", so atid "A1" is
        // looked up as "Report_A1" or "Report_A1.pdf" depending on isViewableExtension("pdf"),
        // mirroring writeReport.
        String reportName = "Report_" + atid;
        return readAttachmentContent(reportName, "pdf");
    }


    /**
     * Null before initialize and after clear.
     */
    public static String getTempPath() {
        return tempPath;
    }




    /**
     * Must run before any other read or write; calling it again with another principal points
     * every path at that principal's folder tree.
     */
    public static void initialize(Context context, OfflineLoginManager authManager, PrincipalLocalData pId) {
        cipher = authManager;

        String baseDir = LocalFileManager.getBaseDir(context);
        // For serverGuid "S" and pid "P" this gives baseDir/S/P, and the next three lines nest
        // versions, notes and temp inside it.
        attachmentsPath = String.format("%s/%s/%s", baseDir, pId.serverGuid, pId.pid);
        versionsPath = String.format("%s/%s", attachmentsPath, Constants.FolderNames.versionsFolder);
        notesPath = String.format("%s/%s", attachmentsPath, Constants.FolderNames.notesFolder);
        tempPath = String.format("%s/%s", attachmentsPath, Constants.FolderNames.tempFolder);

        // Folders are created here, so a failed mkdirs is only logged and later writes into that
        // folder will fail in their own catch blocks.
        createDirectories();
    }


    /**
     * true means the old file existed and renameTo was called without throwing; the boolean that
     * renameTo returns is not examined.
     */
    public static boolean renameVersion(String oldFileName, String newFileName) {
        boolean result = false;
        if(cipher != null && versionsPath != null && !versionsPath.isEmpty()) {

            File file = new File(versionsPath, oldFileName);
            if(file.exists()) {
                try {
                    file.renameTo(new File(versionsPath, newFileName));
                    result = true;
                } catch (Exception ex) {
                    String message = String.format("Error renaming file %s to %s", oldFileName, newFileName);
                    Log.e("CDALOG", message);
                }
            }
        }

        return result;
    }

    /**
     * Works on a full path given by the caller, needs no initialize and writes content without
     * passing it through cipher.
     */
    public static boolean writeRawFile(String fileName, byte[] content) {

        File newFile = new File(fileName);
        // An existing file is deleted first so the new content fully replaces it.
        if(newFile.exists()) {
            newFile.delete();
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(newFile);
            fos.write(content);
            fos.flush();
            fos.close();
            return true;
        } catch (Exception ex) {
            String message = "Error storing content of file:" + fileName;
            Log.e("CDALOG", message);
            ex.printStackTrace();
            try {
                if(fos != null) {
                    fos.close();
                }
            } catch (Exception ex1) {
                // This message carries the write exception's text, not that of the failed close.
                message = "Error closing stream:" + ex.getMessage();
                Log.e("CDALOG", message);
            }
            return false;
        }
    }

    /**
     * Returns false when not initialized or when opening, encrypting or writing throws; any
     * earlier file with that name is deleted before the attempt either way.
     */
    public static boolean writeAttachment(String atid, byte[] content, String fileExtension) {
        boolean result = false;
        if(cipher != null && attachmentsPath != null && !attachmentsPath.isEmpty()) {
            String attachmentFileName = atid;
            if (StringUtils.isBlank(fileExtension) == false) {
                if(FileUtils.isViewableExtension(fileExtension) == false) {
                    attachmentFileName = atid + "." + fileExtension;
                }
            }

            FileOutputStream fos = null;
            File newFile = new File(attachmentsPath, attachmentFileName);
            if(newFile.exists()) {
                newFile.delete();
            }
            try {
                fos = new FileOutputStream(newFile);
                // Content is passed through cipher.encryptOfflineData before it reaches disk, and
                // readAttachmentContent reverses it with decryptOfflineData.
                byte[] encryptedContent = cipher.encryptOfflineData(content);
                fos.write(encryptedContent);
                fos.flush();
                fos.close();
                result = true;
            } catch (Exception ex) {
                String message = "Error storing content of file:" + attachmentFileName;
                Log.e("CDALOG", message);
                ex.printStackTrace();
                try {
                    if(fos != null) {
                        fos.close();
                    }
                } catch (Exception ex1) {
                    message = "Error closing stream:" + ex.getMessage();
                    Log.e("CDALOG", message);
                }

            }

        }
        return result;
    }

    /**
     * Version files are named by avid alone with no extension rule; otherwise identical to
     * writeAttachment.
     */
    public static boolean writeVersion(String avid, byte[] content) {
        boolean result = false;
        if(cipher != null && versionsPath != null && !versionsPath.isEmpty()) {

            FileOutputStream fos = null;
            File newFile = new File(versionsPath, avid);
            if(newFile.exists()) {
                newFile.delete();
            }
            try {
                fos = new FileOutputStream(newFile);
                byte[] encryptedContent = cipher.encryptOfflineData(content);
                fos.write(encryptedContent);
                fos.flush();
                fos.close();
                result = true;
            } catch (Exception ex) {
                String message = "Error storing content of file:" + avid;
                Log.e("CDALOG", message);
                ex.printStackTrace();
                try {
                    if(fos != null) {
                        fos.close();
                    }
                } catch (Exception ex1) {
                    message = "Error closing stream:" + ex.getMessage();
                    Log.e("CDALOG", message);
                }

            }

        }
        return result;
    }

    /**
     * Note files are named by atnid in the notes folder and pass through encryptOfflineData like
     * attachments.
     */
    public static boolean writeNote(String atnid, byte[] content) {
        boolean result = false;
        if(cipher != null && notesPath != null && !notesPath.isEmpty()) {

            FileOutputStream fos = null;
            File newFile = new File(notesPath, atnid);
            if(newFile.exists()) {
                newFile.delete();
            }
            try {
                fos = new FileOutputStream(newFile);
                byte[] encryptedContent = cipher.encryptOfflineData(content);
                fos.write(encryptedContent);
                fos.flush();
                fos.close();
                result = true;
            } catch (Exception ex) {
                String message = "Error storing content of file:" + atnid;
                Log.e("CDALOG", message);
                ex.printStackTrace();
                try {
                    if(fos != null) {
                        fos.close();
                    }
                } catch (Exception ex1) {
                    message = "Error closing stream:" + ex.getMessage();
                    Log.e("CDALOG", message);
                }

            }

        }
        return result;
    }

    /**
     * Stores under "Report_" + atid with extension "pdf", the same name readReport looks up.
     */
    public static boolean writeReport(String atid, byte[] content) {
        String reportName = "Report_" + atid;
        return writeAttachment(reportName, content, "pdf");
    }


    public static boolean writeTempFromUri(String uriStr, byte[] fileData) {
        boolean result = false;
        if(cipher != null && tempPath != null && !tempPath.isEmpty()) {

            FileOutputStream fos = null;
            Uri uri = Uri.parse(uriStr);
            String fileName = uri.getLastPathSegment();

            File newFile = new File(tempPath, fileName);
            if(newFile.exists()) {
                newFile.delete();
            }
            try {
                fos = new FileOutputStream(newFile);
                fos.write(fileData);
                fos.flush();
                fos.close();
                result = true;

            } catch (Exception ex) {
                String message = "Error storing content of file:" + uriStr;
                Log.e("CDALOG", message);
                ex.printStackTrace();
                try {
                    if(fos != null) {
                        fos.close();
                    }
                } catch (Exception ex1) {
                    message = "Error closing stream:" + ex.getMessage();
                    Log.e("CDALOG", message);
                }

            }

        }
        return result;
    }

    /**
     * Writes fileData unencrypted into the temp folder under fileName, replacing any earlier file;
     * cacheToTemp relies on this to expose decrypted content.
     */
    public static boolean writeTemp(String fileName, byte[] fileData) {
        boolean result = false;
        if(cipher != null && tempPath != null && !tempPath.isEmpty()) {

            FileOutputStream fos = null;


            File newFile = new File(tempPath, fileName);
            if(newFile.exists()) {
                newFile.delete();
            }
            try {
                fos = new FileOutputStream(newFile);
                fos.write(fileData);
                fos.flush();
                fos.close();
                result = true;

            } catch (Exception ex) {
                String message = "Error storing content of file:" + fileName;
                Log.e("CDALOG", message);
                ex.printStackTrace();
                try {
                    if(fos != null) {
                        fos.close();
                    }
                } catch (Exception ex1) {
                    message = "Error closing stream:" + ex.getMessage();
                    Log.e("CDALOG", message);
                }

            }

        }
        return result;
    }

    /**
     * After this every method guarded by cipher or a path returns its empty result until
     * initialize runs again; files on disk are left in place.
     */
    public static void clear() {
        cipher = null;
        attachmentsDir = null;
        attachmentsPath = null;
        versionsDir = null;
        versionsPath = null;
        notesDir = null;
        notesPath = null;
        tempDir = null;
        tempPath = null;

    }

    /**
     * mkdirs creates parent folders, so each call works whatever the order, and each logs whether
     * its folder was created or already there.
     */
    private static void createDirectories() {
        createAttachmentsDir();
        createVersionsDir();
        createNotesDir();
        createTempDir();
    }

    private static void createAttachmentsDir() {
        if(attachmentsPath != null && !attachmentsPath.isEmpty()) {
            attachmentsDir = new File(attachmentsPath);
            if (attachmentsDir.exists() == false) {
                if (attachmentsDir.mkdirs()) {
                    Log.d("CDALOG", "document folder created");
                } else {
                    Log.e("CDALOG", "error creating document folder");
                }
            } else {
                if (attachmentsDir.exists() == true) {
                    Log.d("CDALOG", "document folder exists");
                }
            }
        }
    }

    private static void createNotesDir() {
        if(notesPath != null && !notesPath.isEmpty()) {
            notesDir = new File(notesPath);
            if (notesDir.exists() == false) {
                if (notesDir.mkdirs()) {
                    Log.d("CDALOG", "note folder created");
                } else {
                    Log.e("CDALOG", "error creating note folder");
                }
            } else {
                if (notesDir.exists() == true) {
                    Log.d("CDALOG", "version note exists");
                }
            }
        }
    }

    private static void createTempDir() {
        if(tempPath != null && !tempPath.isEmpty()) {
            tempDir = new File(tempPath);
            if (tempDir.exists() == false) {
                if (tempDir.mkdirs()) {
                    Log.d("CDALOG", "temp folder created");
                } else {
                    Log.e("CDALOG", "error creating temp folder");
                }
            } else {
                if (tempDir.exists() == true) {
                    Log.d("CDALOG", "temp folder exists");
                }
            }
        }
    }

    private static void createVersionsDir() {

        if(versionsPath != null && !versionsPath.isEmpty()) {
            versionsDir = new File(versionsPath);
            if (versionsDir.exists() == false) {
                if (versionsDir.mkdirs()) {
                    Log.d("CDALOG", "versions folder created");
                } else {
                    Log.e("CDALOG", "error creating version folder");
                }
            } else {
                if (versionsDir.exists() == true) {
                    Log.d("CDALOG", "version folder exists");
                }
            }
        }
    }

    /**
     * Wipes the theme root, the app's databases folder, the whole internal files directory and the
     * downloads base; because the base lies inside the files directory it is usually already gone
     * by the last check.
     */
    public static boolean deleteAllStorage(Context context) {
        boolean result = false;

        try {
            //delete all themes
            String themePath = ThemeStorage.getThemeRootPath(context);
            File themeFile = new File(themePath);
            if (themeFile.exists() == true) {

                LocalFileManager.deleteRecursively(themeFile);
            }

            //deletes all databases
            String fullDbPath = String.format("%s/%s", context.getApplicationInfo().dataDir, "databases");
            File databasePath = new File(fullDbPath);
            if(databasePath.exists() == true) {
                LocalFileManager.deleteRecursively(databasePath);
            }

            //delete all user files
            String filesBaseDir = String.format("%s", context.getFilesDir().getAbsolutePath());
            File fullFilesDir = new File(filesBaseDir);
            if(fullFilesDir.exists() == true) {
                LocalFileManager.deleteRecursively(fullFilesDir);
            }

            //delete all user attachments.
            String fullDownloadDir = LocalFileManager.getBaseDir(context);
            File downloadsDir = new File(fullDownloadDir);
            if (downloadsDir.exists() == true) {
                LocalFileManager.deleteRecursively(downloadsDir);
            }
            // true only means no exception was thrown; the results of the deleteRecursively calls
            // are not combined into it.
            result = true;

        } catch (Exception ex) {

        }
        return result;
    }

    /**
     * Tries the bare atid first and falls back to scanning for atid plus an appended extension;
     * returns true once the attempt runs without throwing, even if no file matched.
     */
    public static boolean deleteAttachment(String atid) {
        boolean result = false;
        if(attachmentsPath != null && !attachmentsPath.isEmpty()) {
            try {
                File file = new File(attachmentsPath, atid);
                if (file.exists()) {
                    file.delete();
                } else {
                    deleteAttachmentWithExtension(atid);
                }
                result = true;
            } catch (Exception ex) {
                String message = "error deleting attachment:" + atid;
                Log.e("CDALOG", message);
                ex.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Deletes files named atid + "." + extension, where the extension is non-blank and not
     * viewable, following the naming rule used by writeAttachment.
     */
    private static void deleteAttachmentWithExtension(String atid) {
        // listFiles returns null when the path is not a readable directory, which ends the scan
        // quietly.
        File[] candidates = new File(attachmentsPath).listFiles();
        if (candidates == null) return;
        String prefix = atid + ".";
        for (File candidate : candidates) {
            String name = candidate.getName();
            if (candidate.isFile() && name.startsWith(prefix)) {
                // For atid "A1" and file "A1.docx" the extension is "docx"; the file is deleted
                // only if that extension would have been appended by writeAttachment.
                String extension = name.substring(prefix.length());
                if (StringUtils.isBlank(extension) == false
                        && FileUtils.isViewableExtension(extension) == false) {
                    candidate.delete();
                }
            }
        }
    }

    /**
     * Returns true when the attempt ran without throwing, whether or not the version file existed.
     */
    public static boolean deleteVersion(String atvd) {
        boolean result = false;
        if(versionsPath != null && !versionsPath.isEmpty()) {
            try {
                File file = new File(versionsPath, atvd);
                if (file.exists()) {
                    file.delete();
                }
                result = true;
            } catch (Exception ex) {
                String message = "error deleting attachment version:" + atvd;
                Log.e("CDALOG", message);
                ex.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Acts only when the stored attachment exists and checkAttachmentValidityInTime returns false;
     * any exception, including from the data source, is logged and swallowed.
     */
    public static void deleteExpiredAttachment(String atid) {
        try {
            Attachment attachment = AttachmentDataSource.getAttachmentById(atid, false);
            if (attachment != null) {
                if (attachment.checkAttachmentValidityInTime() == false) {
                    boolean canDeleteDocument = true;
                    if (attachment.attachmentVersions != null) {
                        for (int i = 0; i < attachment.attachmentVersions.size(); i++) {
                            AttachmentVersion attachmentVersion = attachment.attachmentVersions.get(i);
                            // A version that is not synchronized to server and still has status 1 keeps this attachment
                            if (attachmentVersion.isSync || attachmentVersion.status != 1) {
                                deleteVersion(attachmentVersion.avid);
                            } else {
                                canDeleteDocument = false;
                            }
                        }
                    }
                    if (canDeleteDocument) {
                        deleteAttachment(attachment.atid);
                        // The download date is cleared before markAsNotAvailable so the stored
                        // record no longer shows a local copy.
                        attachment.localDownloadDate = null;
                        AttachmentDataSource.markAsNotAvailable(attachment);
                    }
                }
            }
        } catch(Exception e) {
            Log.e("CDALOG", "Error deleting expired attachment: " + e.getMessage());
        }

    }

    /**
     * Uses attachmentsDir, so this is a no-op until initialize has created it.
     */
    public static void deleteExpiredContent() {

        if(attachmentsDir != null && attachmentsDir.exists() && attachmentsDir.isDirectory()) {
            File[] allFiles = attachmentsDir.listFiles();
            if(allFiles != null && allFiles.length != 0) {
                for (File file : allFiles) {
                    try {
                        // Each plain file's full name is used as the id, including any extension
                        // appended by writeAttachment; subfolders such as versions, notes and temp
                        // are skipped.
                        String id = file.getName();
                        if(file.isDirectory() == false) {
                            deleteExpiredAttachment(id);
                        }
                    } catch(Exception e) {
                        Log.e("CDALOG", "Error deleting expired content");
                    }
                }
            }
        }
    }


    /**
     * Returns true when the attempt ran without throwing, whether or not the note existed.
     */
    public static boolean deleteNote(String atnid) {
        boolean result = false;
        if(notesPath != null && !notesPath.isEmpty()) {
            try {
                File file = new File(notesPath, atnid);
                if (file.exists()) {
                    file.delete();
                }
                result = true;
            } catch (Exception ex) {
                String message = "error deleting note:" + atnid;
                Log.e("CDALOG", message);
                ex.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Deletes children before their parent because File.delete cannot remove a non-empty folder;
     * if any child fails, the parent is not attempted and false propagates upward.
     */
    private static boolean deleteRecursively(File targetDir) {

        boolean ret = true;
        if (targetDir.isDirectory()) {
            for (File file : targetDir.listFiles()) {
                boolean delete = deleteRecursively(file);
                if(delete == false) {
                    ret = false;
                }
            }
        }
        boolean deleteResult = false;
        if(ret) {
            deleteResult = targetDir.delete();
        }
        // Reached with deleteResult false both when this item's delete failed and when a child
        // failed, so each ancestor of a failed item logs itself too.
        if (!deleteResult) {
            String errorMessage = "Item not deleted:";
            errorMessage = errorMessage + targetDir.getName();
            Log.d("CDALOG", errorMessage);
            ret = false;
        }
        return ret;
    }

    /**
     * Matches database files whose upper-cased name contains "_" + orgUserId + "_" upper-cased, so
     * "ab12" matches "cda_AB12_main.db"; only the first match is deleted.
     */
    public static boolean deleteUserDatabase(Context context, String orgUserId) {
        String fullDbPath = String.format("%s/%s", context.getApplicationInfo().dataDir, "databases");

        File databasePath = new File(fullDbPath);
        String fileId =  String.format("_%s_", orgUserId).toUpperCase();
        try {
            if(databasePath.exists()) {
                List<String> databasesFilePath = new ArrayList<String>();
                File[] databases = databasePath.listFiles();
                for(File db : databases) {
                    String fileName = db.getName();

                    if(fileName.toUpperCase().contains(fileId)) {
                        databasesFilePath.add(fileName.substring(fileName.indexOf("_") + 1));
                        db.delete();
                        break;
                    }
                }
                // true whenever the databases folder exists, even if no file matched.
                return true;
            }
        } catch (Exception ex) {
            String message = "Error deleting user database";
            Log.e("CDALOG", message);
        }
        return false;
    }

    /**
     * Removes the user's theme folder and the downloads base subfolder named orgUserId; the return
     * value reports only whether that downloads folder existed.
     */
    public static boolean deleteUserFiles(Context context, String orgUserId) {
        //delete the user's themes
        String themePath =
                String.format("%s/%s", ThemeStorage.getThemeRootPath(context), orgUserId);
        File themeFile = new File(themePath);
        if (themeFile.exists() == true) {
            LocalFileManager.deleteRecursively(themeFile);
        }

        String fullDownloadDir =
                String.format("%s/%s", LocalFileManager.getBaseDir(context), orgUserId);

        File downloadsDir = new File(fullDownloadDir);
        if (downloadsDir.exists() == true) {
            LocalFileManager.deleteRecursively(downloadsDir);
            return true;
        }
        return false;

    }

    /**
     * Returns true when the attempt ran without throwing, whether or not the temp file existed.
     */
    public static boolean deleteTempFile(String fileName) {
        boolean result = false;
        if(tempPath != null && !tempPath.isEmpty()) {
            try {
                File file = new File(tempPath, fileName);
                if (file.exists()) {
                    file.delete();
                }
                result = true;
            } catch (Exception ex) {
                String message = "error deleting attachment:" + fileName;
                Log.e("CDALOG", message);
                ex.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Deletes the temp folder with its contents and recreates it empty; true means the folder
     * existed, not that every item was removed.
     */
    public static boolean clearTempDir() {
        boolean result = false;
        if(tempDir != null && tempDir.exists() == true) {
            deleteRecursively(tempDir);
            createTempDir();
            result = true;
        }
        return result;
    }

    /**
     * Same steps as deleteTempFile: removes one named file from the temp folder if present.
     */
    public static boolean deleteTempAttachment(String fileName) {
        boolean result = false;
        if(tempPath != null && !tempPath.isEmpty()) {
            try {
                File file = new File(tempPath, fileName);
                if (file.exists()) {
                    file.delete();
                }
                result = true;
            } catch (Exception ex) {
                String message = "error deleting attachment:" + fileName;
                Log.e("CDALOG", message);
                ex.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Recreates the versions folder after deleting it, so later writeVersion calls still find
     * their folder.
     */
    public static boolean clearVersionsDir() {
        boolean result = false;
        if(versionsDir != null && versionsDir.exists() == true) {
            deleteRecursively(versionsDir);
            createVersionsDir();
            result = true;
        }
        return result;
    }

    /**
     * Because versions, notes and temp live inside the attachments folder, they are removed with
     * it here and only the attachments folder itself is recreated.
     */
    public static boolean clearAttachmentsDir() {
        boolean result = false;
        if(attachmentsDir != null && attachmentsDir.exists() == true) {
            deleteRecursively(attachmentsDir);
            createAttachmentsDir();
            result = true;
        }
        return result;
    }

    /**
     * Builds the same baseDir/serverGuid/pid path as initialize but removes it without touching
     * the static paths or cipher.
     */
    public static boolean deleteUserData(Context context, PrincipalLocalData pId) {

        if(pId != null) {
            String fullDownloadDir = String.format("%s/%s/%s", LocalFileManager.getBaseDir(context), pId.serverGuid, pId.pid);
            File downloadsDir = new File(fullDownloadDir);

            if(downloadsDir.exists()) {
                LocalFileManager.deleteRecursively(downloadsDir);
                return true;
            }
        }
        return false;
    }

    /**
     * Applies the same extension rule as writeAttachment, so it must receive the same extension
     * used when writing to find the file.
     */
    public static boolean attachmentExists(String atid, String fileExtension) {
        boolean result = false;
        if(cipher != null && attachmentsPath != null && !attachmentsPath.isEmpty()) {
            String attachmentFileName = atid;
            if (StringUtils.isBlank(fileExtension) == false) {
                if(FileUtils.isViewableExtension(fileExtension) == false) {
                    attachmentFileName = atid + "." + fileExtension;
                }
            }
            File file = new File(attachmentsPath, attachmentFileName);
            result = file.exists();
        }
        return result;
    }

    /**
     * Needs only notesPath, not cipher, so it works even when content could not be read.
     */
    public static boolean noteExists(String atnid) {
        boolean result = false;
        if(notesPath != null && !notesPath.isEmpty()) {
            try {
                File file = new File(notesPath, atnid);
                if (file.exists()) {
                    result = true;
                }

            } catch (Exception ex) {
                String message = "error checking note:" + atnid;
                Log.e("CDALOG", message);
                ex.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Passing a null extension means the bare id is used as the file name.
     */
    public static byte[] readAttachmentFile(String avid) {
        return readAttachmentContent(avid, null);
    }

    /**
     * Returns null when not initialized, when the file is absent or when reading or
     * decryptOfflineData throws.
     */
    public static byte[] readAttachmentContent(String atid, String fileExtension) {
        byte[] fileContent = null;

        if(cipher != null && attachmentsPath != null && !attachmentsPath.isEmpty()) {
            String attachmentFileName = atid;
            if (StringUtils.isBlank(fileExtension) == false) {
                if(FileUtils.isViewableExtension(fileExtension) == false) {
                    attachmentFileName = atid + "." + fileExtension;
                }
            }

            File attachment = new File(attachmentsPath, attachmentFileName);
            if(attachment.exists()) {
                FileInputStream fin = null;
                try {
                    int fileLength = (int) attachment.length();
                    fin = new FileInputStream(attachment);
                    byte[] contents = new byte[fileLength];
                    fin.read(contents,0,fileLength);
                    fin.close();
                    fileContent = cipher.decryptOfflineData(contents);
                } catch (Exception ex) {
                    String message = "Error extracting content from file:" + attachmentFileName;
                    Log.e("CDALOG", message);
                    ex.printStackTrace();
                    if(fin != null) {
                        try {
                            fin.close();
                        } catch (Exception ex1) {
                            message = "Error closing input stream:" + ex1.getMessage();
                            Log.e("CDALOG", message);
                        }
                    }
                }
            }

        }
        return fileContent;
    }



    /**
     * Reads and decrypts the stored attachment, writes the resulting bytes unencrypted into the
     * temp folder under newFileName and returns that File; null if the source could not be read.
     */
    public static File cacheToTemp(String newFileName, String sourceFileName, String fileExtension) {
        byte[] fileContent = readAttachmentContent(sourceFileName, fileExtension);
        File tempFile = null;

        if(fileContent != null) {
            writeTemp(newFileName, fileContent);
            File file = new File(tempPath, newFileName);
            // writeTemp deletes any earlier file first, so a failed write usually leaves nothing
            // here and null is returned.
            if(file.exists()) {
                tempFile = file;
            }
        }
        return tempFile;
    }

}
