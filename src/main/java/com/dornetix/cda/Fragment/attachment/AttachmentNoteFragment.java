/*
 * Lists the notes of app.state.currentAttachment and offers an add-note entry when the user has
 * the CanNoteMeetingPoint capability for the attachment's company. onCreate caches the App
 * singleton. onCreateView inflates the layout, binds the notes when an attachment exists, and
 * styles the title bar and back button. onResume binds again, so each return to the fragment
 * reloads notes from NoteDataSource. Clicks go to the hosting activity as StatusListener command 2
 * with the clicked view's tag, and NoteAdapter is also given this fragment.
 */
package com.dornetix.cda.Fragment.attachment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dornetix.cda.App;
import com.dornetix.cda.CustomView.CDATextView;
import com.dornetix.cda.DataSource.CapabilityDataSource;
import com.dornetix.cda.DataSource.NoteDataSource;
import com.dornetix.cda.Fragment.BaseFragment;
import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda.Models.Attachment;
import com.dornetix.cda.Models.Note;
import com.dornetix.cda.adapters.NoteAdapter;
import com.dornetix.cda.callback.StatusListener;
import com.dornetix.cda3.R;

import java.util.List;

public class AttachmentNoteFragment extends BaseFragment  implements  View.OnClickListener{

    private App app5;
    /**
     * Set in onCreateView; bindNotes and reloadNotes look up child views through it.
     */
    private View view;


    /**
     * Sets up the add-note entry from the capability check, then shows either the notes list or
     * the empty placeholder.
     */
    private void bindNotes(Attachment attachment) {
        View newNotes = view.findViewById(R.id.llNewNotesAttachment);
        final ImageView imgNewNotes = view.findViewById(R.id.iNotesAttachment);
        TextView txtNewNotes = view.findViewById(R.id.tvNotesAttachment);
        if (CapabilityDataSource.canUserPerformAction("CanNoteMeetingPoint", attachment.cpid)) {

            if (null != newNotes) {
                newNotes.setVisibility(View.VISIBLE);
                // The tag carries the attachment id for the activity; for example, atid "a1" gives
                // "TEXTNOTE:a1".
                newNotes.setTag(String.format("TEXTNOTE:%s", attachment.atid));
                newNotes.setOnClickListener(this);
            }
            imgNewNotes.setImageResource(R.mipmap.ic_plus_blue);
            txtNewNotes.setTextColor(ContextCompat.getColor(requireContext(), R.color.CDABlue));
        } else {
            // Without the capability the entry is hidden and its listener removed, and the icon
            // and text turn grey.
            newNotes.setVisibility(View.GONE);
            newNotes.setOnClickListener(null);
            imgNewNotes.setImageResource(R.mipmap.ic_plus_grey);
            txtNewNotes.setTextColor(ContextCompat.getColor(requireContext(), R.color.greyA));
        }

        // Notes are fetched on every bind, and a new adapter and layout manager replace the
        // previous ones.
        List<Note> notes = NoteDataSource.getNotesOfAttachment(attachment.atid, false);
        RecyclerView recyclerView = view.findViewById(R.id.rvNotesNotesDAD);
        TextView noNotes = view.findViewById(R.id.tvNoNotesNotesDAD);

        // A null or empty list hides the RecyclerView and shows the no-notes text.
        if (null != notes && notes.size() != 0) {
            recyclerView.setVisibility(View.VISIBLE);
            noNotes.setVisibility(View.GONE);
            NoteAdapter notesAdapter = new NoteAdapter(getActivity(), this, notes);

            LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(mLayoutManager);
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(notesAdapter);


        } else {
            recyclerView.setVisibility(View.GONE);
            noNotes.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing before onCreate or when there is no current attachment, and uses the view
     * field, so onCreateView must have run first.
     */
    public void reloadNotes(){
        if(null != app5){
        Attachment attachment = app5.state.currentAttachment;
            if (attachment != null) {
                bindNotes(attachment);
            }
        }
    }



    /**
     * Ignores every status command sent to this fragment.
     */
    @Override
    public void onStatus(int command, String data) {

    }


    @Override
    public void onClick(View view) {
        try {
            // A view with no tag throws here, and the outer catch logs it at debug level.
            String returnCommand = view.getTag().toString();

            try {
                ((StatusListener) getActivity()).onStatus(2, returnCommand);
            } catch (Exception e) {
                Log.e("CDALOG", "Error passing command from AttachmentNoteFragment" + e.getMessage());
            }
        } catch (Exception e2) {
            Log.d("CDALOG", "ERROR:" + e2.getMessage());
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app5 = App.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_attachment_note, container, false);

        if (null != app5 && app5.state.currentAttachment != null) {
            Attachment attachment = app5.state.currentAttachment;
            bindNotes(attachment);
        }

        // The title bar and back button are styled whether or not an attachment exists.
        View bgDocNotesTitleBar = view.findViewById(R.id.bgDocNotesTitleBar);
        bgDocNotesTitleBar.setBackgroundColor(ThemeStorage.getAccentColor());
        TextView backButton = (CDATextView) view.findViewById(R.id.tvBackToDocInfo);
        backButton.setBackgroundColor(ThemeStorage.getAccentColor());
        // A tap on the back button forwards its tag through onClick.
        backButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // On first display this repeats the bind done in onCreateView; later resumes refresh the
        // list.
        reloadNotes();
    }
}
