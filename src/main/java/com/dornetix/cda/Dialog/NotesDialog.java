/*
 * Popup that lists the notes of one meeting point and offers to create a text or audio note. It
 * sits beside a calling view when caller geometry is given, and is centred otherwise. newInstance
 * packs the target code, ids and geometry into arguments, and onCreate unpacks them. onCreateView
 * builds the list and enables or disables the two create actions from the user's capabilities for
 * the company, and onResume positions the window and its pointer arrow. A tapped create action
 * sends its tag and the target code to the activity as a StatusListener, then the dialog closes.
 */
package com.dornetix.cda.Dialog;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dornetix.cda.DataSource.CapabilityDataSource;
import com.dornetix.cda.DataSource.NoteDataSource;
import com.dornetix.cda.Models.Note;
import com.dornetix.cda.Utils.ScreenUtils;
import com.dornetix.cda.adapters.NoteAdapter;
import com.dornetix.cda.callback.StatusListener;
import com.dornetix.cda3.R;

import java.util.List;

public class NotesDialog extends PriorityDialogFragment implements View.OnClickListener {
    /**
     * Most recently created instance; show passes it to showDefault.
     */
    private static NotesDialog mInstance;
    /**
     * Returned unchanged as the first argument of onStatus so the activity can tell which request
     * the answer belongs to.
     */
    private int target;
    private String meetingPointId;
    private String companyId;
    private View rootView;
    /**
     * Caller geometry compared in onResume with pixel sizes from getDimension; all four being zero
     * means no anchor was given.
     */
    public int right = 0;
    public int top = 0;
    public int callerHeight = 0;
    public int callerWidth = 0;

    /**
     * Note the parameter order: companyId comes before meetingId, and top before right.
     */
    public static NotesDialog newInstance(int target, String companyId, String meetingId, String meetingPointId, int top, int right, int callerHeight, int callerWidth){
        mInstance = new NotesDialog();
        Bundle args = new Bundle();
        args.putInt("TARGET", target);
        args.putString("MEETINGID", meetingId);
        args.putString("MEETINGPOINTID", meetingPointId);
        args.putString("COMPANYID", companyId);
        args.putInt("TOP", top);
        args.putInt("RIGHT", right);
        args.putInt("CALLERHEIGHT", callerHeight);
        args.putInt("CALLERWIDTH", callerWidth);
        mInstance.setArguments(args);
        return mInstance;
    }

    @Override
    public void showDialog(FragmentManager fragmentManager, String tag) {
        super.show(fragmentManager, tag);
    }

    @Override
    public void onClick(View v){
        // The outer try also catches a view without a tag, where toString on null throws, and logs
        // it.
        try{
            String clickTag = v.getTag().toString();
            try {
                //send the response to the activity
                ((StatusListener)getActivity()).onStatus(target, clickTag);
            } catch (Exception se) {
                Log.e("CDALOG","Error passing command from NotesDialogFragment" + se.getMessage());
            }
        }
        catch(Exception e){
            Log.d("CDALOG", "ERROR:" + e.getMessage());
        } finally {
            // Runs in every case, so the dialog closes even when the tag is missing or the
            // listener throws.
            dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            target = bundle.getInt("TARGET");
            bundle.getString("MEETINGID");
            meetingPointId = bundle.getString("MEETINGPOINTID");
            companyId = bundle.getString("COMPANYID");
            top = bundle.getInt("TOP");
            right = bundle.getInt("RIGHT");
            callerHeight = bundle.getInt("CALLERHEIGHT");
            callerWidth = bundle.getInt("CALLERWIDTH");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_notes, container, false);

        getDialog().requestWindowFeature(STYLE_NO_TITLE);

        //transparent
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        final View newTextNoteLayout=rootView.findViewById(R.id.llNewTextNotesDialog);
        final View newAudioNoteLayout=rootView.findViewById(R.id.llNewAudioNotesDialog);
        View newSeparator=rootView.findViewById(R.id.newSeparatorNoteDialog);
        ImageView newTextNoteI=(ImageView)rootView.findViewById(R.id.iTextNotesDialog);
        ImageView newAudioNoteI=(ImageView)rootView.findViewById(R.id.iAudioNotesDialog);
        TextView newTextNoteTV=(TextView)rootView.findViewById(R.id.tvTextNotesDialog);
        TextView newAudioNoteTV=(TextView)rootView.findViewById(R.id.tvAudioNotesDialog);

        if( !CapabilityDataSource.canUserPerformAction("CanNoteMeetingPoint", companyId)) {
            newTextNoteLayout.setVisibility(View.GONE);
            // The separator is hidden as soon as either create action is unavailable.
            newSeparator.setVisibility(View.GONE);
        }
        if( !CapabilityDataSource.canUserPerformAction("CanNoteAudioMeetingPoint", companyId)) {
            newAudioNoteLayout.setVisibility(View.GONE);
            newSeparator.setVisibility(View.GONE);
        }

        List<Note> notes = NoteDataSource.getNotesOfMeetingPoint( meetingPointId, false);
        RecyclerView rvNotes=(RecyclerView)rootView.findViewById(R.id.rvNotesNotesDialog);
        TextView noNotesTV=(TextView)rootView.findViewById(R.id.tvNoNotesNotesDialog);
        // A null list and an empty list both show the empty-state text instead of the
        // RecyclerView.
        if (notes != null && notes.size()!=0) {
            rvNotes.setVisibility(View.VISIBLE);
            noNotesTV.setVisibility(View.GONE);

            NoteAdapter adapter = new NoteAdapter(getActivity(), this, notes);
            rvNotes.setLayoutManager(new LinearLayoutManager(getActivity()));
            // Declares that the RecyclerView's own size does not depend on its content, so adapter
            // changes need no relayout of it.
            rvNotes.setHasFixedSize(true);
            rvNotes.setAdapter(adapter);
        }else{
            //no notes
            rvNotes.setVisibility(View.GONE);
            noNotesTV.setVisibility(View.VISIBLE);
        }

        if( CapabilityDataSource.canUserPerformAction("CanNoteMeetingPoint", companyId)) {
            if (newTextNoteLayout != null) {
                // Tag such as "TEXTNOTE:" plus the meeting point id is what onClick forwards to
                // the activity.
                newTextNoteLayout.setTag(String.format("TEXTNOTE:%s", meetingPointId));
                newTextNoteLayout.setOnClickListener(this);
            }
            newTextNoteI.setImageResource(R.mipmap.ic_note);
            newTextNoteTV.setTextColor(ContextCompat.getColor(requireContext(), R.color.CDABlue));
        }else{
            // Without the capability the row gets no listener and a greyed icon and text, even
            // though it was already hidden above.
            newTextNoteLayout.setOnClickListener(null);
            newTextNoteI.setImageResource(R.mipmap.ic_note_disabled);
            newTextNoteTV.setTextColor(ContextCompat.getColor(requireContext(), R.color.greyA));
        }

        if( CapabilityDataSource.canUserPerformAction("CanNoteAudioMeetingPoint", companyId)) {
            if (newAudioNoteLayout != null) {
                // Tagged "AUDIONOTE:" plus the id, again forwarded verbatim by onClick.
                newAudioNoteLayout.setTag(String.format("AUDIONOTE:%s", meetingPointId));
                newAudioNoteLayout.setOnClickListener(this);
            }
            newAudioNoteI.setImageResource(R.mipmap.ic_audio_note);
            newAudioNoteTV.setTextColor(ContextCompat.getColor(requireContext(), R.color.CDABlue));
        }else{
            newAudioNoteLayout.setOnClickListener(null);
            newAudioNoteI.setImageResource(R.mipmap.ic_audio_note_disabled);
            newAudioNoteTV.setTextColor(ContextCompat.getColor(requireContext(), R.color.greyA));
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Positioning runs on every resume, after the window exists, so the placement is
        // recomputed each time the dialog comes back.
        View arrow = rootView.findViewById(R.id.notesBoxRightArrow);

        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // With no caller geometry the arrow would point at nothing, so it is hidden and the window
        // centred.
        if( top == 0 && right == 0 && callerHeight == 0 && callerWidth == 0){
            // As localizacoes nao foram fornecidas, mostrar no meio da tela.
            arrow.setVisibility(View.GONE);
            params.gravity = Gravity.CENTER;
            getDialog().getWindow().setAttributes(params);
        }else{
            FragmentActivity activity = getActivity();
            // END|TOP makes params.x an offset from the right edge and params.y an offset from the
            // top.
            params.gravity = Gravity.END|Gravity.TOP;

            // pegamos varias medidas
            float dialog_widht_dp = getResources().getDimension(R.dimen.size_220);
            float dialog_right_dp = getResources().getDimension(R.dimen.spacing_20) ;
            float dialog_arrow_x_dp = getResources().getDimension(R.dimen.size_15);
            float dialog_arrow_y_dp = getResources().getDimension(R.dimen.size_10);

            // corr_x becomes the vertical offset: with top 500, callerHeight 100 and an arrow
            // width of 15, it is (int)(500-100-7.5)=392.
            int corr_x = (int) (top - callerHeight - dialog_arrow_x_dp/2);
            // corr_y becomes the horizontal offset from the right edge: right 40 gives
            // (int)(40-7.5)=32.
            int corr_y = (int) (right - dialog_arrow_x_dp/2);
            params.y = corr_x;
            params.x = corr_y;

            int screenHeight = ScreenUtils.getScreenHeight(activity);
            int dialog_widht_px = (int) dialog_widht_dp;
            int spacing_right = (int) dialog_right_dp;
            int delta = 0;
            // The width dimension doubles as the dialog's expected height. For example,
            // screenHeight 1000, width 220, spacing 20, top 900 and callerHeight 100 give corr_x
            // 792; since 1120>1000, params.y is clamped to 760 and delta becomes 32.
            if  (top + dialog_widht_dp > screenHeight ) {
                // estoura tela no vertical.
                delta = corr_x - (screenHeight - dialog_widht_px - spacing_right);
                params.y = screenHeight - dialog_widht_px - spacing_right;
            }

            // Apply the new position.
            getDialog().getWindow().setAttributes(params);

            // Moving the arrow to the correct place.
            arrow.setVisibility(View.VISIBLE);
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams)arrow.getLayoutParams();
            // The cast binds before the division, so an arrow height of 10 adds 5. With
            // callerHeight 100 the margin is 105, and with delta 32 it is 137, pushing the arrow
            // down by as much as the window moved up so it still points at the caller.
            if( delta == 0) {
                marginParams.setMargins(0, callerHeight + (int) dialog_arrow_y_dp/2, 0, 0);
            }else{
                marginParams.setMargins(0, (callerHeight + (int) dialog_arrow_y_dp/2) + delta, 0, 0);
            }
            // Needed so the changed margin is applied to the already laid-out arrow.
            arrow.requestLayout();
        }

    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        // Uses the static mInstance rather than this.
        showDefault(mInstance, fragmentManager, tag);
    }
}
