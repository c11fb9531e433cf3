/*
 * Edits one note made of typed text and up to five handwritten pages, loading it through
 * NoteDataSource and LocalFileManager and saving it back the same way. onCreate reads the intent
 * extras and finds the views, then setupNote loads or creates the note and stacks a lined-paper
 * layer under a drawing layer, and onResume picks typing or drawing mode. Pages move between the
 * DrawingView and the pageBitmaps slots through storeCurrentPage and loadPageIntoView, steered by
 * the pageDirty and pageEmpty flags. Clicks and status messages are "COMMAND:parameter" strings;
 * closing a changed note shows a dialog, and the SAVE command runs saveNote on a worker thread,
 * which posts the close back to the main thread.
 */
package com.dornetix.cda.Activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dornetix.cda.App;
import com.dornetix.cda.CustomView.CDATextView;
import com.dornetix.cda.CustomView.DrawingView;
import com.dornetix.cda.DataSource.NoteDataSource;
import com.dornetix.cda.Dialog.GenericDialog;
import com.dornetix.cda.Fragment.DrawLinePropertiesFragment;
import com.dornetix.cda.Helpers.LocalFileManager;
import com.dornetix.cda.Models.Note;
import com.dornetix.cda.Utils.ImageUtils;
import com.dornetix.cda.Utils.RequestManager;
import com.dornetix.cda.Utils.StringUtils;
import com.dornetix.cda.Utils.SyncResponseParser;
import com.dornetix.cda.Utils.ViewUtils;
import com.dornetix.cda.callbacks.SyncCallback;
import com.dornetix.cda.callback.StatusListener;
import com.dornetix.cda3.R;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;

public class TextualNoteActivity extends CdaBaseActivity
        implements SyncCallback,
        View.OnClickListener,
        View.OnLongClickListener,
        TextWatcher,
        DrawingView.OnImageModifiedListener {

    /**
     * Id of the note to open, from the NOTE_ID extra; a null or empty id makes setupNote build a
     * new note.
     */
    private String noteId;
    /**
     * These extras are copied into a new note; when an existing note is edited without NOTE_MPID,
     * setupNote takes noteMpid from the stored note.
     */
    private String noteMid;
    private String noteMpid;
    /**
     * A non-empty value switches the title to the attachment label in setupNote.
     */
    private String noteAtid;
    private String noteHatid;
    /**
     * Editing the text and saving also need the note's pid to match the signed-in principal;
     * without both, the close dialog offers only discarding.
     */
    private boolean canNote;
    /**
     * When set, the print, send and mode buttons get no click listener and the options toolbar is
     * hidden.
     */
    private boolean writeOnly;
    /**
     * True when setupNote created the note; on close it makes the creation, modification and last
     * sync dates the same moment.
     */
    private boolean isNewNote;
    /**
     * Set once the close dialog is shown, so onResume keeps the note box hidden afterwards.
     */
    private boolean closed = false;

    private Note note;
    /**
     * Assigned in onResume and used by closeAfterSave to leave through onBackPressed.
     */
    private CdaBaseActivity activeActivity;
    /**
     * The one progress dialog shown by SAVE or PRESENCE; every place that dismisses it also sets
     * it to null, so it is not dismissed twice.
     */
    private ProgressDialog progressDialog3;

    // view
    private ImageView printButton;
    private ImageView sendButton;
    private ImageView handTypeButton;
    private ImageView penButton;
    private ImageView rubberButton;

    private View prevPageButton;
    private View nextPageButton;
    private View handMenuLayout;

    /**
     * Holds the two stacked DrawingView layers built in setupNote.
     */
    private RelativeLayout handWriteLayout;
    private EditText typeWriteEditText;

    /**
     * Top layer that takes the strokes; its bitmap is what storeCurrentPage keeps for the current
     * page.
     */
    private DrawingView drawingView;

    // process pages
    private Bitmap paperBitmap;
    /**
     * Five page slots, index 0 to 4, where null means an empty page; filled in setupNote from
     * stored pages or allocated lazily. Pages read from storage already contain the paper rows,
     * because saveNote flattens each page onto paperBitmap before encoding it.
     */
    private Bitmap[] pageBitmaps;
    /**
     * Index of the page in the drawing view, kept between 0 and 4 by the page buttons.
     */
    private int currentPage = 0;
    /**
     * True while the drawing view holds changes not yet copied into pageBitmaps; storeCurrentPage
     * only copies while it is set, and loadPageIntoView clears it.
     */
    private boolean pageDirty = false;
    /**
     * When set, storeCurrentPage puts null in the slot instead of the drawing view's bitmap.
     */
    private boolean pageEmpty = true;

    /**
     * Chooses which of the text field and the drawing layers is visible, and which one the delete
     * command clears.
     */
    private boolean typingMode;
    /**
     * Set by any text change or stroke, or by restored text that differs from the description; it
     * decides whether close asks about saving.
     */
    private boolean modified;
    /**
     * Once true, onResume no longer fills the text field from the note's description.
     */
    private boolean descriptionShown = false;
    /**
     * Bound to the main looper, so saveNote can post closeAfterSave from its worker thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());


    /**
     * Hides the soft keyboard through the typing field's window token, and does nothing if the
     * input service or the field is missing.
     */
    private void hideKeyboard3() {
        EditText mv = findViewById(R.id.tvTypeWriteTextNoteDialog);

        InputMethodManager imm =
                (InputMethodManager) this.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
        if (null != imm) {
            if (null != mv) {
                imm.hideSoftInputFromWindow(
                        mv.getWindowToken(), 0);
            }
        }
    }

    /**
     * Loads the note named by noteId or builds a new one, restores saved typed text, applies the
     * write-only and attachment settings, and adds the paper and drawing layers. It uses
     * typeWriteEditText, the buttons and handWriteLayout, so onCreate must find those views before
     * calling it.
     */
    private void setupNote(Bundle savedInstanceState) {
        note = null;

        // old note with id != null
        if (noteId != null && !noteId.isEmpty()) {
            // A failed lookup leaves note null, and the check below then turns it into a new note.
            note = NoteDataSource.getNoteById(noteId);
            isNewNote = false;
            // get the array of pages and transform in bitmap[]
            if (note != null && note.hasImages) {
                note.arrayOfPages = LocalFileManager.readNote(noteId);
                // Stored pages are a UTF-8 JSON array of base64 images; only the first five
                // entries are decoded, and any failure is logged while keeping the slots decoded
                // so far.
                try {
                    String jsonString = new String(
                            note.arrayOfPages,
                            StandardCharsets.UTF_8
                    );
                    pageBitmaps = new Bitmap[5];
                    JSONArray array = new JSONArray(jsonString);
                    for (int idx = 0; idx < array.length() && idx < 5; idx++) {
                        String base64 = array.getString(idx);
                        Bitmap mapPage = ImageUtils.decodeBase64Bitmap(base64);
                        pageBitmaps[idx] = mapPage;
                    }
                } catch (Exception ex1) {
                    Log.e("CDALOG", "Error getting array of pages content " + ex1.getMessage());
                }
            }
        }
        // Reached for a blank id, a failed lookup or a stored note without an id; each case gets a
        // fresh note.
        if (note == null || note.noteID == null || note.noteID.isEmpty()) {
            // new note
            note = new Note();
            // New ids are random UUIDs in upper case.
            note.noteID = UUID.randomUUID().toString().toUpperCase();
            note.mid = noteMid;
            note.mpid = noteMpid;
            note.atid = noteAtid;
            note.hatid = noteHatid;
            note.noteType = 0;
            // The owner is the signed-in principal, so the ownership checks in onResume and on
            // close pass for a new note.
            note.pid = app.state.principal.pid;
            note.firstName = app.state.principal.firstName;
            note.lastName = app.state.principal.lastName;
            note.creationDate = new Date();
            note.status = 1;
            // se l'annotazione è fatta su un attachment
            if (app.state.currentAttachment != null) {
                // prendo il version label
                note.versionLabel = app.state.currentAttachment.versionLabel;
                note.hCreationDate = new Date();
            }
            isNewNote = true;
        } else {
            // nota modifica
            if (noteMpid == null || noteMpid.isEmpty()) {
                // Editing without a NOTE_MPID extra keeps the note's own mpid.
                noteMpid = note.mpid;
            }
        }

        // After recreation the saved text wins over the stored description, because
        // descriptionShown stops onResume from refilling it. The text is set before any text
        // listener is attached, so modified is decided only by the check below.
        if (savedInstanceState != null) {
            descriptionShown = true;
            // if there are some saved information, restore them
            String temporaryText = savedInstanceState.getString("TYPEDTEXT", "");
            typeWriteEditText.setText(temporaryText);
            // modified is set when the restored text differs from a non-null description, or when
            // there is no description and the text is not blank. For example, description "abc"
            // with saved "abcd" sets it, while no description with saved "" leaves it false.
            if (((note != null) && (note.description != null)) || StringUtils.isBlank(temporaryText)) {
                if ((note != null) && (note.description != null) && !note.description.equals(temporaryText)) {
                    modified = true;
                }
            } else {
                modified = true;
            }
        }

        // Write-only mode detaches print, send and mode, so the note stays in whatever mode
        // onResume picks.
        if (writeOnly) {
            printButton.setOnClickListener(null);
            sendButton.setOnClickListener(null);
            handTypeButton.setOnClickListener(null);
        } else {
            printButton.setOnClickListener(this);
            sendButton.setOnClickListener(this);
            handTypeButton.setOnClickListener(this);
        }

        if (writeOnly) {
            RelativeLayout toolBar = findViewById(R.id.rlOptionsOnTextNote);
            toolBar.setVisibility(View.INVISIBLE);
        }

        // A note on an attachment gets the attachment title.
        if (!noteAtid.isEmpty()) {
            CDATextView titleTextView = findViewById(R.id.tvTitleTextNoteDialog);
            titleTextView.setText(getString(R.string.label_nota_a_attachment));
        }

        Resources r = getResources();
        // The paper is scaled to the same size_300 by size_375 dimensions that loadPageIntoView
        // uses, so both layers line up.
        paperBitmap = ImageUtils.scaleBitmap(BitmapFactory.decodeResource(r, R.drawable.paper_rows),
                (int) r.getDimension(R.dimen.size_300),
                (int) r.getDimension(R.dimen.size_375));
        // Bottom layer that shows only the paper rows.
        DrawingView paper = new DrawingView(this);
        paper.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        paper.setBitmap(paperBitmap);
        handWriteLayout.addView(paper);
        // init second layer: drawing view
        drawingView = new DrawingView(this);
        drawingView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Added after the paper, so it is drawn above it.
        handWriteLayout.addView(drawingView);
    }

    /**
     * Runs on the worker thread started by SAVE. It flattens each non-null page onto the paper,
     * stores the note row and its page or audio file, then posts closeAfterSave to the main
     * thread.
     */
    private void saveNote() {
        try {
            JSONArray array = new JSONArray();
            // Empty slots are skipped and the array closes the gaps: drawing pages 0 and 2 gives
            // two entries, which load back as pages 0 and 1.
            for (int i = 0; i < pageBitmaps.length && i < 5; i++) {
                Bitmap pagePain = pageBitmaps[i];
                if (pagePain != null) {
                    // create the base 64 image and add it to the array
                    Bitmap sample = ImageUtils.overlayBitmap(paperBitmap, pagePain);
                    String base64 = ImageUtils.encodeBitmapToBase64(sample);
                    array.put(base64);
                }
            }
            // With no drawn page the note has no images, and the file step below then deletes the
            // page file.
            if (array.length() > 0) {
                note.arrayOfPages = array.toString().getBytes(StandardCharsets.UTF_8);
                note.hasImages = true;
            } else {
                note.arrayOfPages = null;
                note.hasImages = false;
            }
        } catch (Exception ex) {
            // A failure here is only logged; the note is still stored below with the page fields
            // it already had.
            Log.e("CDALOG", "Error preparing images for storing " + ex.getMessage());
        }
        if (note != null) {
            NoteDataSource.insertOrUpdateNote(note);
            // Guests keep the note local; others queue the unsynced notes with this activity as
            // the SyncCallback.
            if (!app.state.isGuest) {
                RequestManager.getInstance().insertUnsyncedNotes(this);
            }
            // write the audio file or the pages
            if (note.noteType == 1) {
                // noteType 1 stores audioFile and noteType 0 stores the page JSON; any other type
                // writes no file.
                LocalFileManager.writeNote(
                        note.noteID,
                        note.audioFile
                );
            } else if (note.noteType == 0) {
                if (note.hasImages) {
                    LocalFileManager.writeNote(
                            note.noteID,
                            note.arrayOfPages
                    );
                } else {
                    LocalFileManager.deleteNote(note.noteID);
                }
            }
        }

        // Dismissing the dialog and going back are UI work, so they run through the main-looper
        // handler rather than on this thread.
        mainHandler.postDelayed(this::closeAfterSave, 50);
    }
    /**
     * Dismisses the saving dialog and leaves. The close command has already hidden the note box,
     * so this activity's onBackPressed lets the back action through.
     */
    private void closeAfterSave() {
        if (progressDialog3 != null) {
            progressDialog3.dismiss();
            progressDialog3 = null;
        }
        activeActivity.onBackPressed();
    }

    /**
     * Copies the drawing view into the current slot only if it changed since the last load or
     * store, and an empty page clears the slot. A second call does nothing because pageDirty is
     * cleared.
     */
    private void storeCurrentPage() {
        if (pageDirty && (currentPage >= 0 && currentPage < 5)) {
            // allocate 5 page
            if (pageBitmaps == null) {
                pageBitmaps = new Bitmap[5];
            }
            if (!pageEmpty) {
                pageBitmaps[currentPage] = drawingView.getBitmap();
            } else {
                pageBitmaps[currentPage] = null;
            }
            pageDirty = false;
        }
    }

    /**
     * Shows the stored bitmap for currentPage scaled to the paper size, or clears the view for an
     * empty slot. It does not store the outgoing page, so callers run storeCurrentPage first.
     */
    private void loadPageIntoView() {
        if (pageBitmaps == null) {
            pageBitmaps = new Bitmap[5];
        }
        // The loaded page matches its slot, so it starts clean.
        pageDirty = false;
        if (currentPage >= 0 && currentPage < 5) {
            Resources r = getResources();
            if (pageBitmaps[currentPage] != null) {
                pageEmpty = false;
                Bitmap pageBitmap = pageBitmaps[currentPage];
                Bitmap scaled = ImageUtils.scaleBitmap(pageBitmap,
                        (int) r.getDimension(R.dimen.size_300),
                        (int) r.getDimension(R.dimen.size_375));
                drawingView.setBitmap(scaled);
            } else {
                pageEmpty = true;
                drawingView.clear(false);
            }
        }
    }

    /**
     * Reads the note parameters from the intent, finds the views and attaches listeners, then
     * hands over to setupNote, which needs those views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_textual_note);

        // get Application Class
        app = (App) getApplication();

        Intent intent = getIntent();
        if (intent != null) {
            noteId = intent.getStringExtra("NOTE_ID");
            canNote = intent.getBooleanExtra("NOTE_CANNOTE", false);
            noteMid = intent.getStringExtra("NOTE_MID");
            noteMpid = intent.getStringExtra("NOTE_MPID");
            noteAtid = intent.getStringExtra("NOTE_ATID");
            noteHatid = intent.getStringExtra("NOTE_HATID");
            writeOnly = intent.getBooleanExtra("NOTE_WRITE_ONLY", false);
        }

        // Own objects
        ImageView deleteButton = findViewById(R.id.iDeleteTextNoteDialog);
        printButton = findViewById(R.id.iPrintTextNoteDialog);
        sendButton = findViewById(R.id.iSendTextNoteDialog);
        handTypeButton = findViewById(R.id.iHandTypeTextNoteDialog);
        penButton = findViewById(R.id.iPenTextNoteDialog);
        rubberButton = findViewById(R.id.iRubberTextNoteDialog);
        ImageView pairButton = findViewById(R.id.iPairTextNoteDialog);
        ImageView undoButton = findViewById(R.id.iUndoTextNoteDialog);
        ImageView redoButton = findViewById(R.id.iRedoTextNoteDialog);
        prevPageButton = findViewById(R.id.iPrevPageTextNoteDialog);
        nextPageButton = findViewById(R.id.iNextPageTextNoteDialog);
        TextView closeTextView = findViewById(R.id.tvCloseTextNoteDialog);
        handMenuLayout = findViewById(R.id.llHandMenuTextNoteDialog);
        handWriteLayout = findViewById(R.id.vHandWriteTextNoteDialog);
        typeWriteEditText = findViewById(R.id.tvTypeWriteTextNoteDialog);

        /* attach click events */
        deleteButton.setOnClickListener(this);
        // Print, send and mode get their listeners in setupNote, which leaves them off in
        // write-only mode.
        penButton.setOnClickListener(this);
        // A long press on the pen opens the line properties dialog through onLongClick.
        penButton.setOnLongClickListener(this);
        rubberButton.setOnClickListener(this);
        pairButton.setOnClickListener(this);
        undoButton.setOnClickListener(this);
        redoButton.setOnClickListener(this);
        prevPageButton.setOnClickListener(this);
        nextPageButton.setOnClickListener(this);
        closeTextView.setOnClickListener(this);

        // The delete button reuses the rubber icon, tinted with the app blue.
        deleteButton.setImageDrawable(ImageUtils.getTintedDrawable(
                getApplicationContext(),
                R.mipmap.ic_rubber,
                ContextCompat.getColor(this, R.color.CDABlue)
        ));

        // Must come last, after every view it touches has been found.
        setupNote(savedInstanceState);
    }

    /**
     * Parses the tag as COMMAND:parameter like onClick does. Only PEN is handled: it opens the
     * line properties dialog with the current pen colour and width, and returning true consumes
     * the long press. Any other tag, or a tag without a colon, ends in false.
     */
    @Override
    public boolean onLongClick(View view) {
        try {
            String tag = view.getTag().toString();
            String[] options = tag.split(":");
            String command = options[0];
            String parameter = options[1];
            if (command != null && parameter != null) {
                switch (command) {
                    case "PEN": {
                        // The button's position and width are passed to the dialog.
                        int parentTop = ViewUtils.getTopRelativeTo(view, null);
                        int parentLeft = ViewUtils.getLeftRelativeTo(view, null);
                        int parentRight = view.getWidth();
                        // show the style dialog
                        DrawLinePropertiesFragment dialog = DrawLinePropertiesFragment.newInstance(
                                1,
                                drawingView.getPenColor(),
                                drawingView.getPenWidth(),
                                parentTop,
                                parentLeft,
                                parentRight
                        );
                        dialog.show(getSupportFragmentManager(), "drawOptions");
                        return true;
                    }
                }
            }
        } catch (Exception ex) {
            // no code here
        }
        return false;
    }

    /**
     * Hides the keyboard before the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        hideKeyboard3();
        super.onPause();
    }

    /**
     * Each return to the foreground recomputes edit rights, the first-time text, the typing or
     * drawing mode and the page buttons.
     */
    @Override
    public void onResume() {
        super.onResume();

        // set the active activity
        activeActivity = this;

        // The text is read-only without canNote or when the note belongs to another principal.
        if ((!canNote) || (!note.pid.equals(app.state.principal.pid))) {
            typeWriteEditText.setEnabled(false);
        }

        // The stored description is only filled in on the first resume and when the field is
        // empty, so text restored from saved state or cleared by the user wins.
        if (!descriptionShown && StringUtils.isBlank(typeWriteEditText.getText().toString())) {
            // This runs before addTextChangedListener below, so loading the stored text does not
            // mark the note modified.
            if (note.description != null) {
                typeWriteEditText.setText(note.description);
            } else {
                typeWriteEditText.setText("");
            }
        }
        descriptionShown = true;

        // add a listener to detect modification
        typeWriteEditText.addTextChangedListener(this);
        // From here on, strokes set modified, pageDirty and pageEmpty through onImageModified.
        drawingView.setOnImageModifiedListener(this);
        // switchea la view
        if (note.description == null || note.description.isEmpty()) {
            // Drawing mode opens only for a note with pages and no text; any text, or no pages,
            // opens typing mode.
            if (note.hasImages) {
                typingMode = false;
                handTypeButton.setImageResource(R.drawable.icon_matita_on);
                handMenuLayout.setVisibility(View.VISIBLE);
                handWriteLayout.setVisibility(View.VISIBLE);
                typeWriteEditText.setVisibility(View.INVISIBLE);
                // The current page is stored first, so strokes made before a pause survive the
                // reload.
                storeCurrentPage();
                loadPageIntoView();
            } else {
                typingMode = true;
                handTypeButton.setImageResource(R.drawable.icon_tastiera_on);
                handMenuLayout.setVisibility(View.GONE);
                handWriteLayout.setVisibility(View.INVISIBLE);
                typeWriteEditText.setVisibility(View.VISIBLE);
            }
        } else {
            typingMode = true;
            handTypeButton.setImageResource(R.drawable.icon_tastiera_on);
            handMenuLayout.setVisibility(View.GONE);
            handWriteLayout.setVisibility(View.INVISIBLE);
            typeWriteEditText.setVisibility(View.VISIBLE);
        }
        // The page buttons hide at the ends of the 0 to 4 range; for example, currentPage 4 shows
        // only the previous button.
        if (currentPage == 0) {
            prevPageButton.setVisibility(View.INVISIBLE);
            nextPageButton.setVisibility(View.VISIBLE);
        } else if (currentPage == 4) {
            prevPageButton.setVisibility(View.VISIBLE);
            nextPageButton.setVisibility(View.INVISIBLE);
        } else {
            prevPageButton.setVisibility(View.VISIBLE);
            nextPageButton.setVisibility(View.VISIBLE);
        }
        // After the close dialog has been shown, the note box stays hidden when the activity comes
        // back.
        if (closed) {
            findViewById(R.id.textualNoteDialogBox).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Only the typed text is kept, under TYPEDTEXT, and setupNote reads it back under the same
     * key.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // save the typed text
        outState.putString("TYPEDTEXT", typeWriteEditText.getText().toString());
    }

    /**
     * Back does nothing while the note box is visible, and only goes back once close has hidden
     * it. Paths that must leave while the box is visible call super.onBackPressed directly.
     */
    @Override
    public void onBackPressed() {
        if (findViewById(R.id.textualNoteDialogBox).getVisibility() == View.INVISIBLE) {
            super.onBackPressed();
        }
    }

    /**
     * Stops onClick from running again while it is still running; it is cleared in the finally
     * block, so a command that throws does not block later clicks.
     */
    private boolean clickBusy = false;


    /**
     * Reads the view tag as COMMAND:parameter, maps the command name to a number and runs that
     * number's case. An unknown name keeps -1 and does nothing, and a tag without a colon throws
     * on options[1], which is only logged.
     */
    @Override
    public void onClick(View view) {
        if (clickBusy) {
            return;
        }
        clickBusy = true;
        try {
            String tag = view.getTag().toString();
            String[] options = tag.split(":");
            String command = options[0];
            String parameter = options[1];
            if (command != null && parameter != null) {
                // The numbers only link the two switches; for example, NEXTPAGE maps to 5 and runs
                // the next-page case.
                int cmd = -1;
                switch (command) {
                    case "UNDO":
                        cmd = 3;
                        break;
                    case "REDO":
                        cmd = 4;
                        break;
                    case "RUBBER":
                        cmd = 2;
                        break;
                    case "PEN":
                        cmd = 0;
                        break;
                    case "PAIR":
                        cmd = 1;
                        break;
                    case "DELETE":
                        cmd = 9;
                        break;
                    case "PRINT":
                        cmd = 7;
                        break;
                    case "CLOSE":
                        cmd = 8;
                        break;
                    case "SEND":
                        cmd = 10;
                        break;
                    case "NEXTPAGE":
                        cmd = 5;
                        break;
                    case "PREVPAGE":
                        cmd = 6;
                        break;
                    case "MODE":
                        cmd = 11;
                        break;
                }
                switch (cmd) {
                    case 0: {
                        // Pen and rubber swap which of the two icons is shown as enabled.
                        if (drawingView != null) {
                            // switch the drawing view to the pen
                            drawingView.initPen();
                            // update the pen and the rubber icons
                            penButton.setImageResource(R.mipmap.ic_pen);
                            rubberButton.setImageResource(R.mipmap.ic_rubber_disabled);
                        }
                        break;
                    }
                    case 1: {
                        break;
                    }
                    case 2: {
                        if (drawingView != null) {
                            drawingView.initEraser();
                            penButton.setImageResource(R.mipmap.ic_pen_disabled);
                            rubberButton.setImageResource(R.mipmap.ic_rubber);
                        }
                        break;
                    }
                    case 3:
                        // no code here
                        break;
                    case 4:
                        // no code here
                        break;
                    // Next page from page 3 stores page 3, moves to 4, hides next, shows previous
                    // and loads page 4. At page 4 it only clamps the index and hides the button.
                    case 5: {
                        if (currentPage >= 4) {
                            currentPage = 4;
                            nextPageButton.setVisibility(View.INVISIBLE);
                        } else {
                            // store the current page
                            storeCurrentPage();
                            currentPage++;
                            if (currentPage == 4) {
                                nextPageButton.setVisibility(View.INVISIBLE);
                            }
                            prevPageButton.setVisibility(View.VISIBLE);
                            loadPageIntoView();
                        }
                        break;
                    }
                    // Mirrors next page: from page 1 it stores page 1, moves to 0 and hides
                    // previous, and at page 0 it only clamps.
                    case 6: {
                        if (currentPage <= 0) {
                            currentPage = 0;
                            prevPageButton.setVisibility(View.INVISIBLE);
                        } else {
                            // store the current page
                            storeCurrentPage();
                            currentPage--;
                            if (currentPage == 0) {
                                prevPageButton.setVisibility(View.INVISIBLE);
                            }
                            nextPageButton.setVisibility(View.VISIBLE);
                            loadPageIntoView();
                        }
                        break;
                    }
                    case 7: {
                        // no code here
                        break;
                    }
                    // An unchanged note leaves at once; a changed note has its fields filled and a
                    // dialog shown, then the note box is hidden.
                    case 8: {
                        if (!modified) {
                            // Calls the superclass directly, because this activity's onBackPressed
                            // ignores back while the box is visible.
                            super.onBackPressed();
                        } else {
                            // Only the owner with canNote gets the save choice, and the fields are
                            // filled now so that SAVE can store them.
                            if (canNote && note.pid.equals(app.state.principal.pid)) {
                                // modifica la nota
                                note.description = typeWriteEditText.getText().toString();
                                note.isSync = false;
                                note.modifiedId = app.state.principal.pid;
                                note.modifiedName = String.format(
                                        "%s %s",
                                        app.state.principal.firstName,
                                        app.state.principal.lastName
                                );
                                // set the creating date and the lastSync date
                                if (isNewNote) {
                                    // A new note's creation date is the close time rather than the
                                    // open time, and its modification and last sync dates match
                                    // it.
                                    note.creationDate = new Date();
                                    note.modifiedDate = note.creationDate;
                                    note.lastSyncDate = note.modifiedDate;
                                } else {
                                    note.modifiedDate = new Date();
                                    note.lastSyncDate = note.modifiedDate;
                                }


                                // store current page
                                storeCurrentPage();
                                // hasImages is true when any slot holds a page after the current
                                // one is stored.
                                note.hasImages = false;
                                if (pageBitmaps != null) {
                                    for (Bitmap page : pageBitmaps) {
                                        if (page != null) {
                                            note.hasImages = true;
                                            break;
                                        }
                                    }
                                }

                                // aggiusta lo stato della nota
                                if (note.description.isEmpty() && !note.hasImages) {
                                    // Empty text and no pages give status 0, anything else gives
                                    // 1; for example, text "" with a drawing on page 2 gives 1.
                                    note.status = 0;
                                } else {
                                    note.status = 1;
                                }

                                // visualizza il dialogo per la modifica
                                GenericDialog dialog = GenericDialog.newInstance(
                                        1,
                                        getString(R.string.title_note_modified),
                                        getString(R.string.message_note_modified),
                                        getString(R.string.label_no_save),
                                        null,
                                        getString(R.string.label_save),
                                        "NOSAVE:CLOSE",
                                        null,
                                        "SAVE:CLOSE",
                                        false);
                                // The SAVE:CLOSE and NOSAVE:CLOSE strings have the form that
                                // onStatus parses as the SAVE and NOSAVE commands.
                                dialog.show(getSupportFragmentManager(), "ask");
                            } else {
                                // visualizza il dialogo per la modifica
                                GenericDialog dialog = GenericDialog.newInstance(
                                        1,
                                        getString(R.string.title_note_modified),
                                        getString(R.string.message_note_modified_can_note),
                                        null,
                                        getString(R.string.label_no_save),
                                        null,
                                        null,
                                        "NOSAVE:CLOSE",
                                        null,
                                        false);
                                // Anyone else only gets the discard choice.
                                dialog.show(getSupportFragmentManager(), "ask");
                            }
                            hideKeyboard3();
                            // With the box hidden, the later back action passes onBackPressed, and
                            // closed keeps the box hidden across onResume.
                            findViewById(R.id.textualNoteDialogBox).setVisibility(View.INVISIBLE);
                            closed = true;
                        }
                        break;
                    }
                    // Delete clears only the current mode: the text field, or the page on screen.
                    case 9: {
                        // digitando
                        if (typingMode) {
                            typeWriteEditText.setText("");
                        } else {
                            drawingView.clear(true);
                            // Set after clear, so the page counts as empty whatever clear reports
                            // through onImageModified.
                            pageEmpty = true;
                        }
                        break;
                    }
                    case 10: {

                        break;
                    }
                    // Switching to typing stores the page on screen, and switching to drawing
                    // reloads it and hides the keyboard.
                    case 11: {
                        typingMode = !typingMode;
                        if (typingMode) {
                            handTypeButton.setImageResource(R.drawable.icon_tastiera_on);
                            handMenuLayout.setVisibility(View.GONE);
                            handWriteLayout.setVisibility(View.INVISIBLE);
                            typeWriteEditText.setVisibility(View.VISIBLE);

                            // Keeps the strokes in pageBitmaps while the drawing layer is hidden.
                            storeCurrentPage();
                        } else {
                            handTypeButton.setImageResource(R.drawable.icon_matita_on);
                            handMenuLayout.setVisibility(View.VISIBLE);
                            handWriteLayout.setVisibility(View.VISIBLE);
                            typeWriteEditText.setVisibility(View.INVISIBLE);

                            loadPageIntoView();

                            hideKeyboard3();
                        }
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            Log.d("CDALOG", "ERROR:" + ex.getMessage());
        } finally {
            clickBusy = false;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence sequence, int start, int before, int count) {

    }

    /**
     * Any text edit marks the note modified, and nothing in this file clears the flag.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        if (!modified) {
            modified = true;
        }
    }
    /**
     * As the drawing view's listener, this marks the note modified and the page dirty and not
     * empty, so the next storeCurrentPage keeps the page bitmap.
     */
    @Override
    public void onImageModified() {
        if (!modified) {
            modified = true;
        }
        if (!pageDirty) {
            pageDirty = true;
        }
        if (pageEmpty) {
            pageEmpty = false;
        }
    }

    /**
     * Level 1 messages drive this activity; level 2 messages go to the fragment in the container,
     * so it can handle the interaction.
     */
    @Override
    public void onStatus(int level, String message) {
        // level 1: commands handled here
        // level 2: forwarded to the fragment
        try {
            String[] options = message.split(":");
            String command = options[0];
            String parameter = options[1];
            if (level == 1) {
                if (command == null || parameter == null) {
                    return;
                }
                switch(command) {
                    case "COLOR": {
                        if (drawingView != null) {
                            // Each listed parameter string picks the matching value, and any other
                            // parameter falls back to 0xff000000; for example, COLOR:0xFF0000FF
                            // sets 0xff0000ff.
                            int clr = 0xff000000;
                            switch(parameter) {
                                case "0xFF808080": {
                                    clr = 0xff808080;
                                    break;
                                }
                                case "0xFFFF0000": {
                                    clr = 0xffff0000;
                                    break;
                                }
                                case "0xFF00FF00": {
                                    clr = 0xff00ff00;
                                    break;
                                }
                                case "0xFF0000FF": {
                                    clr = 0xff0000ff;
                                    break;
                                }
                                case "0xFFFF8000": {
                                    clr = 0xffff8000;
                                    break;
                                }
                            }
                            drawingView.setPenColor(clr);
                        }
                        break;
                    }
                    // Any older dialog is dismissed first so that progressDialog3 tracks a single
                    // dialog; saving then runs off the main thread, and saveNote posts the close.
                    case "SAVE": {
                        if (progressDialog3 != null) {
                            progressDialog3.dismiss();
                            progressDialog3 = null;
                        }
                        progressDialog3 = ProgressDialog.show(
                                this,
                                "",
                                app.getString(R.string.msg_saving),
                                true);
                        new Thread(() -> saveNote()).start();
                        break;
                    }
                    case "NOSAVE": {
                        // Discarding leaves directly, past the visibility check in onBackPressed.
                        super.onBackPressed();
                        break;
                    }
                    case "NOTNOW": {
                        // no code here
                        break;
                    }
                    // Shows a loading dialog unless one is already up, and onProgress dismisses
                    // it.
                    case "PRESENCE": {
                        if (progressDialog3 == null) {
                            progressDialog3 = ProgressDialog.show(
                                    this,
                                    "",
                                    app.getString(R.string.message_info_loading),
                                    true);
                        }
                        break;
                    }
                    case "STROKE": {
                        if (drawingView != null) {
                            try {
                                // A parameter that is not an integer is logged and the pen width
                                // stays as it was.
                                int stroke = Integer.parseInt(parameter);
                                drawingView.setPenWidth(stroke);
                            } catch (Exception ex) {
                                Log.e("CDALOG", "Error parsing stroke" + ex.getMessage());
                            }
                        }
                        break;
                    }
                }
            } else  if (level == 2) {
                // interaction
                Fragment fragment = getSupportFragmentManager()
                        .findFragmentById(com.pspdfkit.R.id.container);
                if (fragment != null) {
                    // A fragment that does not implement StatusListener fails the cast, and the
                    // failure is logged.
                    try {
                        ((StatusListener) fragment).onStatus(level, message);
                    } catch (Exception ex) {
                        Log.e("CDALOG", "Error on calling fragment for interaction" + ex.getMessage());
                    }
                } else {
                    Log.e("CDALOG", "Error fragment is null");
                }
            }
        } catch (Exception ex) {
            Log.e("CDALOG", "Error in fragment interactions to LoginActivity " + ex.getMessage());
        }
    }

    /**
     * Dismisses any progress dialog, checks an InsertPresence response and passes a failed one to
     * handleErrorResponse; other actions only dismiss and unlock.
     */
    @Override
    public void onProgress(String response, String action) {
        if (progressDialog3 != null) {
            progressDialog3.dismiss();
            progressDialog3 = null;
        }
        switch (action) {
            case "InsertPresence": {
                Log.d("CDALOG", "INSERT_PRESENCE response:" + response);
                try {
                    // parse the response
                    if (!SyncResponseParser.isResponseOk(response)) {
                        handleErrorResponse(response);
                    }
                } catch (Exception ex) {
                    Log.d("CDALOG", "ERROR:" + ex.getMessage());
                }
                break;
            }
        }
        // Releases the orientation that onTaskStart sets through updateOrientation.
        unlockOrientation();
    }
    @Override
    public void onError(Exception e) {

    }

    @Override
    public void onTaskStart() {
        updateOrientation();
    }

    @Override
    public void onFinish() {

    }
}
