/*
 * Models a document attachment and rebuilds it from server JSON. fromJSON fills each field in its
 * own try block, so a missing or wrongly typed key only falls back to that field's default. When
 * base64 content is present, fromJSON also writes it to local storage through LocalFileManager and
 * may stamp localDownloadDate. Later checks compare localDownloadDate, modifiedDate, revision
 * dates and the local file's date to decide freshness, the status dot colour and the newest
 * revision. Validity and permission checks query MeetingDataSource, CompanyDataSource and
 * CapabilityDataSource, and the WidgetItem methods expose id, title, description, date, icon and a
 * JSON of flags to the widget view.
 */
package com.dornetix.cda.Models;

import android.util.Base64;
import android.util.Log;

import com.dornetix.cda.App;
import com.dornetix.cda.CustomView.CdaWidgetView;
import com.dornetix.cda.DataSource.CapabilityDataSource;
import com.dornetix.cda.DataSource.CompanyDataSource;
import com.dornetix.cda.DataSource.MeetingDataSource;
import com.dornetix.cda.Helpers.LocalFileManager;
import com.dornetix.cda.Helpers.ServerVersionChecker;
import com.dornetix.cda.Utils.Constants;
import com.dornetix.cda.Utils.DateUtils;
import com.dornetix.cda.Utils.FileUtils;
import com.dornetix.cda.Utils.StringUtils;
import com.dornetix.cda3.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Attachment implements CdaWidgetView.WidgetItem {

    // Id univoco allegato
    public String atid;

    // Id univoco della versione dell'allegato
    public String hatid;

    // Disponibilità
    public int availability;

    // Id univoco dell'azienda
    public String cpid;

    // Azienda associata
    public Company company;

    // Id univoco dell'utente creatore
    public String creatorID;

    // Nome completo del creatore
    public String creatorName;

    // Eventuale descrizione dell'allegato
    public String descr;

    // Estensione del file
    public String extension;

    // Dimensione in bytes
    public int fileSize;

    // Nome utente che ha modificato il file
    public String modifiedName;

    // Nome del file
    public String name;

    // Stato
    public int status;

    // Ore di validità post meeting
    public int validityHourAfterMeeting;

    // Ore di validità pre meeting
    public int validityHourBeforeMeeting;

    // Tipo di validità
    public int validityType;

    // Id di sincronizzazione
    public String syncID;

    // Indica se il file è posizionato nei preferiti per l'utente
    public boolean isStar;

    // Indica se lo stato dei preferiti è cambiato
    public boolean isStarChanged;

    // Data cambio stato preferiti
    public String starChangedDate;

    // Indica se sono previste versioni specifiche per utente
    public boolean hasPersonalVersions;

    // Motivo del cambiamento
    public String changeMotivation;

    // Versione dell'allegato
    public String versionLabel;

    // Indica se la versione corrente è quella definitiva
    public boolean isFinal;

    // Indica se siamo in presenza di una bozza. true -> bozza, false -> versione definitiva
    public boolean isDraft;

    // Data creazione
    public Date creationDate;

    // Data scadenza
    public Date expirationDate;

    // Data ultima sincronizzazione
    public Date lastSyncDate;

    // Data ultima apertura
    public Date lastOpenDate;

    // Data ultima modifica
    public Date modifiedDate;

    // Data inizio validità
    public Date validFrom;

    // Data fine validità
    public Date validTo;

    // Id univoco della cartella in cui è contenuto il file
    public String folderId;

    // Id univoco della riunione associata (possibilmente vuoto)
    public String meetingId;

    // Id univoco del punto all'ordine del giorno associato (possibilmente vuoto)
    public String meetingPointId;

    // Tipo di allegato
    public int attachmentType;

    // Indica se il file deve essere disponibile offline
    public boolean serveOffline;

    // Priorità (default 1)
    public int priority;

    // Indica se è necessario firmare il documento
    public boolean needSignature;

    // Indica se l'utente corrente ha già firmato il documento
    public boolean isSignedCurrentUser = false;

    // tipo firma
    public int typeSignature;

    // Indica se il file supporta l'audio/video streaming
    public boolean forStreaming;

    // Indica se il file è pronto per l'audio/video streaming
    public boolean readyForStreaming;

    // Durata in secondi dei video
    public int duration;

    // Ultima posizione registrata per il file dall'utente
    public int lastPosition;

    // Indica a che pagina del documento è stato fermato l'utente
    public int lastPageSeen;

    // Indica se il file è sincronizzato
    public boolean isSynch;

    // Data ultimo download del file
    public Date localDownloadDate;

    // Capabilities associate al file
    public List<Capability> capabilities;

    // Contenuto del file in Base64
    public String b64Content;

    // Contenuto del file
    public byte[] dataContent;

    // Versioni associate al file
    public List<AttachmentVersion> attachmentVersions;

    // Tag associati all'allegato
    public List<String> tags;

    // Cartella associata all'allegato
    public AttachmentFolder folder;

    // Contenuto dell'overview del file allegato
    public String overviewContent;

    // Flag per riconoscere se il file necessita di un overview
    public boolean hasOverview;

    // Indica se siamo in presenza di un nuovo ultimo aggiornamento per l'attachment
    public boolean isNewFeed;
    /**
     * Not read from JSON: fromJSON derives it from status, true only when status is 2, and
     * getOtherInfo publishes it as the "Lock" flag.
     */
    public boolean isPrivate;
    public boolean principalLastDocument;

    /**
     * Builds an attachment locally rather than from the server, with its bytes taken from
     * LocalFileManager.readReport for the same id. The type is 100 when meetingPointId is blank
     * and 90 when a point id is given; isManuallyCreated recognises exactly these two values.
     */
    public static Attachment createManualAttachment(String atId, String title, String meetingId, String meetingPointId, String extension) {

        Attachment attachment = new Attachment();
        attachment.atid = atId;
        attachment.name = title;
        attachment.meetingId = meetingId;
        attachment.meetingPointId = meetingPointId;
        attachment.extension = extension;
        attachment.attachmentType = StringUtils.isBlank(meetingPointId) ? 100 : 90;

        byte[] reportBytes = LocalFileManager.readReport(atId);
        attachment.dataContent = reportBytes;


        return attachment;
    }

    /**
     * Lists start empty so callers can append without a null check; fromJSON may later replace
     * tags and capabilities with null when their keys are missing or, for tags, when the array is
     * empty.
     */
    public Attachment() {
        tags = new ArrayList<>();
        attachmentVersions = new ArrayList<>();
        capabilities = new ArrayList<>();
    }

    /**
     * Equality depends on atid alone, so two objects holding different versions (hatid) of the
     * same attachment compare equal. The receiver's atid must be non-null; fromJSON stores ""
     * rather than null when the id is missing.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof Attachment) {
            return atid.equals(((Attachment) o).atid);
        } else {
            return false;
        }
    }

    /**
     * A null array gives null and an empty array gives an empty list. Elements that fromJSON turns
     * into null are skipped, but any exception, such as a non-object element, discards the whole
     * list and returns null. getDeleted instead drops only the failing element.
     */
    public static List<Attachment> fromJSON(JSONArray jsonArray) {

        if (jsonArray == null) {
            return null;
        }

        List<Attachment> result = new ArrayList<>();

        try {
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    Attachment attachment = Attachment.fromJSON(jsonObject);
                    if (attachment != null) {
                        result.add(attachment);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("CDALOG", "Error deserializing attachment list");
            result = null;
        }

        return result;
    }

    /**
     * A null object gives null. Strings default to "", numbers to 0, dates and the folder, meeting
     * and point ids to null, and ids are upper-cased. Parsing can write a file to disk as a side
     * effect when B64Content is present.
     */
    public static Attachment fromJSON(JSONObject jsonObject) {

        if (jsonObject == null)
            return null;

        Attachment result = new Attachment();

        try {

            try {
                // The ATIDv3 key is used only when the server supports 3.0.0 and the key is
                // present; otherwise ATID is read. Either value is upper-cased.
                boolean atidv3 = ServerVersionChecker.isVersionSupported("3.0.0") && jsonObject.has("ATIDv3");
                result.atid = jsonObject.getString(!atidv3 ? "ATID" : "ATIDv3").toUpperCase();
            } catch (Exception e) {
                result.atid = "";
            }

            try {
                result.hatid = jsonObject.getString("HATID").toUpperCase();
            } catch (Exception e) {
                result.hatid = "";
            }

            try {
                result.availability = jsonObject.getInt("Availability");
            } catch (Exception e) {
                result.availability = 0;
            }

            try {
                result.cpid = jsonObject.getString("CPID").toUpperCase();
            } catch (Exception e) {
                result.cpid = "";
            }

            try {
                result.creatorID = jsonObject.getString("CreatorID").toUpperCase();
            } catch (Exception e) {
                result.creatorID = "";
            }

            // Joined as "First Last"; if either part is missing, the whole name falls back to "",
            // not to the part that was found.
            try {
                result.creatorName = String.format("%s %s",
                        jsonObject.getString("CreatorFirstName"),
                        jsonObject.getString("CreatorLastName"));
            } catch (Exception e) {
                result.creatorName = "";
            }

            try {
                result.descr = jsonObject.getString("Description");
            } catch (Exception e) {
                result.descr = "";
            }

            try {
                result.extension = jsonObject.getString("Extension");
            } catch (Exception e) {
                result.extension = "";
            }

            try {
                result.fileSize = jsonObject.getInt("FileSize");
            } catch (Exception e) {
                result.fileSize = 0;
            }

            try {
                result.modifiedName = jsonObject.getString("ModifiedName");
            } catch (Exception e) {
                result.modifiedName = "";
            }

            try {
                result.name = jsonObject.getString("Name");
            } catch (Exception e) {
                result.name = "";
            }

            try {
                result.status = jsonObject.getInt("Status");
            } catch (Exception e) {
                result.status = 0;
            }

            try {
                result.validityHourAfterMeeting = jsonObject.getInt("ValidityHourAfterMeeting");
            } catch (Exception e) {
                result.validityHourAfterMeeting = 0;
            }

            try {
                result.validityHourBeforeMeeting = jsonObject.getInt("ValidityHourBeforeMeeting");
            } catch (Exception e) {
                result.validityHourBeforeMeeting = 0;
            }

            try {
                result.validityType = jsonObject.getInt("ValidityType");
            } catch (Exception e) {
                result.validityType = 0;
            }

            try {
                result.syncID = jsonObject.getString("SyncID");
            } catch (Exception e) {
                result.syncID = "";
            }

            try {
                result.isStar = jsonObject.getBoolean("IsFavourite");
            } catch (Exception e) {
                result.isStar = false;
            }

            // Starring is taken from the server as-is, so the local change tracking restarts clean
            // on every parse.
            result.isStarChanged = false;

            result.starChangedDate = "";

            try {
                result.changeMotivation = jsonObject.getString("ChangeMotivation");
            } catch (Exception e) {
                result.changeMotivation = "";
            }

            try {
                result.versionLabel = jsonObject.getString("VersionLabel");
            } catch (Exception e) {
                result.versionLabel = "";
            }

            // CreationDate and ModifiedDate are parsed with parseUtcDate, while the other date
            // fields use parseIsoDate.
            try {
                result.creationDate = DateUtils.parseUtcDate(jsonObject.getString("CreationDate"));
            } catch (Exception e) {
                result.creationDate = null;
            }

            try {
                result.expirationDate = DateUtils.parseIsoDate(jsonObject.getString("ExpirationDate"));
            } catch (Exception e) {
                result.expirationDate = null;
            }

            try {
                result.lastSyncDate = DateUtils.parseIsoDate(jsonObject.getString("LastSyncDate"));
            } catch (Exception e) {
                result.lastSyncDate = null;
            }

            try {
                result.lastOpenDate = DateUtils.parseIsoDate(jsonObject.getString("LastOpenDate"));
            } catch (Exception e) {
                result.lastOpenDate = null;
            }

            try {
                result.modifiedDate = DateUtils.parseUtcDate(jsonObject.getString("ModifiedDate"));
            } catch (Exception e) {
                result.modifiedDate = null;
            }

            try {
                result.validFrom = DateUtils.parseIsoDate(jsonObject.getString("ValidFrom"));
            } catch (Exception e) {
                result.validFrom = null;
            }

            try {
                result.validTo = DateUtils.parseIsoDate(jsonObject.getString("ValidTo"));
            } catch (Exception e) {
                result.validTo = null;
            }

            try {
                result.folderId = jsonObject.getString("FID").toUpperCase();
            } catch (Exception e) {
                result.folderId = null;
            }

            try {
                result.meetingId = jsonObject.getString("MeetingID").toUpperCase();
            } catch (Exception e) {
                result.meetingId = null;
            }

            try {
                result.meetingPointId = jsonObject.getString("MeetingPointID").toUpperCase();
            } catch (Exception e) {
                result.meetingPointId = null;
            }

            try {
                result.attachmentType = jsonObject.getInt("AttachmentType");
            } catch (Exception e) {
                result.attachmentType = 0;
            }

            try {
                result.serveOffline = jsonObject.getBoolean("ServeOffline");
            } catch (Exception e) {
                result.serveOffline = false;
            }

            try {
                result.priority = jsonObject.getInt("Priority");
            } catch (Exception e) {
                // The default priority is 1, not 0.
                result.priority = 1;
            }

            // verifica se c'è bisogno di una firma sull'allegato
            try {
                result.needSignature = jsonObject.getBoolean("NeedSignature");
            } catch (Exception e) {
                result.needSignature = false;
            }

            // verifica tipo di firma
            try {
                result.typeSignature = jsonObject.getInt("UserSign");
            } catch (Exception e) {
                result.typeSignature = 0;
            }

            try {
                result.forStreaming = jsonObject.getBoolean("ForStreaming");
            } catch (Exception e) {
                result.forStreaming = false;
            }

            try {
                result.readyForStreaming = jsonObject.getBoolean("ReadyForStreaming");
            } catch (Exception e) {
                result.readyForStreaming = false;
            }

            try {
                result.duration = jsonObject.getInt("Duration");
            } catch (Exception e) {
                result.duration = 0;
            }

            try {
                result.lastPosition = jsonObject.getInt("LastPosition");
            } catch (Exception e) {
                // -1 marks a missing position, so it can be told apart from a real position of 0.
                result.lastPosition = -1;
            }

            try {
                // The server value is stored zero-based: LastPageSeen 5 becomes 4, and 0 or a
                // negative value becomes 0.
                int pageSeen = jsonObject.getInt("LastPageSeen");
                result.lastPageSeen = pageSeen > 0 ? pageSeen - 1 : 0;
            } catch (Exception e) {
                result.lastPageSeen = 0;
            }

            try {
                // atid and cpid must already be parsed, because they are handed to every parsed
                // capability.
                result.capabilities = Capability.fromJSON(jsonObject.getJSONArray("Capabilities"), result.atid, result.cpid);
            } catch (Exception e) {
                result.capabilities = null;
            }

            try {
                // An empty array also gives null here, since getTags returns null for no elements.
                result.tags = Attachment.getTags(jsonObject.getJSONArray("Tags"));
            } catch (Exception e) {
                result.tags = null;
            }

            try {
                // On failure only a log entry is written, so attachmentVersions keeps the
                // constructor's empty list instead of becoming null.
                result.attachmentVersions = AttachmentVersion.fromJSON(jsonObject.getJSONArray("Revisions"));
            } catch (Exception e) {
                Log.e("CDALOG", "Error extracting versions attachment versions:" + e.getMessage());
            }

            try {
                result.isNewFeed = jsonObject.getBoolean("IsNewFeed");
            } catch (Exception e) {
                result.isNewFeed = false;
            }

            result.isPrivate = result.status == 2;

            try {
                // A missing B64Content throws here, which leaves dataContent and localDownloadDate
                // null. Decoding happens before any write, so nothing reaches disk when the key is
                // absent.
                result.dataContent = Base64.decode(jsonObject.getString("B64Content"), Base64.DEFAULT);
                // Viewable extensions are stored under their own extension. Others are stored as
                // "pdf" when the server is at least 4.6.0 and the file is not being opened in
                // another app (isSyncing), the same gate used by canBeConvertedInPdf.
                if (FileUtils.isViewableExtension(result.extension) || (ServerVersionChecker.isVersionSupported("4.6.0") && !App.getInstance().state.isSyncing)) {
                    if(FileUtils.isViewableExtension(result.extension)) {
                        LocalFileManager.writeAttachment(result.atid, result.dataContent, result.extension);
                    } else {
                        LocalFileManager.writeAttachment(result.atid, result.dataContent, "pdf");
                    }
                    result.localDownloadDate = new Date();
                } else {
                    // Written under its own extension, and localDownloadDate stays unset, so
                    // hasBeenDownloaded and isUpdated report false for this attachment.
                    LocalFileManager.writeAttachment(result.atid, result.dataContent, result.extension);
                }
            } catch (Exception e) {
                result.dataContent = null;
                result.localDownloadDate = null;
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                Log.e("CDALOG", "OUT OF MEMORY ERROR!!!");
            }

        } catch (Exception e) {
            Log.e("CDALOG", "Error deserializing attachment");
            result = null;
        }

        return result;
    }

    /**
     * An empty array gives null rather than an empty list. The declared exception lets fromJSON
     * fall back to null tags when an element is not a string.
     */
    public static List<String> getTags(JSONArray jsonArray) throws Exception {
        if (jsonArray.length() == 0) {
            return null;
        } else {
            List<String> result = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                result.add(jsonArray.getString(i));
            }
            return result;
        }
    }

    /**
     * Parses elements through fromJSON, so present content is written to disk here too. A null
     * array gives an empty list, and each failing element is logged and skipped.
     */
    public static List<Attachment> getDeleted(JSONArray jsonArray) {

        List<Attachment> result = new ArrayList<>();

        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    Attachment attachment = Attachment.fromJSON(jsonObject);
                    if (attachment != null) {
                        result.add(attachment);
                    }
                } catch (Exception e) {
                    Log.e("CDALOG", "Error parsing deleted attachment");
                }
            }
        }

        return result;
    }

    /**
     * A meeting with status 10 grants viewing without any capability lookup. A null meeting falls
     * through to the "CanView" capability check on atid.
     */
    public boolean checkCapabilityCanViewAttachement(Meeting meeting) {
        // con la riunione in stato 10 l'allegato è sempre visibile
        if (meeting != null && meeting.status == 10) {
            return true;
        }

        return CapabilityDataSource.canUserPerformActionOnAttachment(atid, "CanView");
    }

    /**
     * Chooses the rule from validityType and compares it against the current instant.
     */
    public boolean checkAttachmentValidityInTime() {

        boolean result = false;

        Date currentDate = new Date();

        switch (validityType) {
            // Both bounds are required and both are exclusive: an instant exactly at validFrom or
            // validTo counts as not valid.
            case 1:
                result = validFrom != null && validTo != null && currentDate.after(validFrom) && currentDate.before(validTo);
                break;
            // The window opens validityHourBeforeMeeting hours before the effective start, or the
            // scheduled start when no effective start exists. Once the window is open, the
            // attachment stays valid indefinitely unless effectiveEndDate is set. In that case the
            // window closes validityHourAfterMeeting hours after endDate. Example: start 10:00
            // with 2 hours before opens the window at 08:00; endDate 12:00 with 3 hours after
            // closes it at 15:00. An unknown meeting gives false.
            case 2:
                Meeting myMeeting = MeetingDataSource.getMeetingById(meetingId);
                if (myMeeting != null) {
                    Calendar d = Calendar.getInstance();
                    d.setTime(myMeeting.startDate);
                    if (myMeeting.effectiveStartDate != null) {
                        d.setTime(myMeeting.effectiveStartDate);
                    }
                    d.add(Calendar.HOUR, -validityHourBeforeMeeting);
                    if (currentDate.after(d.getTime())) {
                        if (myMeeting.effectiveEndDate != null) {
                            d.setTime(myMeeting.endDate);
                            d.add(Calendar.HOUR, validityHourAfterMeeting);
                            result = currentDate.before(d.getTime());
                        } else {
                            result = true;
                        }
                    }
                }
                break;
            // Valid only while the linked meeting has status 30; a missing meeting gives false.
            case 3:
                Meeting _m = MeetingDataSource.getMeetingById(meetingId);
                if (_m != null && _m.status == 30) {
                    result = true;
                }
                break;
            // Any other type, including the default 0 given when ValidityType is missing, is
            // always valid.
            default:
                result = true;
                break;
        }

        return result;
    }

    /**
     * Maps typeSignature, read from "UserSign", to a colour resource id, not a colour value: 1
     * gives lime, 2 gives CDARed, and anything else gives grey.
     */
    public int getColorIconSignature(){
        int c;

        switch (typeSignature){
            case 1:
                c = R.color.lime;
                break;

            case 2:
                c = R.color.CDARed;
                break;

            default:
                c = R.color.greyC;
        }

        return c;
    }

    /**
     * Returns false when the file was never downloaded, when the attachment was modified after the
     * download, or when any revision's modifiedDate is later than the download. Equal instants
     * count as updated and revisions without a date are ignored. Example: downloaded 09:00,
     * attachment modified 08:00, a revision at 10:00 gives false.
     */
    public boolean isUpdated() {

        if (localDownloadDate == null) {
            return false;
        }

        if (modifiedDate != null && localDownloadDate.before(modifiedDate)) {
            return false;
        }

        if (attachmentVersions != null) {
            for (int i = 0; i < attachmentVersions.size(); i++) {
                if (attachmentVersions.get(i).modifiedDate != null && attachmentVersions.get(i).modifiedDate.after(localDownloadDate)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Scans revisions in list order. The first revision not older than the attachment's
     * modifiedDate becomes the candidate, and later ones replace it only when strictly newer, so
     * ties keep the earlier entry. Example: attachment at 10:00 and revisions 09:00, 10:00, 11:00,
     * 11:00 give the first 11:00 entry. The attachment's modifiedDate and the compared revision
     * dates must be non-null. Returns null when the list is null or no revision qualifies.
     */
    public AttachmentVersion getNewerVersion() {
        AttachmentVersion result = null;
        if(attachmentVersions != null) {
            boolean first = false;

            for(int i = 0; i < attachmentVersions.size(); i++) {
                if(!first) {
                    //prendo come versione più aggiornata la prima in cui la data di modifica
                    // sia maggiore o uguale della data di modifica dell'allegato
                    if(!attachmentVersions.get(i).modifiedDate.before(modifiedDate)) {
                        result = attachmentVersions.get(i);
                        first = true;
                    }
                } else {
                    //per le successive qualsiasi versione con data di modifica posteriore
                    //alla attuale versione più recente
                    if(attachmentVersions.get(i).modifiedDate.after(result.modifiedDate)) {
                        result = attachmentVersions.get(i);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Uses the same selection as getNewerVersion, then loads the chosen revision's bytes by avid
     * into that list element. A null result therefore means either that no revision qualified or
     * that its file could not be read.
     */
    public AttachmentVersion getNewerVersionWithContent() {
        AttachmentVersion result = null;
        if(attachmentVersions != null) {
            boolean first = false;

            for(int i = 0; i < attachmentVersions.size(); i++) {
                if(!first) {
                    //prendo come versione più aggiornata la prima in cui la data di modifica
                    // sia maggiore o uguale della data di modifica dell'allegato
                    if(!attachmentVersions.get(i).modifiedDate.before(modifiedDate)) {
                        result = attachmentVersions.get(i);
                        first = true;
                    }
                } else {
                    //per le successive qualsiasi versione con data di modifica posteriore
                    //alla attuale versione più recente
                    if(attachmentVersions.get(i).modifiedDate.after(result.modifiedDate)) {
                        result = attachmentVersions.get(i);
                    }
                }
            }
            if(first) {
                result.dataContent = LocalFileManager.readVersion(result.avid);
                if(result.dataContent == null) {
                    result = null;
                }
            }
        }
        return result;
    }

    /**
     * Uses the same selection and stores the bytes on the chosen revision. Returns false only when
     * a qualifying revision exists and readVersion gives null; with no list or no qualifying
     * revision there is nothing to load, so it returns true.
     */
    public boolean loadNewerVersionContent() {
        if(attachmentVersions != null) {
            boolean first = false;

            AttachmentVersion result = null;
            for(int i = 0; i < attachmentVersions.size(); i++) {
                if(!first) {
                    //prendo come versione più aggiornata la prima in cui la data di modifica
                    // sia maggiore o uguale della data di modifica dell'allegato
                    if(!attachmentVersions.get(i).modifiedDate.before(modifiedDate)) {
                        result = attachmentVersions.get(i);
                        first = true;
                    }
                } else {
                    //per le successive qualsiasi versione con data di modifica posteriore
                    //alla attuale versione più recente
                    if(attachmentVersions.get(i).modifiedDate.after(result.modifiedDate)) {
                        result = attachmentVersions.get(i);
                    }
                }
            }
            if(first) {
                result.dataContent = LocalFileManager.readVersion(result.avid);
                return result.dataContent != null;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * These are the two types that createManualAttachment assigns.
     */
    public boolean isManuallyCreated() {
        return this.attachmentType == 100 || this.attachmentType == 90;
    }

    /**
     * A null or empty user id is refused. A linked meeting that is locked or deleted forbids
     * deletion even for the creator. Otherwise only the creator may delete, and any exception from
     * the meeting lookup yields false.
     */
    public boolean canBeDeleted(String userId) {
        if (userId == null || userId.isEmpty()) {
            return false;
        }

        try {
            if (meetingId != null && !meetingId.isEmpty()) {
                if (MeetingDataSource.isMeetingLockedOrDeleted(meetingId)) {
                    return false;
                }
            }

            if (creatorID != null && creatorID.equals(userId)) {
                return true;
            }
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Requires a server of at least 4.6.0, no opening in another app (isSyncing), and an extension
     * in the supported list.
     */
    public boolean canBeConvertedInPdf() {
        if (ServerVersionChecker.isVersionSupported("4.6.0") && !App.getInstance().state.isSyncing)
            return Constants.ESTENSIONI_SUPPORTATE.contains(extension);
        else
            return false;
    }

    /**
     * Packs the widget flags into a JSON string. DotID is a drawable resource id and computing it
     * can check the local file. Returns null if building the JSON fails.
     */
    @Override
    public String getOtherInfo() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("Star", isStar);
            obj.put("Lock", isPrivate);
            obj.put("DotID", getIdBackgroundDot());
            obj.put("NewFeed", isNewFeed);
        } catch (JSONException e) {
            Log.e(Attachment.class.getSimpleName(), "Errore creazione JSON: " + e.getMessage());
            return null;
        }

        return obj.toString();
    }

    @Override
    public String getId() {
        return atid;
    }

    @Override
    public String getTitle() {
        return name;
    }

    /**
     * Shows the meeting subject when a meeting id is valid and the company name otherwise; a
     * failed lookup gives "" rather than null.
     */
    @Override
    public String getDesctiption() {
        if (StringUtils.isValid(meetingId)) {
            Meeting meeting = MeetingDataSource.getMeetingById(meetingId);
            return meeting != null ? meeting.subject : "";
        } else {
            Company company = CompanyDataSource.getCompanyById(cpid);
            return company != null ? company.companyName : "";
        }
    }

    /**
     * May be null when the server sent no LastOpenDate or it failed to parse.
     */
    @Override
    public Date getDate() {
        return lastOpenDate;
    }

    @Override
    public int getIdIcon() {
        return getIdIconAttachment();
    }

    // restituisce l'id dell'icona allegato
    public int getIdIconAttachment() {
        int icon = R.mipmap.ic_document;
        // The match is exact and case-sensitive, so "PDF" or an unlisted extension keeps the
        // generic document icon. A null extension cannot be switched on; fromJSON stores "" when
        // the key is missing.
        switch (extension) {
            case "doc":
            case "docx":
                icon = R.mipmap.ic_document_doc;
                break;
            case "ppt":
            case "pptx":
                icon = R.mipmap.ic_document_ppt;
                break;
            case "xls":
            case "xlsx":
                icon = R.mipmap.ic_document_xls;
                break;
            case "pdf":
                icon = R.mipmap.ic_document_pdf;
                break;
            case "png":
            case "jpg":
                icon = R.mipmap.ic_document_img;
                break;
            case "txt":
                icon = R.mipmap.ic_document_txt;
                break;
            case  "mp4":
                icon = R.drawable.ic_document_video;
                break;
        }
        return icon;
    }

    // restituisce l'id dell'icona allegato
    public int getIdCircleIconAttachment() {
        int icon = R.mipmap.ic_document;
        // There is no mp4 case here, so videos get the generic circle icon, unlike
        // getIdIconAttachment.
        switch (extension) {
            case "doc":
            case "docx":
                icon = R.mipmap.ic_circle_document_doc;
                break;
            case "ppt":
            case "pptx":
                icon = R.mipmap.ic_circle_document_ppt;
                break;
            case "xls":
            case "xlsx":
                icon = R.mipmap.ic_circle_document_xls;
                break;
            case "pdf":
                icon = R.mipmap.ic_circle_document_pdf;
                break;
            case "png":
            case "jpg":
                icon = R.mipmap.ic_circle_document_img;
                break;
            case "txt":
                icon = R.mipmap.ic_circle_document_txt;
                break;
        }
        return icon;
    }

    // restituisce l'id della colore di sfondo dei dotImage per un allegato
    public int getIdBackgroundDot() {

        // Blue is the default, and it is also kept when a local file exists but is older than
        // modifiedDate.
        int dotId = R.drawable.circle_color_blue;

        // The synced branch needs both dates. For example, a download at 10:00 against a
        // modification at 11:00 gives blue, while 11:00 or later gives green.
        if (isSynch && localDownloadDate != null && modifiedDate != null) {
            // file sincronizzato: blu se il download locale è precedente alla modifica, altrimenti verde
            if (!localDownloadDate.equals(modifiedDate) && !localDownloadDate.after(modifiedDate)) {
                return dotId;
            }
            return R.drawable.circle_green;
        }

        // Without synced dates the local file decides: no file gives a white dot with grey border,
        // and a file at least as new as modifiedDate gives yellow.
        if (LocalFileManager.attachmentExists(atid, extension)) {
            if (isOriginalUpdated()) {
                dotId = R.drawable.circle_yellow;
            }
        } else {
            dotId = R.drawable.circle_color_white_border_grey;
        }

        return dotId;
    }

    /**
     * Compares the stored file's own date from LocalFileManager, not localDownloadDate. A file
     * dated 11:00 against a modification at 11:00 counts as current. A missing modifiedDate counts
     * as current when the file exists, and a missing file gives false.
     */
    public boolean isOriginalUpdated() {
        if (LocalFileManager.attachmentExists(atid, extension)) {
            if (this.modifiedDate != null) {
                return !LocalFileManager.getAttachmentDate(atid, extension).before(this.modifiedDate);
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Within this class, only the branch in fromJSON that stores a viewable or pdf-converted copy
     * sets localDownloadDate.
     */
    public boolean hasBeenDownloaded() {
        return this.localDownloadDate != null;
    }
}
