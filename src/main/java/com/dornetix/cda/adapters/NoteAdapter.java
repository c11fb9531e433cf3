/*
 * Shows notes in a RecyclerView with a text header before each run of notes of the same noteType.
 * The item list therefore mixes String headers and Note objects, and onBindViewHolder branches on
 * the runtime type. Each row sits in a HorizontalScrollView, and the adapter is itself an
 * OnTouchListener that consumes every touch; it is attached to rows that must not scroll, so only
 * the current principal's own notes can be swiped. All taps go to the single OnClickListener the
 * caller passes in. That listener tells actions apart by the String tag on the tapped view:
 * OPENTEXTNOTE, OPENAUDIONOTE, DELETENOTE or SETVISIBILITY, then a colon and the note id.
 */
package com.dornetix.cda.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dornetix.cda.App;
import com.dornetix.cda.DataSource.CapabilityDataSource;
import com.dornetix.cda.Helpers.ServerVersionChecker;
import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda.Models.Note;
import com.dornetix.cda.Utils.StringUtils;
import com.dornetix.cda.Utils.ViewUtils;
import com.dornetix.cda3.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NoteAdapter extends RecyclerView.Adapter<NoteAdapter.NoteViewHolder> implements View.OnTouchListener {


    class NoteViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private LinearLayout container;
        private HorizontalScrollView scrollView;
        private ImageView newFeedIcon;
        private LinearLayout dataLayout;

        private TextView infoText;
        private TextView noteText;
        private LinearLayout textLayout;
        private View deleteButton;
        private ImageView publicIcon;
        private TextView historyDate;
        private TextView versionLabel;
        private RelativeLayout versionLayout;


        NoteViewHolder(View view) {
            super(view);

            this.title = view.findViewById(R.id.tvTitleNoteAdapter);
            this.container = view.findViewById(R.id.llAdapterNoteAdapter);
            this.scrollView = view.findViewById(R.id.hsvAdapterNote);
            this.newFeedIcon = view.findViewById(R.id.ivNoteNewsAdapter);
            this.dataLayout = view.findViewById(R.id.llNoteDataNoteAdapter);

            this.infoText = view.findViewById(R.id.tvNoteInfoNotesDialog);
            this.textLayout = view.findViewById(R.id.llNoteTextNotesDialog);
            this.deleteButton = view.findViewById(R.id.llDeleteNoteNoteAdapter);
            this.publicIcon = view.findViewById(R.id.ivNoteIsPublic);

            this.historyDate = view.findViewById(R.id.tvNoteHistoryCreationDate);
            this.versionLabel = view.findViewById(R.id.tvNoteVersionLabel);
            this.versionLayout = view.findViewById(R.id.rlNoteVersionLabel);

            this.noteText = view.findViewById(R.id.tvNoteTextNotesDialog);


        }
    }

    private App app;
    private Context context;
    private View.OnClickListener clickListener;
    /**
     * Headers (String) and notes (Note) in display order. It stays null when the constructor gets
     * a null list, which getItemCount reports as zero rows.
     */
    private List<Object> items;

    public NoteAdapter(Context context, View.OnClickListener clickListener, List<Note> notes) {
        super();
        this.context = context;
        app = App.getInstance();
        this.clickListener = clickListener;
        if (notes != null) {
            items = new ArrayList<>();

            // insert a header before each group of notes of the same type
            int currentCategory = -1;
            for (int i = 0; i < notes.size(); i++) {
                Note n = notes.get(i);
                // A header is added whenever the type changes, not once per type. Types 0, 0, 1
                // give header, note, note, header, note, while types 0, 1, 0 give three headers,
                // so notes must be grouped by type for each header to appear once. Types other
                // than 0 and 1 get an empty header string.
                if (n.noteType != currentCategory) {

                    currentCategory = n.noteType;
                    switch (currentCategory) {
                        case 0:
                            items.add(context.getString(R.string.label_NOTE_TESTUALI));
                            break;
                        case 1:
                            items.add(context.getString(R.string.label_NOTE_AUDIO));
                            break;
                        default:
                            items.add("");
                            break;
                    }

                }

                items.add(n);

            }
        }
    }

    /**
     * Picks the cpid for the capability check below. The current attachment wins over the current
     * meeting, and an empty string comes back when neither is set.
     */
    private String getCurrentCpid() {
        if (app.state.currentAttachment != null)
            return app.state.currentAttachment.cpid;
        else if (app.state.currentMeeting != null)
            return app.state.currentMeeting.cpid;
        return "";
    }

    @Override
    public void onBindViewHolder(NoteViewHolder holder, int position) {
        Object item = items.get(position);
        if (item instanceof String) {
            holder.title.setVisibility(View.VISIBLE);
            holder.container.setVisibility(View.GONE);
            // Header rows get the blocking touch listener so their scroll view cannot be swiped.
            holder.scrollView.setOnTouchListener(this);
            holder.newFeedIcon.setVisibility(View.GONE);
            holder.title.setText((String)item);
        } else if (item instanceof Note) {
            holder.title.setVisibility(View.GONE);
            holder.container.setVisibility(View.VISIBLE);

            // getDimension returns pixels as a float, and the cast drops the fraction. The width
            // is set on every bind, so each note row gets the same width whatever the holder
            // showed before.
            holder.dataLayout.getLayoutParams().width = (int) (context.getResources().getDimension(R.dimen.size_200));

            Note note = (Note) item;
            // show new feed icon
            holder.newFeedIcon.setVisibility(note.isNewFeed ? View.VISIBLE : View.GONE);
            ViewUtils.setTint(holder.newFeedIcon, ThemeStorage.getErrorColor());

            if (note.pid.equals(app.state.principal.pid)) {
                // if user is owner of the note, allow full scrolling
                holder.scrollView.setOnTouchListener(null);
            } else {
                // otherwise, block scrolling so the delete button stays hidden
                holder.scrollView.setOnTouchListener(this);
            }

            if (clickListener != null) {
                // set click listener
                holder.container.setOnClickListener(clickListener);
                // The tag tells the shared listener which kind of note to open; only types 0 and 1
                // are tagged here.
                switch (note.noteType) {
                    case 0:
                        holder.container.setTag(String.format ("OPENTEXTNOTE:%s", note.noteID));
                        break;
                    case 1:
                        holder.container.setTag(String.format ("OPENAUDIONOTE:%s", note.noteID));
                        break;
                }


                // Only the owner's delete button gets a tag and listener, matching the rule that
                // only owners can scroll to it.
                if (note.pid.equals(app.state.principal.pid)) {
                    holder.deleteButton.setTag(String.format("DELETENOTE:%s", note.noteID));
                    holder.deleteButton.setOnClickListener(clickListener);
                }
            }

            // set public icon and its click listener
            if (note.atid != null && !note.atid.isEmpty() && note.pid.equals(app.state.principal.pid)) {
                holder.publicIcon.setVisibility(View.VISIBLE);
                // The black people icon marks a public note and the white one a private note.
                holder.publicIcon.setImageDrawable(ContextCompat.getDrawable(context, note.isPublic ? R.mipmap.ic_people_black : R.mipmap.ic_people_white));
                // Changing visibility by tapping the icon needs two things: ServerVersionChecker
                // must accept 3.7.3, and the CanPublishOwnPersonalNote capability must hold for
                // the current cpid. Otherwise the icon only shows the state, with an empty tag and
                // no listener.
                if (ServerVersionChecker.isVersionSupported("3.7.3") && CapabilityDataSource.canUserPerformAction("CanPublishOwnPersonalNote", getCurrentCpid())) {
                    holder.publicIcon.setTag(String.format("SETVISIBILITY:%s", note.noteID));
                    holder.publicIcon.setOnClickListener(clickListener);
                } else {
                    holder.publicIcon.setTag("");
                    holder.publicIcon.setOnClickListener(null);

                }


            } else {
                // hide icon
                holder.publicIcon.setVisibility(View.GONE);
                // clear event listener
                holder.publicIcon.setOnClickListener(null);

            }

            // set info text
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ITALY);
            // The formatter uses the Italian locale and gives day/month/year with a 24-hour time.
            // The modified date is preferred over the creation date. With neither, the parentheses
            // stay empty, as in "Name ()".
            String dateStr = "";
            if (note.modifiedDate != null) {
                dateStr = sdf.format(note.modifiedDate);
            } else if (note.creationDate != null) {
                dateStr = sdf.format(note.creationDate);
            }

            // A non-empty creatorName wins; otherwise first and last name are joined with a space.
            if (note.creatorName != null && !note.creatorName.isEmpty()) {
                holder.infoText.setText(String.format("%s (%s)", note.creatorName, dateStr));
            } else {
                holder.infoText.setText(String.format("%s %s (%s)", note.firstName, note.lastName, dateStr));
            }

            // set history creation date and history label
            if (note.hCreationDate != null) {
                // The version block appears only for notes that carry a history creation date.
                // Inside it, the label is hidden when blank, so a version without a label shows
                // just the date line.
                holder.versionLayout.setVisibility(View.VISIBLE);

                if (StringUtils.isBlank(note.versionLabel)) {
                    holder.versionLabel.setVisibility(View.GONE);
                    holder.versionLabel.setText("");
                } else {
                    holder.versionLabel.setVisibility(View.VISIBLE);
                    holder.versionLabel.setText(note.versionLabel);
                }

                // Uses the same pattern as the info text above.
                String hCreationDateStr = sdf.format(note.hCreationDate);

                holder.historyDate.setText(String.format("%s %s", context.getString(R.string.label_versione_creata_il), hCreationDateStr));
            } else {

                holder.versionLayout.setVisibility(View.GONE);
            }

            // show description (relevant only for text notes)
            switch (note.noteType) {
                // Only text notes show their description, and only when it is non-empty.
                case 0:
                    if (note.description != null && !note.description.isEmpty()) {
                        holder.textLayout.setVisibility(View.VISIBLE);
                        holder.noteText.setText(note.description);
                    } else {
                        holder.textLayout.setVisibility(View.GONE);
                    }
                    break;

                case 1:
                    // hide text view
                    holder.textLayout.setVisibility(View.GONE);
                    break;
            }
        } else {
            // For any item that is neither a String nor a Note, both parts are hidden, leaving an
            // empty row.
            holder.title.setVisibility(View.GONE);
            holder.container.setVisibility(View.GONE);
        }
    }

    @Override
    public NoteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_note, parent, false);

        return new NoteViewHolder(view);
    }

    @Override
    public int getItemCount() {
        if (items != null)
            return items.size();
        else
            return 0;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true marks every touch as handled, so a scroll view with this listener never
        // receives the gesture and stays put.
        return true;
    }
}
