/*
 * Static helpers that move file data between content or file URIs, the app's base, cache and
 * downloads folders, and memory, and that build sorted attachment and folder lists from the data
 * sources. Several methods read shared app state from App.getInstance().state: currentScreen,
 * currentMeeting and importFile. From API 28 (P) on, content URIs are handled through a copy in
 * the cache directory. getUriDisplayName makes that copy, and getFilePath then simply builds the
 * same cache path, so readUriBytes expects the copy to exist already. Most methods log a failure
 * and return a fallback (null, an empty string, false, an empty array or a fixed file name)
 * instead of throwing.
 */
package com.dornetix.cda.Utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.dornetix.cda.App;
import com.dornetix.cda.DataSource.AttachmentDataSource;
import com.dornetix.cda.DataSource.AttachmentFolderDataSource;
import com.dornetix.cda.DataSource.CompanyDataSource;
import com.dornetix.cda.Helpers.LocalFileManager;
import com.dornetix.cda.Helpers.ServerVersionChecker;
import com.dornetix.cda.Models.Attachment;
import com.dornetix.cda.Models.AttachmentFolder;
import com.dornetix.cda.Models.Company;
import com.dornetix.cda.comparator.AttachmentComparator;
import com.dornetix.cda.comparator.AttachmentFolderComparator;
import com.dornetix.cda.comparator.AttachmentPriorityComparator;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileUtils {
    /**
     * Copies the externally opened import file into a temp folder at most once. The copy runs only
     * when the server supports the 2.6.0 check, the state is animated, and the import came from an
     * external file that is not yet saved. The result is recorded through savedInTmpFolder, which
     * stops later calls from repeating the copy. Only FileNotFoundException is caught here.
     */
    public static void cacheOpenedExternalFile(Context context){
        App app = App.getInstance();
        if (ServerVersionChecker.isVersionSupported("2.6.0")) {
            if (app.state.isAnimated) {
                if (app.state.importFile.isOpenFromExternalFile() && !app.state.importFile.isSavedInTmpFolder()) {
                    try {
                        byte[] array;
                        // From API 28 on, the bytes come from the cached copy of the file. Earlier
                        // versions read straight from the content resolver stream.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            array = app.state.importFile.readByteFromCachedFile(context, app.state.importFile.getFileName());
                        } else {
                           array = app.state.importFile.readByteFromExternalFile(app.getContentResolver().openInputStream(app.state.importFile.getUriPathFile()));
                        }
                        app.state.importFile.savedInTmpFolder(LocalFileManager.writeTempFromUri(app.state.importFile.getFileName(), array));
                    } catch (FileNotFoundException e) {
                        Log.i(FileUtils.class.getSimpleName(), e.getMessage());
                    }
                }
            }
        }
    }

    public static boolean saveText(Context context, String fileName, String data) {
        // getBytes uses the platform default charset.
        return writeFileBytes(context, fileName, data.getBytes());
    }

    /**
     * Loads the whole URI content into memory, then writes it into the cache directory under the
     * last segment of getFileName. Returns the written path, or on any failure the fixed fallback
     * name, which is not a path. Both streams are closed by try-with-resources.
     */
    private static String copyUriToCache(Context context, Uri uri){
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
            byte[] inputData = readAllBytes(inputStream);
            File fileInCacheDir = new File(context.getCacheDir().getAbsolutePath(), getCacheFileName(context, uri));
            try (OutputStream outputStream = new FileOutputStream(fileInCacheDir.getPath())) {
                outputStream.write(inputData);
            }
            return fileInCacheDir.getPath();
        }
        catch(Exception e){
            Log.i(FileUtils.class.getSimpleName(), String.format("Error copying file to cache from uri: %s", e.getMessage()));
            return "cdaFileUploadedFromClient.pdf";
        }
    }

    private static String getCacheFileName(Context context, Uri uri) {
        // getFileName can return a full path (file scheme, or Downloads-prefixed), so only the
        // last segment is kept. For example, /storage/x/report.pdf becomes report.pdf.
        return new File(getFileName(context, uri)).getName();
    }

    /**
     * Reads in 8 KB chunks until read returns -1. The stream is not closed here, so the caller
     * still owns it.
     */
    private static byte[] readAllBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = inputStream.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }
    /*
    * Controlla se un file in baseFolder esiste oppure no
    * */
    public static boolean fileExists(Context context, String fileName) {
        try {
            String tempDir = LocalFileManager.getBaseDir(context);
            String filePath = tempDir + "/" + fileName;

            File file = new File(filePath);

            if (file.exists()) {
                return true;
            }
        }
        catch(Exception ignored) {
        }
        return false;
    }

    /**
     * In the video archive screen, a folder that is unknown or has a blank parentId yields an
     * empty list, so top-level folders list no attachments there. Otherwise the tipoCartella
     * values 2, 3 and 6 pick specific queries, and any other value lists the contents of idFolder.
     * The list returned by the data source is sorted in place.
     */
    public static List<Attachment> getAttachments(
            int tipoCartella, String idFolder, String idCompany, String filterBy) {
        AttachmentFolder af = AttachmentFolderDataSource.getAttachmentFolderById(idFolder);

        if(App.getInstance().state.currentScreen.equals("VIDEO_ARCHIVES") &&
                (af == null || StringUtils.isBlank(af.parentId)))
            return new ArrayList<>();

        List<Attachment> attachments;
        if (tipoCartella == 2) {
            attachments = AttachmentDataSource.getFavouriteAttachments(idCompany, filterBy);
        } else if (tipoCartella == 3) {
            attachments = AttachmentDataSource.getAttachmentsWithPersonalVersions(idCompany, filterBy);
        }
        else if (tipoCartella == 6) {
            attachments = AttachmentDataSource.getAttachmentToSign(null);
        }
        else {
            attachments = AttachmentDataSource.getAttachmentsInfolderWithId(idFolder, filterBy);
        }

        // While a meeting is current, the priority comparator sets the order; otherwise the
        // general attachment comparator does.
        if(App.getInstance().state.currentMeeting != null)
            Collections.sort(attachments, new AttachmentPriorityComparator());
        else
            Collections.sort(attachments, new AttachmentComparator());

        return attachments;
    }

    public static byte[] readUriBytes(Context context, Uri uri) {
        byte[] bytes = null;
        FileInputStream fis = null;

        try {
            File f = new File(getFilePath(context, uri));
            // The buffer is sized from the file length before opening the file. A missing file has
            // length 0, so the method returns an empty array rather than null. Null comes back
            // only if getFilePath itself throws.
            bytes= new byte[(int) f.length()];
            fis= new FileInputStream(f);

            // A single read call fills the buffer; the byte count it returns is not checked.
            fis.read(bytes);
        } catch (FileNotFoundException e) {
            Log.e("CDALOG", String.format("Errore ottenimento byte array: %s", e.getMessage()));
        } catch (IOException e) {
            Log.e("CDALOG", String.format("Errore ottenimento byte array (IO): %s", e.getMessage()));
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Log.e("CDALOG", String.format("Errore chiusura file input stream: %s", e.getMessage()));
                }
            }
        }

        return bytes;
    }

    /**
     * For the file scheme this is the URI path. For the content scheme it is the DISPLAY_NAME
     * column of the first row. Any other scheme, or an empty cursor, gives an empty string. A null
     * scheme throws inside the try and gives the fixed fallback name.
     */
    public static String getFileName(Context context, Uri uri){
        String result = "";
        String scheme = uri.getScheme();
        try {
            if (scheme.equals("file")) {
                result = uri.getPath();
            } else if (scheme.equals("content")) {
                try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));

                        // Names from URIs whose authority contains chrome or fetcher are prefixed
                        // with the public Downloads directory, turning them into a full path.
                        if((uri.getAuthority().contains("chrome") || uri.getAuthority().contains("fetcher")))
                        {
                            result = String.format("%s/%s", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),result);
                        }
                    }
                }
            }
        } catch (Exception e){
            Log.i(FileUtils.class.getSimpleName(), String.format("Error get filename name from uri: %s", e.getMessage()));
            result = "cdaFileUploadedFromClient.pdf";
        }
        return result;
    }

    public static String getFileNameFromUrl(String url){
        if(StringUtils.isValid(url)){
            // Returns the last path segment of the URL, for example file.pdf from a URL ending in
            // /docs/file.pdf. Invalid input returns the fixed default name.
            return Uri.parse(url).getLastPathSegment();
        }
        return "cdaInputFile.pdf";
    }

    public static List<AttachmentFolder> getFolders(
            int tipoCartella, String idFolder, String filtro) {
        List<AttachmentFolder> foldersList = new ArrayList<>();
        // For values 0 and 7, idFolder is passed on as a company id, and the list holds synthetic
        // company root folders.
        if (tipoCartella == 0 || tipoCartella == 7) {
            foldersList = getCompanyFolders(tipoCartella, idFolder, filtro);
        } else {
            foldersList = AttachmentFolderDataSource.getFoldersInFolderWithId(idFolder, isVideoArchiveMode());

            // A non-empty filter keeps only the folders for which folderContainsQuery matches.
            if (filtro != null && filtro.isEmpty() == false) {
                List<AttachmentFolder> filteredFolders = new ArrayList<AttachmentFolder>();
                if (foldersList.size() > 0) {
                    for (int i = 0; i < foldersList.size(); i++) {
                        if(AttachmentFolderDataSource.folderContainsQuery(foldersList.get(i).fid, filtro)) {
                            filteredFolders.add(foldersList.get(i));
                        }
                    }
                    foldersList = filteredFolders;
                }
            }
        }
        Collections.sort(foldersList, new AttachmentFolderComparator());

        return foldersList;
    }

    public static String getMimeType(String ext){
        // The extension is expected without the dot. An unknown extension can also give null from
        // MimeTypeMap.
        if(ext == null)
            return null;
        else
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
    }

    public static String getFilePath(Context context, Uri uri) {
        String result = "";

        String scheme = uri.getScheme();
        if (scheme.equals("file")) {
            result = uri.getPath();
        } else if (scheme.equals("content")) {
            // From API 28 on, the cache path is built without checking that the file exists; the
            // copy is made by getUriDisplayName. Before API 28, the MediaStore DATA column of the
            // first row is used. Any scheme other than file or content gives an empty string.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                result = context.getCacheDir().getAbsolutePath() + "/" + getCacheFileName(context, uri);
            else {
                Cursor cursor = null;
                final String column = MediaStore.Images.Media.DATA;
                final String[] projection = {column};

                try {
                    cursor = context.getContentResolver().query(
                            uri, projection, null, null,
                            null);

                    if (cursor != null) {
                        int column_index = cursor
                                .getColumnIndexOrThrow(column);
                        cursor.moveToFirst();
                        result = cursor.getString(column_index);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns a path, not a bare display name. From API 28 on, a content URI is copied into the
     * cache and the cached path (or the fallback name) is returned. Before API 28, the DATA column
     * is used, with the same Downloads prefix rule as getFileName.
     */
    public static String getUriDisplayName(Context context, Uri uri) {
        String result = "";
        String scheme = uri.getScheme();
        try {
            if (scheme.equals("file")) {
                result = uri.getPath();
            } else if (scheme.equals("content")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    return copyUriToCache(context, uri);
                else {
                    Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        result = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));

                        if (uri.getAuthority() != null && (uri.getAuthority().contains("chrome") || uri.getAuthority().contains("fetcher"))) {
                            result = String.format("%s/%s",
                                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                                    result);
                        }
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        } catch (Exception e){
            Log.i(FileUtils.class.getSimpleName(), String.format("Error get filename name from uri: %s", e.getMessage()));
            result = "cdaFileUploadedFromClient.pdf";
        }
        return result;
    }

    /**
     * Uses a single company when tipoCartella is 0 and idCompany is non-empty, and all companies
     * otherwise. Each company becomes a folder with parentId null, fid set to the company's root
     * folder id, and the company's CPID, capabilities and feed flag. The filter is applied to that
     * root folder through folderContainsQuery.
     */
    public static List<AttachmentFolder> getCompanyFolders(
            int tipoCartella, String idCompany, String filtro) {
        List<AttachmentFolder> compFoldersList = new ArrayList<>();
        List<Company> companiesList = new ArrayList<>();

        if (tipoCartella == 0 && idCompany != null && !idCompany.isEmpty()) {
            companiesList.add(CompanyDataSource.getCompanyById(idCompany));
        } else {
            companiesList = CompanyDataSource.getAllCompany();
        }
        if (companiesList != null && companiesList.size() > 0) {
            for (int i = 0; i < companiesList.size(); i++) {
                Company com = companiesList.get(i);

                AttachmentFolder afCompFake = new AttachmentFolder();
                afCompFake.name = com.companyName;
                afCompFake.fid = com.rootFolderId;
                afCompFake.parentId = null;
                afCompFake.cpid = com.CPID;
                afCompFake.capabilities = com.RootCapabilities;
                afCompFake.isNewFeed = com.isNewFeed;

                if (filtro == null || filtro.isEmpty() ||
                        AttachmentFolderDataSource.folderContainsQuery(afCompFake.fid, filtro)) {
                    compFoldersList.add(afCompFake);
                }
            }
        }

        if (companiesList != null) {
            companiesList.clear();
        }

        return compFoldersList;
    }

    public static boolean isImageExtension(String ext) {
        // Matching is case-insensitive, and ext must be non-null.
        switch (ext.toLowerCase()) {
            case "jpg":
            case "jpeg":
            case "gif":
            case "bmp":
            case "png":
            case "tif":
            case "tiff":
                return true;
            default:
                return false;
        }
    }

    public static boolean isViewableExtension(String ext) {
        // A file counts as viewable if it is a PDF or any image type accepted by isImageExtension.
        return ext.equalsIgnoreCase("pdf") || isImageExtension(ext);
    }

    private static boolean isVideoArchiveMode() {
        return App.getInstance().state.currentScreen.equals("VIDEO_ARCHIVES");
    }

    /*
    * Legge i byte di un file in baseFolder
    * */
    public static byte[] readFileBytes(Context context, String fileName) {
        try {
            String tempDir = LocalFileManager.getBaseDir(context);
            String filePath = tempDir + "/" + fileName;

            File file = new File(filePath);

            if(file.exists()){
                byte[] bytes = new byte[(int)file.length()];

                InputStream iss = new FileInputStream(file);
                try (BufferedInputStream bis = new BufferedInputStream(iss)) {
                    bis.read(bytes, 0, bytes.length);
                }

                return bytes;
            }
        } catch (Exception e) {
            Log.e("CDALOG", String.format("Error reading file bytes: %s", e.getMessage()));
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Decodes the whole content as UTF-8. Returns null if opening or reading fails.
     */
    public static String readUriText(Context context, Uri uri) {
        String textContent = null;

        InputStream is = null;
        try {
            is = context.getContentResolver().openInputStream(uri);
            byte[] inputData = readAllBytes(is);

            textContent = new String(inputData, StandardCharsets.UTF_8);
            Log.e("CDALOG", textContent);
        } catch (Exception e) {
            Log.e("CDALOG", e.getMessage());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e("CDALOG", e.getMessage());
                }
            }
        }

        return textContent;
    }

    /**
     * Lines are joined without separators, so line breaks are lost, and the reader uses the
     * default charset. A missing file or an error gives an empty string.
     */
    public static String readFileContent(Context context, String fileName) {
        String content = "";

        try {
            String tempDir = LocalFileManager.getBaseDir(context);
            String filePath = tempDir + "/" + fileName;

            File file = new File(filePath);

            if (file.exists()) {
                try (InputStream inputStream = new FileInputStream(file)) {
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    StringBuilder stringBuilder = new StringBuilder();

                    String receiveString = "";
                    while ((receiveString = bufferedReader.readLine()) != null) {
                        stringBuilder.append(receiveString);
                    }

                    content = stringBuilder.toString();
                }
            }
        }
        catch (Exception e) {
            Log.e("CDALOG", "Error reading file content: %s" + e.toString());
        }

        return content;
    }

    /**
     * Reads from the downloads folder instead of the base folder, with the same line joining as
     * readFileContent. If reading throws, control skips the delete, so the file is kept.
     */
    public static String readAndDeleteFile(Context context, String fileName) {
        String content = "";

        try {
            String tempDir = LocalFileManager.getDownloadsDir(context);
            String filePath = tempDir + "/" + fileName;

            File file = new File(filePath);

            if (file.exists()) {
                try (InputStream inputStream = new FileInputStream(file)) {
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    StringBuilder stringBuilder = new StringBuilder();

                    String receiveString = "";
                    while ((receiveString = bufferedReader.readLine()) != null) {
                        stringBuilder.append(receiveString);
                    }

                    content = stringBuilder.toString();
                }
                file.delete();
            }
        }
        catch (Exception e) {
            Log.e("CDALOG", "Error reading file content: %s" + e.toString());
        }

        return content;
    }

    /*
    * Scrive il contenuto di un byte[] in baseFolder / fileName
    * */

    public static boolean writeFileBytes(Context context, String fileName, byte[] content){
        // A null content returns false without touching the disk; any exception during the write
        // also gives false.
        boolean ok = true;

        if(content == null)
            return false;

        String filePath = LocalFileManager.getBaseDir(context) + "/" + fileName;

        FileOutputStream fos = null;

        try{
            File file = new File(filePath);

            String path = file.getPath();
            final File dir = new File(path);

            if(!dir.exists())
                dir.mkdirs();

            // Any existing file is deleted first, then the content is written from scratch.
            if (file.exists())
                file.delete();

            fos= new FileOutputStream(file);

            fos.write(content);
            fos.flush();
            fos.close();
            // Setting fos to null after the close keeps the catch block from closing the stream a
            // second time.
            fos = null;


        } catch(Exception e) {
            ok = false;
            e.printStackTrace();
            Log.e("CDALOG", e.getMessage());
            if(fos != null) {
                // Close the writer
                try {
                    fos.close();
                } catch(Exception ex) {
                    Log.e("CDALOG", ex.getMessage());
                    ex.printStackTrace();
                    ok = false;
                }
            }
        }

        return ok;
    }
}
