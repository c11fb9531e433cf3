/*
 * Turns JSON text from the share server into actions on the running app. onMessages parses the
 * first string into a ClientMessage and then switches on its MessageID. Each case updates shared
 * fields on app.state and calls the current Activity, either through the DocumentEventListener
 * callbacks or through DocumentActivity methods that change page, zoom, scroll, move a laser
 * pointer or add annotations. Two flags in app.state gate the document-following cases: showHidden
 * makes them do nothing, and syncPending must be set, by a sharing-started, page or attachment
 * command, before zoom, drag, laser and annotation commands act. Parameters arrive as strings read
 * by position, and failures inside the try blocks are logged.
 */
package com.dornetix.cda.callbacks;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import com.pspdfkit.annotations.LineEndType;
import com.dornetix.cda.Activity.DocumentActivity;
import com.dornetix.cda.Activity.PrepareDocumentActivity;
import com.dornetix.cda.App;
import com.dornetix.cda.Helpers.AnnotationUtils;
import com.dornetix.cda.Helpers.AutoLogoutHelper;
import com.dornetix.cda.Utils.Constants;
import com.dornetix.cda.Utils.ServiceManager;
import com.dornetix.cda.callback.DocumentEventListener;
import com.dornetix.cda3.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps only the App reference; every flag it reads or changes lives in app.state, so activities
 * that read those flags see what the last message set.
 */
public class ShareCommandHandler implements MessageListener {
    private App app;

    public ShareCommandHandler(App app) {
        this.app = app;
    }

    /**
     * Runs on its own thread, started when message 888 arrives. It first sends the init message
     * over app.state.shareSocket, then posts CONNECTED to the navigation drawer, and finally stops
     * the share server service through ServiceManager for the current activity.
     */
    private void startShareService() {
        app.state.shareSocket.sendMessage(ClientMessage.createInitMessage(app));
        app.state.navigationDrawer.postConnectionState(Constants.ConnectionState.CONNECTED);
        ServiceManager.getInstance().stopService(app.getCurrentActivity(), ServiceManager.ServiceType.SHARE_SERVER_SERVICE);
    }

    /**
     * Called with the raw text frames; builds a ClientMessage and dispatches it, so the cases
     * below depend on the parameter order each command uses.
     */
    @Override
    public void onMessages(String... messages) {
        Log.i("CDALOG", "Share message received: " + messages[0]);
        // Stays null when no string is passed or the first string is not valid JSON, since new
        // JSONObject throws before the assignment; a null message skips the whole dispatch.
        ClientMessage message = null;
        // Only the first string is parsed; any further strings in the same call are ignored.
        if (messages.length > 0) {
            try {
                JSONObject jsonMessage = new JSONObject(messages[0]);
                message = new ClientMessage();
                // MessageID, RequestTypeID and MessageOwner are required; getInt and getString
                // throw JSONException when one is missing or of the wrong type, and the outer
                // catch logs it.
                message.messageId = jsonMessage.getInt("MessageID");
                message.requestTypeId = jsonMessage.getInt("RequestTypeID");
                message.messageOwner = jsonMessage.getString("MessageOwner");
                // The notification fields have their own try so a message without them still
                // parses; if the text is present but the type is missing, the text is kept and the
                // type stays unset.
                try {
                    message.uiNotificationMessage = jsonMessage.getString("UINotificationMessage");
                    message.uiNotificationType = jsonMessage.getInt("UINotificationType");
                } catch (Exception ex) {
                    Log.i("CDALOG", "Share message UINotificationMessage or UINotificationType empty: " + messages[0]);
                    Log.e("CDALOG", ex.getMessage());
                }
                // Tag is optional too; the annotation cases pass it on to DocumentActivity, and it
                // stays unset when absent.
                try {
                    message.tag = jsonMessage.getString("Tag");
                } catch (Exception ex) {
                    Log.i("CDALOG", "Share message Tag empty: " + messages[0]);
                    Log.e("CDALOG", ex.getMessage());
                }
                // Each parameter is stored as the toString of its JSON value, so a number 3
                // becomes "3" and a nested object its JSON text; the cases below parse them again
                // by index.
                message.messageParameters = new ArrayList<String>();
                // getJSONArray throws JSONException when MessageParameters is absent, which the
                // outer catch logs.
                JSONArray jsonParameters = jsonMessage.getJSONArray("MessageParameters");
                if (jsonParameters != null) {
                    for (int i = 0; i < jsonParameters.length(); i++) {
                        message.messageParameters.add(jsonParameters.get(i).toString());
                    }
                }
            } catch (JSONException e) {
                Log.i("CDALOG", "Share message not recognized: " + messages[0]);
                Log.e("CDALOG", e.getMessage());
            }
        }
        if (message != null) {
            // Fetched once per message; it may be null or any Activity type, and many cases cast
            // it directly, relying on their catch blocks when the cast or the parameter lookup
            // fails.
            Activity activity = app.getCurrentActivity();

            // Ids not listed here are ignored.
            switch(message.messageId) {
                case 208: // SERVER_COMMAND_MEETING_STATUS_CHANGED
                    // Forwards the first parameter to onSaved; a missing parameter or an activity
                    // that is not a DocumentEventListener throws and is only logged.
                    try {
                        ((DocumentEventListener) activity).onSaved(message.messageParameters.get(0));
                    } catch (Exception ex) {
                        Log.e("CDALOG", "error on SERVER_COMMAND_MEETING_STATUS_CHANGED: " + ex.getMessage());
                    }
                    break;
                // Handled in two separate try blocks so the second phase still runs when the first
                // callback throws.
                case 252: // SERVER_RESET
                    // First phase clears favorites-only, search and the search filter before
                    // onClosed receives the first parameter.
                    try {
                        app.state.isFavoritesOnly = false;
                        app.state.isSearchActive = false;
                        app.state.searchFilter = "";
                        ((DocumentEventListener)activity).onClosed(message.messageParameters.get(0));
                    } catch (Exception ex) {
                        Log.e("CDALOG", "error on SERVER_RESET lock phase: " + ex.getMessage());
                    }
                    try {
                        // Second phase: the stop notice is shown only if a share session was being
                        // followed, a DocumentActivity is closed unless showHidden is set, and
                        // syncPending plus selectedIndex are reset to their idle values.
                        if (app.state.syncPending) ((DocumentEventListener)activity).onOpened(app.getString(R.string.message_screen_sharing_stop));

                        if (app.state.showHidden == false) {
                            if (activity instanceof DocumentActivity)
                                activity.finish();
                        }

                        app.state.syncPending = false;
                        app.state.selectedIndex = -1;
                    } catch (Exception ex) {
                        Log.e("CDALOG", "error on SERVER_RESET share phase: " + ex.getMessage());
                    }
                    break;
                case 888: // share server connected
                    // Runs startShareService off the calling thread.
                    new Thread(() -> startShareService()).start();
                    break;
                case 200: // screen sharing started
                    // Shows the sharing-started notice; syncPending is only set when showHidden is
                    // off, so with showHidden on the later zoom, drag, laser and annotation
                    // commands stay ignored.
                    if (activity instanceof DocumentEventListener) ((DocumentEventListener)activity).onOpened(app.getString(R.string.message_screen_sharing_started));
                    if (!app.state.showHidden) app.state.syncPending = true;
                    break;
                case 201: // SERVER_COMMAND_START_PRESENCE_COLLECT
                    // Passes the first two parameters to onRenamed; fewer than two throws and is
                    // logged.
                    try {
                        ((DocumentEventListener) activity).onRenamed(message.messageParameters.get(0), message.messageParameters.get(1));
                    } catch(Exception e) {
                        Log.e("CDALOG", "error on SERVER_COMMAND_START_PRESENCE_COLLECT: " + e.getMessage());
                    }
                    break;
                case 202: // screen sharing stopped
                    // Same ending as the second phase of message 252, except that with showHidden
                    // set an open DocumentActivity stays and only its laser pointer is hidden.
                    // This case has no try block.
                    if (app.state.syncPending && activity instanceof DocumentEventListener) ((DocumentEventListener) activity).onOpened(app.getString(R.string.message_screen_sharing_stop));
                    if (app.state.showHidden == false){
                        if (activity instanceof DocumentActivity)
                            activity.finish();
                    } else {
                        if (activity instanceof DocumentActivity) {
                            ((DocumentActivity) activity).hideLaserPointer();
                        }
                    }
                    // Reset in both branches, which turns off the zoom, drag, laser and annotation
                    // cases until sharing is started again.
                    app.state.syncPending = false;
                    app.state.selectedIndex = -1;
                    break;
                case 203: // SERVER_COMMAND_STOP_PRESENCE_COLLECT
                    // Passes the first two parameters to onMoved; fewer than two throws and is
                    // logged.
                    try {
                        ((DocumentEventListener) activity).onMoved(message.messageParameters.get(0), message.messageParameters.get(1));
                    } catch(Exception e) {
                        Log.e("CDALOG", "error on SERVER_COMMAND_STOP_PRESENCE_COLLECT: " + e.getMessage());
                    }
                    break;
                case 244: // SERVER_START_LOCK_SCREEN
                    try {
                        // Ignored while a search is active, so the user's own search filter is
                        // kept; otherwise the filter becomes the first parameter and
                        // favorites-only is turned on before onDeleted.
                        if (!app.state.isSearchActive) {
                            app.state.isFavoritesOnly = true;
                            app.state.searchFilter = message.messageParameters.get(0);
                            ((DocumentEventListener) activity).onDeleted(message.messageParameters.get(0));
                        }
                    } catch (Exception ex) {
                        Log.e("CDALOG", "error on SERVER_START_LOCK_SCREEN: " + ex.getMessage());
                    }
                    break;
                case 245: // SERVER_STOP_LOCK_SCREEN
                    // Clears favorites-only and the filter, but leaves isSearchActive as it is,
                    // before calling onClosed with the first parameter.
                    try {
                        app.state.isFavoritesOnly = false;
                        app.state.searchFilter = "";
                        ((DocumentEventListener) activity).onClosed(message.messageParameters.get(0));
                    } catch(Exception e) {
                        Log.e("CDALOG", "error on SERVER_STOP_LOCK_SCREEN: " + e.getMessage());
                    }
                    break;
                case 320: // SERVER_COMMAND_SHARE_ATTACHMENT
                    // Opens the shared attachment in PrepareDocumentActivity unless showHidden is
                    // set, then marks the session as followed so later document commands apply.
                    if (activity != null) {
                        if (app.state.showHidden) break;

                        Intent intent = new Intent(activity, PrepareDocumentActivity.class);
                        intent.putExtra("PASSIVEACTIVITY", true);
                        intent.putExtra("ATTACHMENTID", message.messageParameters.get(0));
                        // With exactly two parameters the page is passed as an Integer, otherwise
                        // as the String "0"; for ["17","4"] the extra is Integer 4, for ["17"] it
                        // is "0", so the reader of CURRENTPAGE gets either type.
                        intent.putExtra("CURRENTPAGE",
                                message.messageParameters.size() == 2 ? (Serializable) Integer.valueOf(message.messageParameters.get(1)) : "0");
                        activity.startActivity(intent);
                        app.state.syncPending = true;
                        // Cleared here because the document view takes over from any list
                        // selection.
                        app.state.selectedIndex = -1;

                    }
                    break;
                case 321: // SERVER_COMMAND_CHANGE_DOCUMENT_PAGE
                    if (activity != null) {
                        if (app.state.showHidden) break;

                        // With a document open the page index is applied directly; otherwise the
                        // index is kept in selectedIndex for the next screen, e.g. "5" gives 5 and
                        // "x" gives -1.
                        if (activity instanceof DocumentActivity) {
                            try {
                                ((DocumentActivity) activity).setPageIndex(Integer.parseInt(message.messageParameters.get(0)));
                            } catch (Exception ex) {
                                Log.e("CDALOG", "Failed to go to page:" + ex.getMessage());
                            }
                            app.state.syncPending = true;
                        } else try {
                            app.state.selectedIndex = Integer.parseInt(message.messageParameters.get(0));
                        } catch (Exception ex) {
                            app.state.selectedIndex = -1;
                        }
                        // Reached for both branches, so every handled page change re-arms the auto
                        // logout.
                        AutoLogoutHelper.scheduleAutoLogout(app);

                    }

                    break;
                case 323: // SERVER_COMMAND_ZOOM
                {
                    if (activity != null) {
                        // A break inside this if leaves the whole switch case, so both gates
                        // simply drop the command.
                        if (app.state.showHidden) break;
                        if (!app.state.syncPending) break;

                        if (activity instanceof DocumentActivity) {
                            try {
                                // Parameter order: document x, document y, draw x, draw y, page
                                // index, scale, click point, view rectangle; any failure in the
                                // first six aborts the zoom.
                                float documentX = Float.parseFloat(message.messageParameters.get(0));
                                float documentY = Float.parseFloat(message.messageParameters.get(1));
                                float drawX = Float.parseFloat(message.messageParameters.get(2));
                                float drawY = Float.parseFloat(message.messageParameters.get(3));
                                int pageIndex = Integer.parseInt(message.messageParameters.get(4));
                                float scale = Float.parseFloat(message.messageParameters.get(5));
                                // The click point and view rectangle are optional: a parse error
                                // or missing entry leaves them null and the zoom still runs.
                                PointF clickPdfPoint = null;
                                try {
                                    clickPdfPoint = AnnotationUtils.parsePoint(message.messageParameters.get(6));
                                } catch (Exception ex) {
                                    Log.e("CDALOG", "Error parsing zoom pdfpoint");
                                }
                                RectF viewRect = null;
                                try {
                                    viewRect = AnnotationUtils.parseRect(message.messageParameters.get(7));
                                } catch (Exception ex) {
                                    Log.e("CDALOG", "Error parsing zoom pdfrectangle");
                                }
                                ((DocumentActivity) activity).zoomToRect(pageIndex, scale, documentX, documentY, drawX, drawY, clickPdfPoint, viewRect);
                            } catch (Exception ex) {
                                Log.e("CDALOG", "Error parsing document zoom");
                            }
                        }
                    }

                break;
                }
                case 324: // SERVER_COMMAND_DRAG
                {
                    if (activity != null) {
                        if (app.state.showHidden) break;
                        if (!app.state.syncPending) break;

                        if (activity instanceof DocumentActivity) {
                            try {
                                // Same first five parameters as zoom, without a scale; the sixth
                                // entry is both parsed as the view rectangle and passed raw to
                                // scrollToRect.
                                float documentX = Float.parseFloat(message.messageParameters.get(0));
                                float documentY = Float.parseFloat(message.messageParameters.get(1));
                                float drawX = Float.parseFloat(message.messageParameters.get(2));
                                float drawY = Float.parseFloat(message.messageParameters.get(3));
                                int pageIndex = Integer.parseInt(message.messageParameters.get(4));
                                // A bad or missing rectangle leaves viewRect null, and
                                // scrollToRect still runs with it.
                                RectF viewRect = null;
                                try {
                                    viewRect = AnnotationUtils.parseRect(message.messageParameters.get(5));
                                } catch (Exception ex) {
                                    Log.e("CDALOG", "Error parsing zoom pdfrectangle");
                                }
                                ((DocumentActivity) activity).scrollToRect(pageIndex, documentX, documentY, drawX, drawY, viewRect, message.messageParameters.get(5));
                            } catch (Exception ex) {
                                Log.e("CDALOG", "Error parsing document drag");
                            }
                        }
                    }

                }
                break;
                case 325: // SERVER_COMMAND_HIGHLIGHT_ANNOTATION
                {
                    if (activity != null) {
                        if (app.state.showHidden) break;
                        if (!app.state.syncPending) break;

                        if (activity instanceof DocumentActivity) {
                            try {
                                // Layout: page index, bounding box, declared rectangle count N,
                                // then N rectangle strings; ["2","b","3","r1","r2","r3"] gives
                                // page 2 and three rectangles.
                                int pageIndex = Integer.parseInt(message.messageParameters.get(0));
                                RectF boundingBox = AnnotationUtils.parseRect(message.messageParameters.get(1));
                                int parameterPointer = 2;
                                int rectangleCount = Integer.parseInt(message.messageParameters.get(parameterPointer++));
                                List<RectF> rectangles = new ArrayList<RectF>();
                                // If fewer than N rectangles follow, get throws, the loop stops
                                // with what was read, and the declared count is still passed
                                // unchanged; null results from parseRect are skipped.
                                for (int i = 0; i < rectangleCount; i++) {
                                    try {
                                        RectF rectangle = AnnotationUtils.parseRect(message.messageParameters.get(parameterPointer++));
                                        if (rectangle != null) rectangles.add(rectangle);
                                    } catch (Exception ex) {
                                        Log.e("CDALOG", "Error: highlight rectangle numbers not equals to expected");
                                        break;
                                    }
                                }
                                ((DocumentActivity) activity).addHighlightAnnotation(pageIndex, boundingBox, rectangleCount, rectangles, message.tag);
                            } catch (Exception ex) {
                                Log.e("CDALOG", "Error parsing highlight annotation");
                            }
                        }
                    }

                }
                break;
                case 326: // SERVER_COMMAND_STRIKEOUT_ANNOTATION
                {
                    if (activity != null) {
                        if (app.state.showHidden) break;
                        if (!app.state.syncPending) break;

                        if (activity instanceof DocumentActivity) {
                            try {
                                // Same layout and partial-read behavior as the highlight command:
                                // page, bounding box, count N, then N rectangles.
                                int pageIndex = Integer.parseInt(message.messageParameters.get(0));
                                RectF boundingBox = AnnotationUtils.parseRect(message.messageParameters.get(1));
                                int parameterPointer = 2;
                                int rectangleCount = Integer.parseInt(message.messageParameters.get(parameterPointer++));
                                List<RectF> rectangles = new ArrayList<RectF>();
                                for (int i = 0; i < rectangleCount; i++) {
                                    try {
                                        RectF rectangle = AnnotationUtils.parseRect(message.messageParameters.get(parameterPointer++));
                                        if (rectangle != null) rectangles.add(rectangle);
                                    } catch (Exception ex) {
                                        Log.e("CDALOG", "Error: strikeout rectangle numbers not equals to expected");
                                        break;
                                    }
                                }
                                ((DocumentActivity) activity).addStrikeOutAnnotation(pageIndex, boundingBox, rectangleCount, rectangles, message.tag);
                            } catch (Exception ex) {
                                Log.e("CDALOG", "Error parsing strikeout annotation");
                            }
                        }
                    }

                }
                break;
                case 327:  // SERVER_COMMAND_NOTE_ANNOTATION
                {
                    if (activity != null) {
                        if (app.state.showHidden) break;
                        if (!app.state.syncPending) break;

                        if (activity instanceof DocumentActivity) {
                            try {
                                // Layout: page index, text contents, bounding box, color with
                                // alpha 1, then icon name; all five must parse or nothing is
                                // added.
                                int pageIndex = Integer.parseInt(message.messageParameters.get(0));
                                String contents = message.messageParameters.get(1);
                                RectF boundingBox = AnnotationUtils.parseRect(message.messageParameters.get(2));
                                int color = AnnotationUtils.parseColor(message.messageParameters.get(3), 1);
                                String iconName = message.messageParameters.get(4);
                                ((DocumentActivity) activity).addNoteAnnotation(pageIndex, contents, boundingBox, color, iconName, message.tag);
                            } catch (Exception ex) {
                                Log.e("CDALOG", "Error parsing line annotation");
                            }
                        }
                    }

                }
                break;
                case 328: // SERVER_COMMAND_CLEAR_PENDING_ACTIONS
                {
                    if (activity != null) {
                        if (app.state.showHidden) break;
                        if (!app.state.syncPending) break;

                        if (activity instanceof DocumentActivity) {
                            ((DocumentActivity) activity).clearPendingActions();
                        }
                    }

                }
                break;
                case 329: // SERVER_COMMAND_LASER_MOVE
                {
                    if (activity != null) {
                        if (app.state.showHidden) break;
                        if (!app.state.syncPending) break;

                        if (activity instanceof DocumentActivity) {
                            try {
                                float drawX = Float.parseFloat(message.messageParameters.get(0));
                                float drawY = Float.parseFloat(message.messageParameters.get(1));
                                // pdf coordinates and thickness may be missing from the message
                                PointF laser = null;
                                // Defaults used when the optional entries fail: no PDF point and
                                // thickness 1. If the point parses but the thickness does not, the
                                // parsed point is kept with thickness 1.
                                float thickness = 1;
                                try
                                {
                                    laser = AnnotationUtils.parsePoint(message.messageParameters.get(2));
                                    thickness = Float.parseFloat(message.messageParameters.get(3));
                                }
                                catch (Exception ex)
                                {
                                    Log.e("CDALOG", "Error: lack of pdf coordinates for laser pointer");
                                }
                                ((DocumentActivity) activity).positionLaserPointer(drawX, drawY, laser, thickness);
                            } catch (Exception ex) {
                                Log.e("CDALOG", "Error parsing laser move command");
                            }
                        }
                    }

                }
                break;
                case 330:  // SERVER_COMMAND_SQUIGGLY_ANNOTATION
                {
                    if (activity != null) {
                        if (app.state.showHidden) break;
                        if (!app.state.syncPending) break;

                        if (activity instanceof DocumentActivity) {
                            try {
                                // Same layout and partial-read behavior as the highlight command:
                                // page, bounding box, count N, then N rectangles.
                                int pageIndex = Integer.parseInt(message.messageParameters.get(0));
                                RectF boundingBox = AnnotationUtils.parseRect(message.messageParameters.get(1));
                                int parameterPointer = 2;
                                int rectangleCount = Integer.parseInt(message.messageParameters.get(parameterPointer++));
                                List<RectF> rectangles = new ArrayList<RectF>();
                                for (int i = 0; i < rectangleCount; i++) {
                                    try {
                                        RectF rectangle = AnnotationUtils.parseRect(message.messageParameters.get(parameterPointer++));
                                        if (rectangle != null) rectangles.add(rectangle);
                                    } catch (Exception ex) {
                                        Log.e("CDALOG", "Error: strikeout rectangle numbers not equals to expected");
                                        break;
                                    }
                                }
                                ((DocumentActivity) activity).addSquigglyAnnotation(pageIndex, boundingBox, rectangleCount, rectangles, message.tag);
                            } catch (Exception ex) {
                                Log.e("CDALOG", "Error parsing strikeout annotation");
                            }
                        }
                    }

                }
                break;
                case 331:  // SERVER_COMMAND_LINE_ANNOTATION
                {
                    if (activity != null) {
                        if (app.state.showHidden) break;
                        if (!app.state.syncPending) break;

                        if (activity instanceof DocumentActivity) {
                            try {
                                // Layout: page, thickness, alpha, start point, end point, start
                                // end-type ordinal, end end-type ordinal, color; the alpha is
                                // folded into the color, and no tag is passed for lines.
                                int pageIndex = Integer.parseInt(message.messageParameters.get(0));
                                float thickness = Float.parseFloat(message.messageParameters.get(1));
                                float alpha = Float.parseFloat(message.messageParameters.get(2));
                                PointF startPoint = AnnotationUtils.parsePoint(message.messageParameters.get(3));
                                PointF endPoint = AnnotationUtils.parsePoint(message.messageParameters.get(4));
                                LineEndType startType = AnnotationUtils.lineEndTypeFromOrdinal(Integer.valueOf(message.messageParameters.get(5)));
                                LineEndType endType = AnnotationUtils.lineEndTypeFromOrdinal(Integer.valueOf(message.messageParameters.get(6)));
                                int color = AnnotationUtils.parseColor(message.messageParameters.get(7), alpha);
                                ((DocumentActivity) activity).addLineAnnotation(pageIndex, thickness, startPoint, endPoint, startType, endType, color);
                            } catch (Exception ex) {
                                Log.e("CDALOG", "Error parsing line annotation");
                            }
                        }
                    }

                }
                break;
                case 332:  // SERVER_COMMAND_UNDERLINE_ANNOTATION
                {
                    if (activity != null) {
                        if (app.state.showHidden) break;
                        if (!app.state.syncPending) break;

                        if (activity instanceof DocumentActivity) {
                            try {
                                // Same layout and partial-read behavior as the highlight command:
                                // page, bounding box, count N, then N rectangles.
                                int pageIndex = Integer.parseInt(message.messageParameters.get(0));
                                RectF boundingBox = AnnotationUtils.parseRect(message.messageParameters.get(1));
                                int parameterPointer = 2;
                                int rectangleCount = Integer.parseInt(message.messageParameters.get(parameterPointer++));
                                List<RectF> rectangles = new ArrayList<RectF>();
                                for (int i = 0; i < rectangleCount; i++) {
                                    try {
                                        RectF rectangle = AnnotationUtils.parseRect(message.messageParameters.get(parameterPointer++));
                                        if (rectangle != null) rectangles.add(rectangle);
                                    } catch (Exception ex) {
                                        Log.e("CDALOG", "Error: underline rectangle numbers not equals to expected");
                                        break;
                                    }
                                }
                                ((DocumentActivity) activity).addUnderlineAnnotation(pageIndex, boundingBox, rectangleCount, rectangles, message.tag);
                            } catch (Exception ex) {
                                Log.e("CDALOG", "Error parsing undeline annotation");
                            }
                        }
                    }

                }
                break;
                case 333:  // SERVER_COMMAND_INK_ANNOTATION
                {
                    if (activity != null) {
                        if (app.state.showHidden) break;
                        if (!app.state.syncPending) break;

                        if (activity instanceof DocumentActivity) {
                            try {
                                // Five fixed entries (page, thickness, alpha, bounding box, color)
                                // come first, and the rest is a run of groups, each a point count
                                // K followed by K points.
                                int pageIndex = Integer.parseInt(message.messageParameters.get(0));
                                float thickness = Float.parseFloat(message.messageParameters.get(1));
                                float alpha = Float.parseFloat(message.messageParameters.get(2));
                                RectF boundingBox = AnnotationUtils.parseRect(message.messageParameters.get(3));
                                int color = AnnotationUtils.parseColor(message.messageParameters.get(4), alpha);
                                int parameterPointer = 5;
                                List<Integer> linePointNumbers = new ArrayList<Integer>();
                                List<List<PointF>> lines = new ArrayList<List<PointF>>();
                                // Trace: after the fixed five, ["2","p1","p2","1","p3"] reads
                                // count 2 at index 5, points at 6 and 7, then count 1 at 8 and a
                                // point at 9, and stops at size 10, giving lines [[p1,p2],[p3]]
                                // and counts [2,1].
                                while (parameterPointer < message.messageParameters.size()) {
                                    try {
                                        // The pointer is advanced before parseInt, so a count that
                                        // is not an integer is skipped and the next entry is tried
                                        // as a count.
                                        int pointsCountPerLine = Integer.parseInt(message.messageParameters.get(parameterPointer++));
                                        linePointNumbers.add(pointsCountPerLine);
                                        List<PointF> line = new ArrayList<PointF>();
                                        // the next line starts right after the last point read successfully
                                        int linePointer = parameterPointer;
                                        for (int i = parameterPointer; i < parameterPointer + pointsCountPerLine; i++) {
                                            try {
                                                PointF point = AnnotationUtils.parsePoint(message.messageParameters.get(i));
                                                // A point that parses to null is still counted as
                                                // read, so it moves the pointer but adds nothing to
                                                // the line.
                                                if (point != null) line.add(point);
                                                linePointer++;
                                            } catch (Exception ex) {
                                                Log.e("CDALOG", "Error: ink line point numbers not equals to expected");
                                                // On a failed or missing point the pointer stays at
                                                // that entry, so it is read next as a count; running
                                                // past the end ends the loop.
                                                break;
                                            }
                                        }
                                        lines.add(line);
                                        parameterPointer = linePointer;
                                    } catch (Exception ex) {
                                        Log.e("CDALOG", "Error: ink line point numbers not integer");
                                    }
                                }
                                ((DocumentActivity) activity).addInkAnnotation(pageIndex, thickness, alpha, boundingBox, color, linePointNumbers, lines, message.tag);
                            } catch (Exception ex) {
                                Log.e("CDALOG", "Error parsing ink annotation");
                            }
                        }
                    }

                }
                break;
                case 334:  // SERVER_COMMAND_FREETEXT_ANNOTATION
                {
                    if (activity != null) {
                        if (app.state.showHidden) break;
                        if (!app.state.syncPending) break;

                        try {
                            // Layout: page, contents, bounding box, fill color, then text color,
                            // both with alpha 1; note that the call takes the text color before
                            // the fill color.
                            int pageIndex = Integer.parseInt(message.messageParameters.get(0));
                            String contents = message.messageParameters.get(1);
                            RectF boundingBox = AnnotationUtils.parseRect(message.messageParameters.get(2));
                            int color = AnnotationUtils.parseColor(message.messageParameters.get(3), 1);
                            int textColor = AnnotationUtils.parseColor(message.messageParameters.get(4), 1);
                            ((DocumentActivity) activity).addFreeTextAnnotation(pageIndex, boundingBox, contents, textColor, color, message.tag);
                        } catch (Exception ex) {
                            Log.e("CDALOG", "Error parsing free text annotation");
                        }
                    }

                }
                break;
                case 335:  // SERVER_COMMAND_SQUARE_ANNOTATION
                {
                    if (activity != null) {
                        if (app.state.showHidden) break;
                        if (!app.state.syncPending) break;

                        if (activity instanceof DocumentActivity) {
                            try {
                                // Layout: page, thickness, bounding box, stroke color, fill color,
                                // both colors with alpha 1.
                                int pageIndex = Integer.parseInt(message.messageParameters.get(0));
                                float thickness = Float.parseFloat(message.messageParameters.get(1));
                                RectF boundingBox = AnnotationUtils.parseRect(message.messageParameters.get(2));
                                int color = AnnotationUtils.parseColor(message.messageParameters.get(3), 1);
                                int fillColor = AnnotationUtils.parseColor(message.messageParameters.get(4), 1);
                                ((DocumentActivity) activity).addSquareAnnotation(pageIndex, thickness, boundingBox, color, fillColor, message.tag);
                            } catch (Exception ex) {
                                Log.e("CDALOG", "Error parsing line annotation");
                            }
                        }
                    }

                }
                break;
                case 336:  // SERVER_COMMAND_CIRCLE_ANNOTATION
                {
                    if (activity != null) {
                        if (app.state.showHidden) break;
                        if (!app.state.syncPending) break;

                        if (activity instanceof DocumentActivity) {
                            try {
                                // Same five-entry layout as the square command: page, thickness,
                                // bounding box, stroke color, fill color.
                                int pageIndex = Integer.parseInt(message.messageParameters.get(0));
                                float thickness = Float.parseFloat(message.messageParameters.get(1));
                                RectF boundingBox = AnnotationUtils.parseRect(message.messageParameters.get(2));
                                int color = AnnotationUtils.parseColor(message.messageParameters.get(3), 1);
                                int fillColor = AnnotationUtils.parseColor(message.messageParameters.get(4), 1);
                                ((DocumentActivity) activity).addCircleAnnotation(pageIndex, thickness, boundingBox, color, fillColor, message.tag);
                            } catch (Exception ex) {
                                Log.e("CDALOG", "Error parsing line annotation");
                            }
                        }
                    }
                }
                break;
                }
            }
        } 


    /**
     * Nothing is reset on close, so syncPending and the other app.state flags keep the values the
     * last message set.
     */
    @Override
    public void onClosed() {

    }

    /**
     * The reason is not used; app.state is left as it was.
     */
    @Override
    public void onFailure(String reason) {

    }
}
