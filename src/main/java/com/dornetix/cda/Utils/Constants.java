package com.dornetix.cda.Utils;

import java.util.Arrays;
import java.util.Collection;

public class Constants {

    // Extensions the server can convert to PDF (from 4.6.0, see Attachment.canBeConvertedInPdf).
    public static final Collection<String> ESTENSIONI_SUPPORTATE = Arrays.asList(
            "doc", "docx", "rtf", "odt", "txt", "xls", "xlsx", "ods", "csv", "ppt", "pptx", "pps", "ppsx", "odp");

    public enum ConnectionState {
        CONNECTED,
        CONNECTING,
        NO_CONNECTION
    }

    // Capabilities given to an attachment the user uploads.
    public static class CapabilityNames {
        public static final String[] names = new String[]{
                "CanView", "CanNote", "CanPrint", "CanSaveOnLocal", "CanSendViaEmail", "CanShareDocuments"};
    }

    // Folder names below the app's files dir (themes) and below getBaseDir/<serverGuid>/<pid>.
    public static class FolderNames {
        public static final String downloadsFolder = "downloads";
        public static final String versionsFolder = "versions";
        public static final String notesFolder = "notes";
        public static final String tempFolder = "temp";
        public static final String themesFolder = "themes";
    }

    /**
     * ServerVersionChecker reads every field declared here as a String and stores, per version,
     * whether the server reaches it; each version passed to isVersionSupported must be declared.
     */
    public static class ServerVersion {
        public final String V2_6_0 = "2.6.0";
        public final String V3_0_0 = "3.0.0";
        public final String V3_5_21 = "3.5.21";
        public final String V3_6_11 = "3.6.11";
        public final String V3_7_3 = "3.7.3";
        public final String V3_7_9 = "3.7.9";
        public final String V3_7_10 = "3.7.10";
        public final String V4_0_0 = "4.0.0";
        public final String V4_5_4 = "4.5.4";
        public final String V4_6_0 = "4.6.0";
        public final String V4_6_7 = "4.6.7";
        public final String V4_9_9 = "4.9.9";
    }
}
