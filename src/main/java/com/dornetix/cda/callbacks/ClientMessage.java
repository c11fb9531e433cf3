/*
 * Builds the JSON messages this client sends to the share server. Each static sender fills a fresh
 * instance with the owner pid from app.state.principal, requestTypeId 2, a fixed messageId and an
 * ordered list of string parameters, then hands it to app.state.shareSocket.sendMessage.
 * createInitMessage is different: it returns its handshake message unsent, with requestTypeId 0.
 * Several senders also update shared flags on app.state (isSearchActive, selectedTags,
 * syncPending, showHidden), and these flags tie lock-screen and screen-sharing calls together.
 * Every sender catches any exception and logs it under "CDALOG", so callers never see a failure.
 * toJson turns the fields into the single JSON object string that is written on the wire.
 */
package com.dornetix.cda.callbacks;

import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import com.pspdfkit.annotations.CircleAnnotation;
import com.pspdfkit.annotations.FreeTextAnnotation;
import com.pspdfkit.annotations.HighlightAnnotation;
import com.pspdfkit.annotations.InkAnnotation;
import com.pspdfkit.annotations.LineAnnotation;
import com.pspdfkit.annotations.SquareAnnotation;
import com.pspdfkit.annotations.SquigglyAnnotation;
import com.pspdfkit.annotations.StrikeOutAnnotation;
import com.pspdfkit.annotations.UnderlineAnnotation;
import com.dornetix.cda.App;
import com.dornetix.cda.Helpers.AnnotationUtils;
import com.dornetix.cda.Models.Meeting;
import com.dornetix.cda.Utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A plain data holder whose public fields are assigned directly by the factory methods below; it
 * has no constructor logic.
 */
public class ClientMessage {

    /**
     * Each factory sets a fixed value, for example 147 in sendCircleAnnotation, and toJson writes
     * it as "MessageID".
     */
    public int messageId;
    public int requestTypeId;
    /**
     * None of the factories here assign it, so their messages carry the int default 0 as
     * "UINotificationType".
     */
    public int uiNotificationType;
    public String messageOwner;
    public String uiNotificationMessage;
    /**
     * Stores the caller's list reference as-is. toJson writes it as "LimitedToUsers" only when it
     * is non-null, so null omits the key while an empty list produces [].
     */
    public List<String> limitedToUsers;
    /**
     * Position is the payload layout: each sender appends values in a fixed sequence, and any
     * count (rects, points per stroke) comes before the items it describes.
     */
    public List<String> messageParameters;
    /**
     * Set to the annotation's name by the annotation senders and left null elsewhere. Android's
     * JSONObject.put drops a key whose value is null, so those messages carry no "Tag".
     */
    public String tag;

    /**
     * Returns null only when app is null. If reading app.state throws, the error is logged and the
     * partly filled instance is still returned, for example with messageId 150 set but
     * messageParameters still null.
     */
    public static ClientMessage createInitMessage(final App app) {
        if (app == null) {
            return null;
        }
        ClientMessage clientHandshakeMessage = new ClientMessage();
        try {
            clientHandshakeMessage.messageId = 150;
            clientHandshakeMessage.messageOwner = app.state.principal.pid;
            clientHandshakeMessage.uiNotificationMessage = "INIT";
            // Handshake uses 0, while every sender below uses 2.
            clientHandshakeMessage.requestTypeId = 0;
            // Double-brace initialization creates an anonymous ArrayList subclass whose
            // initializer appends six values in the commented order. That order is the handshake
            // layout.
            clientHandshakeMessage.messageParameters = new ArrayList<String>() {{
                //player username
                add(app.state.principal.userName);
                //player password (hashed)
                add(app.state.principal.hashedPwd);
                // add deviceId
                add(app.state.deviceId);
                // add deviceModel
                add(app.state.deviceModel);
                // add password
                add(app.state.principal.pwd);
                // add accessToken
                add(app.state.principal.accessToken);
            }};

        } catch (Exception e) {
            Log.e("CDALOG", "Unable to create INIT_MESSAGE:" + e.getMessage());
        }
        return clientHandshakeMessage;
    }

    /**
     * Unlike the other senders, this one checks shareSocket and returns silently when none is set.
     * Its only parameter is the meeting id.
     */
    public static void sendMeetingStatusChanged(App app, Meeting meeting) {
        if (app == null || meeting == null) {
            return;
        }
        try {
            if (app.state.shareSocket != null) {
                ClientMessage clientMessage = new ClientMessage();
                clientMessage.messageOwner = app.state.principal.pid;
                clientMessage.requestTypeId = 2;
                clientMessage.messageId = 108;
                clientMessage.messageParameters = new ArrayList<>();
                clientMessage.messageParameters.add(meeting.mid);
                app.state.shareSocket.sendMessage(clientMessage);
            }
        } catch (Exception e) {
            Log.e("CDALOG", "Unable to send CLIENT_MEETING_STATUS_CHANGED:" + e.getMessage());
        }
    }

    /**
     * Payload is page index, border width, bounding box, fill color and border color. Page 3 with
     * a 2.0f border gives "3" then "2.0", because the float is written via String.valueOf. A null
     * annotation throws inside the try and is only logged.
     */
    public static void sendCircleAnnotation(App app, CircleAnnotation circleAnnotation) {
        if (app == null) {
            return;
        }
        try {
            ClientMessage clientMessage = new ClientMessage();
            clientMessage.messageOwner = app.state.principal.pid;
            clientMessage.requestTypeId = 2;
            clientMessage.messageId = 147;
            clientMessage.messageParameters = new ArrayList<>();
            clientMessage.tag = circleAnnotation.getName();
            clientMessage.messageParameters.add(String.valueOf(circleAnnotation.getPageIndex()));
            clientMessage.messageParameters.add(String.valueOf(circleAnnotation.getBorderWidth()));
            clientMessage.messageParameters.add(AnnotationUtils.rectToString(circleAnnotation.getBoundingBox()));
            clientMessage.messageParameters.add(StringUtils.toHexColor(circleAnnotation.getColor()));
            clientMessage.messageParameters.add(StringUtils.toHexColor(circleAnnotation.getBorderColor()));
            app.state.shareSocket.sendMessage(clientMessage);
        } catch (Exception e) {
            Log.e("CDALOG", "Unable to send CLIENT_PDF_CIRLE:" + e.getMessage());
        }
    }

    /**
     * Six slots: page, previous x, previous y, new x, new y, then the old bounds. The rectangle is
     * at index 5 here, whereas sendPdfZoom puts it at index 7.
     */
    public static void sendPdfDrag(App app, int pageIndex, int previousValuesX, int previousValuesY, int newValueX, int newValueY, RectF oldBoundaries) {
        if (app == null) {
            return;
        }
        try {
            ClientMessage clientMessage = new ClientMessage();
            clientMessage.messageOwner = app.state.principal.pid;
            clientMessage.requestTypeId = 2;
            clientMessage.messageId = 124;
            clientMessage.messageParameters = new ArrayList<>();
            clientMessage.messageParameters.add(String.valueOf(pageIndex));
            clientMessage.messageParameters.add(String.valueOf(previousValuesX));
            clientMessage.messageParameters.add(String.valueOf(previousValuesY));
            clientMessage.messageParameters.add(String.valueOf(newValueX));
            clientMessage.messageParameters.add(String.valueOf(newValueY));
            clientMessage.messageParameters.add(AnnotationUtils.rectToString(oldBoundaries));
            app.state.shareSocket.sendMessage(clientMessage);
        } catch (Exception e) {
            Log.e("CDALOG", "Unable to send CLIENT_PDF_DRAG:" + e.getMessage());
        }
    }

    /**
     * Payload is page index, text contents, bounding box, fill color and text stroke color.
     */
    public static void sendFreeTextAnnotation(App app, FreeTextAnnotation freeTextAnnotation) {
        if (app == null) {
            return;
        }
        try {
            ClientMessage clientMessage = new ClientMessage();
            clientMessage.messageOwner = app.state.principal.pid;
            clientMessage.requestTypeId = 2;
            clientMessage.messageId = 143;
            clientMessage.messageParameters = new ArrayList<>();
            clientMessage.tag = freeTextAnnotation.getName();
            clientMessage.messageParameters.add(String.valueOf(freeTextAnnotation.getPageIndex()));
            clientMessage.messageParameters.add(freeTextAnnotation.getContents());
            clientMessage.messageParameters.add(AnnotationUtils.rectToString(freeTextAnnotation.getBoundingBox()));
            clientMessage.messageParameters.add(StringUtils.toHexColor(freeTextAnnotation.getColor()));
            clientMessage.messageParameters.add(StringUtils.toHexColor(freeTextAnnotation.getTextStrokeColor()));
            app.state.shareSocket.sendMessage(clientMessage);
        } catch (Exception e) {
            Log.e("CDALOG", "Unable to send CLIENT_PDF_LINE:" + e.getMessage());
        }
    }

    /**
     * Returns early for a null or empty document id. The parameters are the id then the page, and
     * a null selectedPlayers leaves the message without "LimitedToUsers".
     */
    public static void sendGotoDocument(App app, String documentId, int pageIndex, List<String> selectedPlayers) {
        if (app == null || documentId == null || documentId.isEmpty()) {
            return;
        }
        try {
            ClientMessage clientMessage = new ClientMessage();
            clientMessage.messageOwner = app.state.principal.pid;
            clientMessage.requestTypeId = 2;
            clientMessage.messageId = 120;
            clientMessage.messageParameters = new ArrayList<>();
            clientMessage.messageParameters.add(documentId);
            clientMessage.messageParameters.add(String.valueOf(pageIndex));
            clientMessage.limitedToUsers = selectedPlayers;
            app.state.shareSocket.sendMessage(clientMessage);
        } catch (Exception e) {
            Log.e("CDALOG", "Unable to send CLIENT_GOTO_DOCUMENT:" + e.getMessage());
        }
    }

    /**
     * Single parameter is the page index. The recipients list is passed through unchanged, so null
     * means no "LimitedToUsers" key.
     */
    public static void sendGotoPage(App app, int pageIndex, List<String> limitedToUsers) {
        if (app == null) {
            return;
        }
        try {
            ClientMessage clientMessage = new ClientMessage();
            clientMessage.messageOwner = app.state.principal.pid;
            clientMessage.requestTypeId = 2;
            clientMessage.messageId = 121;
            clientMessage.messageParameters = new ArrayList<>();
            clientMessage.messageParameters.add(String.valueOf(pageIndex));
            clientMessage.limitedToUsers = limitedToUsers;
            app.state.shareSocket.sendMessage(clientMessage);
        } catch (Exception e) {
            Log.e("CDALOG", "Unable to send CLIENT_GOTO_PAGE:" + e.getMessage());
        }
    }

    /**
     * Layout is page, bounding box, rect count N, then N rects. Two highlight rects give 2 + 1 + 2
     * = 5 parameters.
     */
    public static void sendHighlightAnnotation(App app, HighlightAnnotation highlightAnnotation) {
        if (app == null) {
            return;
        }
        try {
            ClientMessage clientMessage = new ClientMessage();
            clientMessage.messageOwner = app.state.principal.pid;
            clientMessage.requestTypeId = 2;
            clientMessage.messageId = 125;
            clientMessage.tag = highlightAnnotation.getName();
            clientMessage.messageParameters = new ArrayList<>();
            clientMessage.messageParameters.add(String.valueOf(highlightAnnotation.getPageIndex()));
            clientMessage.messageParameters.add(AnnotationUtils.rectToString(highlightAnnotation.getBoundingBox()));
            // A failure while reading the rects appends "0" instead of abandoning the whole
            // message, so page and bounding box are still sent.
            try {
                List<RectF> rects = highlightAnnotation.getRects();
                clientMessage.messageParameters.add(String.valueOf(rects.size()));
                for (int i = 0; i < rects.size(); i++) {
                    clientMessage.messageParameters.add(AnnotationUtils.rectToString(rects.get(i)));
                }
            } catch (Exception e) {
                clientMessage.messageParameters.add(String.valueOf(0));
            }
            app.state.shareSocket.sendMessage(clientMessage);
        } catch (Exception e) {
            Log.e("CDALOG", "Unable to send CLIENT_PDF_HIGHLIGHT:" + e.getMessage());
        }
    }

    /**
     * Layout is page, integer line width, "1", bounding box, color, then for each stroke its point
     * count followed by its points. The number of strokes itself is not sent, so a reader consumes
     * count-prefixed groups until the list ends.
     */
    public static void sendInkAnnotation(App app, InkAnnotation inkAnnotation) {
        if (app == null) {
            return;
        }
        try {
            ClientMessage clientMessage = new ClientMessage();
            clientMessage.messageOwner = app.state.principal.pid;
            clientMessage.requestTypeId = 2;
            clientMessage.messageId = 133;
            clientMessage.tag = inkAnnotation.getName();
            clientMessage.messageParameters = new ArrayList<>();
            clientMessage.messageParameters.add(String.valueOf(inkAnnotation.getPageIndex()));
            // The cast truncates toward zero, so a width of 2.7f is sent as "2".
            clientMessage.messageParameters.add(String.valueOf((int) inkAnnotation.getLineWidth()));
            // A constant "1" fills the third slot, as in sendLineAnnotation.
            clientMessage.messageParameters.add("1");
            clientMessage.messageParameters.add(AnnotationUtils.rectToString(inkAnnotation.getBoundingBox()));
            // This sender uses AnnotationUtils.colorToString rather than the
            // StringUtils.toHexColor used by the other annotation senders, so the color text
            // follows that helper's format.
            clientMessage.messageParameters.add(AnnotationUtils.colorToString(inkAnnotation.getColor()));
            // Strokes of 3 and 2 points append "3", p1, p2, p3, "2", p4, p5. A null stroke is
            // skipped without any count, so it leaves no trace in the payload.
            List<List<PointF>> lines = inkAnnotation.getLines();
            for (int i = 0; i < lines.size(); i++) {
                List<PointF> tmpPoints = lines.get(i);
                if (tmpPoints != null) {
                    // add number of points per stroke
                    clientMessage.messageParameters.add(String.valueOf(tmpPoints.size()));
                    for (int j = 0; j < tmpPoints.size(); j++) {
                        clientMessage.messageParameters.add(AnnotationUtils.pointToString(tmpPoints.get(j)));
                    }
                }
            }
            app.state.shareSocket.sendMessage(clientMessage);
        } catch (Exception e) {
            Log.e("CDALOG", "Unable to send CLIENT_PDF_INK:" + e.getMessage());
        }
    }

    /**
     * Layout is page, integer line width, "1", start point, end point, start line-end, end
     * line-end, and color.
     */
    public static void sendLineAnnotation(App app, LineAnnotation lineAnnotation) {
        if (app == null) {
            return;
        }
        try {
            ClientMessage clientMessage = new ClientMessage();
            clientMessage.messageOwner = app.state.principal.pid;
            clientMessage.requestTypeId = 2;
            clientMessage.messageId = 142;
            clientMessage.messageParameters = new ArrayList<>();
            clientMessage.tag = lineAnnotation.getName();
            clientMessage.messageParameters.add(String.valueOf(lineAnnotation.getPageIndex()));
            clientMessage.messageParameters.add(String.valueOf((int) lineAnnotation.getLineWidth()));
            clientMessage.messageParameters.add("1");
            clientMessage.messageParameters.add(AnnotationUtils.pointToString(lineAnnotation.getPoints().first));
            clientMessage.messageParameters.add(AnnotationUtils.pointToString(lineAnnotation.getPoints().second));
            // The ordinal ties the wire value to the declaration order of the library's line-end
            // enum, not to a stable code.
            clientMessage.messageParameters.add(String.valueOf(lineAnnotation.getLineEnds().first.ordinal()));
            clientMessage.messageParameters.add(String.valueOf(lineAnnotation.getLineEnds().second.ordinal()));
            clientMessage.messageParameters.add(StringUtils.toHexColor(lineAnnotation.getColor()));
            app.state.shareSocket.sendMessage(clientMessage);
        } catch (Exception e) {
            Log.e("CDALOG", "Unable to send CLIENT_PDF_LINE:" + e.getMessage());
        }
    }

    /**
     * Sends the current user name. A non-empty player list both restricts the recipients and is
     * stored in app.state.selectedTags, so that sendStopLockScreen can target the same users
     * later.
     */
    public static void sendStartLockScreen(App app, List<String> selectedPlayers) {
        if (app == null) {
            return;
        }
        try {
            ClientMessage clientMessage = new ClientMessage();
            clientMessage.messageOwner = app.state.principal.pid;
            clientMessage.requestTypeId = 2;
            clientMessage.messageId = 144;
            clientMessage.messageParameters = new ArrayList<>();
            clientMessage.messageParameters.add(app.state.principal.userName);
            // A null or empty list leaves selectedTags as it was and sends without
            // "LimitedToUsers".
            if (selectedPlayers != null && selectedPlayers.size() > 0) {
                clientMessage.limitedToUsers = selectedPlayers;
                app.state.selectedTags = selectedPlayers;
            }
            // The flag is set before the send, so it stays true even when the send throws.
            app.state.isSearchActive = true;
            app.state.shareSocket.sendMessage(clientMessage);
        } catch (Exception e) {
            Log.e("CDALOG", "Unable to send CLIENT_START_LOCK_SCREEN:" + e.getMessage());
        }
    }

    /**
     * Same layout as sendCircleAnnotation; only the messageId (146 vs 147) distinguishes the two
     * payloads.
     */
    public static void sendSquareAnnotation(App app, SquareAnnotation squareAnnotation) {
        if (app == null) {
            return;
        }
        try {
            ClientMessage clientMessage = new ClientMessage();
            clientMessage.messageOwner = app.state.principal.pid;
            clientMessage.requestTypeId = 2;
            clientMessage.messageId = 146;
            clientMessage.messageParameters = new ArrayList<>();
            clientMessage.tag = squareAnnotation.getName();
            clientMessage.messageParameters.add(String.valueOf(squareAnnotation.getPageIndex()));
            clientMessage.messageParameters.add(String.valueOf(squareAnnotation.getBorderWidth()));
            clientMessage.messageParameters.add(AnnotationUtils.rectToString(squareAnnotation.getBoundingBox()));
            clientMessage.messageParameters.add(StringUtils.toHexColor(squareAnnotation.getColor()));
            clientMessage.messageParameters.add(StringUtils.toHexColor(squareAnnotation.getBorderColor()));
            app.state.shareSocket.sendMessage(clientMessage);
        } catch (Exception e) {
            Log.e("CDALOG", "Unable to send CLIENT_PDF_SQUARE:" + e.getMessage());
        }
    }

    /**
     * Same page, bounding box, count, rects layout and fallback as sendHighlightAnnotation, under
     * messageId 141.
     */
    public static void sendSquigglyAnnotation(App app, SquigglyAnnotation squigglyAnnotation) {
        if (app == null) {
            return;
        }
        try {
            ClientMessage clientMessage = new ClientMessage();
            clientMessage.messageOwner = app.state.principal.pid;
            clientMessage.requestTypeId = 2;
            clientMessage.messageId = 141;
            clientMessage.tag = squigglyAnnotation.getName();
            clientMessage.messageParameters = new ArrayList<>();
            clientMessage.messageParameters.add(String.valueOf(squigglyAnnotation.getPageIndex()));
            clientMessage.messageParameters.add(AnnotationUtils.rectToString(squigglyAnnotation.getBoundingBox()));
            try {
                List<RectF> rects = squigglyAnnotation.getRects();
                clientMessage.messageParameters.add(String.valueOf(rects.size()));
                for (int i = 0; i < rects.size(); i++) {
                    clientMessage.messageParameters.add(AnnotationUtils.rectToString(rects.get(i)));
                }
            } catch (Exception e) {
                clientMessage.messageParameters.add(String.valueOf(0));
            }
            app.state.shareSocket.sendMessage(clientMessage);
        } catch (Exception e) {
            Log.e("CDALOG", "Unable to send CLIENT_PDF_UNDERLINE:" + e.getMessage());
        }
    }

    /**
     * Parameters are the meeting id then its subject. sendStopPresenceCollect sends the same
     * layout under a different messageId.
     */
    public static void sendStartPresenceCollect(App app, Meeting meeting, List<String> selectedPlayers) {
        if (app == null || meeting == null) {
            return;
        }
        try {
            ClientMessage clientMessage = new ClientMessage();
            clientMessage.messageOwner = app.state.principal.pid;
            clientMessage.requestTypeId = 2;
            clientMessage.messageId = 101;
            clientMessage.messageParameters = new ArrayList<>();
            clientMessage.messageParameters.add(meeting.mid);
            clientMessage.messageParameters.add(meeting.subject);
            clientMessage.limitedToUsers = selectedPlayers;
            app.state.shareSocket.sendMessage(clientMessage);
        } catch (Exception e) {
            Log.e("CDALOG", "Unable to send CLIENT_START_PRESENCE_COLLECT:" + e.getMessage());
        }
    }

    /**
     * Sends an empty parameter list, which toJson writes as []. The two flags change only after
     * sendMessage returns without throwing.
     */
    public static void sendStartScreenSharing(App app, List<String> limitedToUsers) {
        if (app == null) {
            return;
        }
        try {
            ClientMessage clientMessage = new ClientMessage();
            clientMessage.messageOwner = app.state.principal.pid;
            clientMessage.requestTypeId = 2;
            clientMessage.messageId = 100;
            clientMessage.messageParameters = new ArrayList<>();
            clientMessage.limitedToUsers = limitedToUsers;
            app.state.shareSocket.sendMessage(clientMessage);
            app.state.syncPending = true;
            app.state.showHidden = true;
        } catch (Exception e) {
            Log.e("CDALOG", "Unable to send CLIENT_START_SCREEN_SHARING:" + e.getMessage());
        }
    }

    /**
     * Same payload as sendStartPresenceCollect, differing only in messageId 103.
     */
    public static void sendStopPresenceCollect(App app, Meeting meeting, List<String> selectedPlayers) {
        if (app == null || meeting == null) {
            return;
        }
        try {
            ClientMessage clientMessage = new ClientMessage();
            clientMessage.messageOwner = app.state.principal.pid;
            clientMessage.requestTypeId = 2;
            clientMessage.messageId = 103;
            clientMessage.messageParameters = new ArrayList<>();
            clientMessage.messageParameters.add(meeting.mid);
            clientMessage.messageParameters.add(meeting.subject);
            clientMessage.limitedToUsers = selectedPlayers;
            app.state.shareSocket.sendMessage(clientMessage);
        } catch (Exception e) {
            Log.e("CDALOG", "Unable to send CLIENT_STOP_PRESENCE_COLLECT:" + e.getMessage());
        }
    }

    /**
     * Clears syncPending, showHidden and selectedTags after a successful send. Because
     * sendStopLockScreen reads selectedTags, calling it after this method loses the recipient
     * restriction.
     */
    public static void sendStopScreenSharing(App app, List<String> limitedToUsers) {
        if (app == null) {
            return;
        }
        try {
            ClientMessage clientMessage = new ClientMessage();
            clientMessage.messageOwner = app.state.principal.pid;
            clientMessage.requestTypeId = 2;
            clientMessage.messageId = 102;
            clientMessage.messageParameters = new ArrayList<>();
            clientMessage.limitedToUsers = limitedToUsers;
            app.state.shareSocket.sendMessage(clientMessage);
            app.state.syncPending = false;
            app.state.showHidden = false;
            //reset player selection
            app.state.selectedTags = null;
        } catch (Exception e) {
            Log.e("CDALOG", "Unable to send CLIENT_STOP_SCREEN_SHARING:" + e.getMessage());
        }
    }

    /**
     * Same count-prefixed rect layout and "0" fallback as sendHighlightAnnotation, with messageId
     * 126.
     */
    public static void sendStrikeOutAnnotation(App app, StrikeOutAnnotation strikeOutAnnotation) {
        if (app == null) {
            return;
        }
        try {
            ClientMessage clientMessage = new ClientMessage();
            clientMessage.messageOwner = app.state.principal.pid;
            clientMessage.requestTypeId = 2;
            clientMessage.messageId = 126;
            clientMessage.tag = strikeOutAnnotation.getName();
            clientMessage.messageParameters = new ArrayList<>();
            clientMessage.messageParameters.add(String.valueOf(strikeOutAnnotation.getPageIndex()));
            clientMessage.messageParameters.add(AnnotationUtils.rectToString(strikeOutAnnotation.getBoundingBox()));
            try {
                List<RectF> rects = strikeOutAnnotation.getRects();
                clientMessage.messageParameters.add(String.valueOf(rects.size()));
                for (int i = 0; i < rects.size(); i++) {
                    clientMessage.messageParameters.add(AnnotationUtils.rectToString(rects.get(i)));
                }
            } catch (Exception e) {
                clientMessage.messageParameters.add(String.valueOf(0));
            }
            app.state.shareSocket.sendMessage(clientMessage);
        } catch (Exception e) {
            Log.e("CDALOG", "Unable to send CLIENT_PDF_STRIKEOUT:" + e.getMessage());
        }
    }

    /**
     * Same count-prefixed rect layout and "0" fallback as sendHighlightAnnotation, with messageId
     * 132.
     */
    public static void sendUnderlineAnnotation(App app, UnderlineAnnotation underlineAnnotation) {
        if (app == null) {
            return;
        }
        try {
            ClientMessage clientMessage = new ClientMessage();
            clientMessage.messageOwner = app.state.principal.pid;
            clientMessage.requestTypeId = 2;
            clientMessage.messageId = 132;
            clientMessage.tag = underlineAnnotation.getName();
            clientMessage.messageParameters = new ArrayList<>();
            clientMessage.messageParameters.add(String.valueOf(underlineAnnotation.getPageIndex()));
            clientMessage.messageParameters.add(AnnotationUtils.rectToString(underlineAnnotation.getBoundingBox()));
            try {
                List<RectF> rects = underlineAnnotation.getRects();
                clientMessage.messageParameters.add(String.valueOf(rects.size()));
                for (int i = 0; i < rects.size(); i++) {
                    clientMessage.messageParameters.add(AnnotationUtils.rectToString(rects.get(i)));
                }
            } catch (Exception e) {
                clientMessage.messageParameters.add(String.valueOf(0));
            }
            app.state.shareSocket.sendMessage(clientMessage);
        } catch (Exception e) {
            Log.e("CDALOG", "Unable to send CLIENT_PDF_UNDERLINE:" + e.getMessage());
        }
    }

    /**
     * Sends the user name and clears isSearchActive before sending, so the flag stays false even
     * if the send fails.
     */
    public static void sendReset(App app) {
        if (app == null) {
            return;
        }
        try {
            ClientMessage clientMessage = new ClientMessage();
            clientMessage.messageOwner = app.state.principal.pid;
            clientMessage.requestTypeId = 2;
            clientMessage.messageId = 152;
            clientMessage.messageParameters = new ArrayList<>();
            clientMessage.messageParameters.add(app.state.principal.userName);
            app.state.isSearchActive = false;
            app.state.shareSocket.sendMessage(clientMessage);
        } catch (Exception e) {
            Log.e("CDALOG", "Unable to send CLIENT_RESET:" + e.getMessage());
        }
    }

    /**
     * Reuses the recipients recorded by sendStartLockScreen when present, and does not clear them
     * afterwards. isSearchActive is reset before the send.
     */
    public static void sendStopLockScreen(App app) {
        if (app == null) {
            return;
        }
        try {
            ClientMessage clientMessage = new ClientMessage();
            clientMessage.messageOwner = app.state.principal.pid;
            clientMessage.requestTypeId = 2;
            clientMessage.messageId = 145;
            clientMessage.messageParameters = new ArrayList<>();
            clientMessage.messageParameters.add(app.state.principal.userName);
            if (app.state.selectedTags != null && app.state.selectedTags.size() > 0) {
                clientMessage.limitedToUsers = app.state.selectedTags;
            }

            app.state.isSearchActive = false;
            app.state.shareSocket.sendMessage(clientMessage);
        } catch (Exception e) {
            Log.e("CDALOG", "Unable to send CLIENT_STOP_LOCK_SCREEN:" + e.getMessage());
        }
    }

    /**
     * Same first five slots as sendPdfDrag, followed by extra slots before the old bounds.
     */
    public static void sendPdfZoom(App app, int pageIndex, int previousValuesX, int previousValuesY, int newValueX, int newValueY, RectF oldBoundaries) {
        if (app == null) {
            return;
        }
        try {
            ClientMessage clientMessage = new ClientMessage();
            clientMessage.messageOwner = app.state.principal.pid;
            clientMessage.requestTypeId = 2;
            clientMessage.messageId = 123;
            clientMessage.messageParameters = new ArrayList<>();
            clientMessage.messageParameters.add(String.valueOf(pageIndex));
            clientMessage.messageParameters.add(String.valueOf(previousValuesX));
            clientMessage.messageParameters.add(String.valueOf(previousValuesY));
            clientMessage.messageParameters.add(String.valueOf(newValueX));
            clientMessage.messageParameters.add(String.valueOf(newValueY));
            // "0" and a null entry fill indexes 5 and 6, which keeps the rectangle at index 7.
            clientMessage.messageParameters.add(String.valueOf(0));
            clientMessage.messageParameters.add(null);
            clientMessage.messageParameters.add(AnnotationUtils.rectToString(oldBoundaries));
            Log.i(ClientMessage.class.getSimpleName(), oldBoundaries.toString());
            app.state.shareSocket.sendMessage(clientMessage);
        } catch (Exception e) {
            Log.e("CDALOG", "Unable to send CLIENT_PDF_ZOOM:" + e.getMessage());
        }
    }

    /**
     * Serializes the fields into one JSON object string. The scalar fields are always put, while
     * the optional text and list fields are added only when non-null.
     */
    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("MessageID", this.messageId);
            json.put("MessageOwner", this.messageOwner);
            json.put("RequestTypeID", this.requestTypeId);
            json.put("UINotificationType", this.uiNotificationType);
            json.put("Tag", this.tag);
            // Only createInitMessage sets this field, so only the handshake carries
            // "UINotificationMessage".
            if (this.uiNotificationMessage != null) {
                json.put("UINotificationMessage", this.uiNotificationMessage);
            }
            // The lists are copied element by element into JSONArrays, keeping parameter order
            // intact.
            if (this.messageParameters != null) {
                JSONArray params = new JSONArray();
                for (int i = 0; i < this.messageParameters.size(); i++) {
                    params.put(this.messageParameters.get(i));
                }
                json.put("MessageParameters", params);
            }
            if (this.limitedToUsers != null) {
                JSONArray users = new JSONArray();
                for (int i = 0; i < this.limitedToUsers.size(); i++) {
                    users.put(this.limitedToUsers.get(i));
                }
                json.put("LimitedToUsers", users);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // serialize message
        return json.toString();
    }
}
