/*
 * Shows conversation messages in a RecyclerView, using one row layout for the signed-in user's own
 * messages and another for everyone else's. The constructor finds creator pictures that are not
 * yet stored locally and asks RequestManager for them, with this adapter as the SyncCallback. When
 * the "GetPrincipalPictures" response reaches onProgress, a StoreTask on the thread pool stores
 * it. Binding reads pictures from PrincipalPictureDataSource, so a row bound before its picture is
 * stored shows the placeholder icon. Row taps are pushed into a PublishSubject.
 */
package com.dornetix.cda.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dornetix.cda.App;
import com.dornetix.cda.CustomView.CDARoundImage;
import com.dornetix.cda.DataSource.CapabilityDataSource;
import com.dornetix.cda.DataSource.PrincipalPictureDataSource;
import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda.Models.ConversationMessage;
import com.dornetix.cda.Models.PrincipalPicture;
import com.dornetix.cda.Utils.RequestManager;
import com.dornetix.cda.Utils.StringUtils;
import com.dornetix.cda.callbacks.SyncCallback;
import com.dornetix.cda.task.StoreTask;
import com.dornetix.cda3.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class ConversationAdapter extends RecyclerView.Adapter<ConversationAdapter.ConversationViewHolder>
        implements SyncCallback {

    /**
     * Emits each tapped message. A PublishSubject delivers only to subscribers present at the
     * moment of the tap, so earlier taps are not replayed.
     */
    private final io.reactivex.rxjava3.subjects.PublishSubject<ConversationMessage> messageSubject = io.reactivex.rxjava3.subjects.PublishSubject.create();
    private Context context;
    private List<ConversationMessage> messages;
    private App app;
    private SimpleDateFormat dateFormat;

    public ConversationAdapter(Context context, List<ConversationMessage> messages){
        app = App.getInstance();
        this.context = context;
        this.messages = messages;
        // Uses a fixed day/month/year pattern with 24-hour time and a fixed locale, so the date
        // text does not follow the device locale.
        dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm",Locale.ITALY);
        // Runs during construction, so the picture request goes out before any row is bound.
        loadMissingPictures();
    }

    /**
     * Chooses the scope for the approval capability check. The current attachment's cpid takes
     * priority over the meeting's, which takes priority over the company's CPID. If none of these
     * is set, the result is empty.
     */
    private String getCurrentCpid() {
        String cpid = "";
        if (app.state.currentAttachment != null)
            cpid = app.state.currentAttachment.cpid;
        else if (app.state.currentMeeting != null)
            cpid = app.state.currentMeeting.cpid;
        else if (app.state.currentCompany != null)
            cpid = app.state.currentCompany.CPID;
        return cpid;
    }

    /**
     * Collects the non-blank creatorPpid of every message whose picture is not found in the local
     * store.
     */
    private void loadMissingPictures(){
        ArrayList<String> ppIds = new ArrayList<>();
        for(ConversationMessage message : messages){
            if (!StringUtils.isBlank(message.creatorPpid)) {
                if (PrincipalPictureDataSource.getPrincipalPictureById(message.creatorPpid) == null)
                    ppIds.add(message.creatorPpid);
            }
        }

        // Runs only when something is missing, so a fully cached list sends no request. The
        // HashSet pass requests each id once even if one creator wrote many messages. For example,
        // ids a, b, a become two ids. It also drops the original order.
        if(ppIds.size() > 0) {
            HashSet<String> hashSet = new HashSet<>(ppIds);
            ppIds.clear();
            ppIds.addAll(hashSet);
            RequestManager.getInstance().getPrincipalPictures(this, ppIds);
        }
    }

    private void onMessageClicked(ConversationMessage message, View view) {
        messageSubject.onNext(message);
    }

    @Override
    public int getItemCount() {
        return messages != null ? messages.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        ConversationMessage message = messages.get(position);
        // Type 0 marks messages written by the signed-in principal, and type 1 marks all others.
        // onCreateViewHolder maps type 0 to the right-aligned layout. createdBy is dereferenced
        // here, so every message needs a value for it.
        return message.createdBy.equals(app.state.principal.pid) ? 0 : 1;
    }

    @Override
    public void onBindViewHolder(ConversationViewHolder holder, int position) {
        ConversationMessage message = messages.get(position);

        if (message != null) {
            // The lambda captures this row's message, so a tap reports the message that was bound
            // to the row, not a position.
            holder.rootView.setOnClickListener(view -> onMessageClicked(message, view));

            holder.messageContainer.setBackgroundColor(ThemeStorage.getPrimaryColor());
            holder.userDateView.setText(String.format("%s %s - %s",
                    message.creatorFirstName, message.creatorLastName, dateFormat.format(message.createdOn)));
            // Within a run of consecutive messages by the same creator, only the first row shows
            // the picture and arrow. For example, creators A, A, B show them at positions 0 and 2.
            // INVISIBLE keeps the space, so the text stays aligned. Both branches set visibility
            // because holders are recycled.
            if(position > 0 && messages.get(position-1).createdBy.equals(message.createdBy)){
                holder.userPicture.setVisibility(View.INVISIBLE);
                holder.arrowView.setVisibility(View.INVISIBLE);
            } else {
                holder.userPicture.setVisibility(View.VISIBLE);
                holder.arrowView.setVisibility(View.VISIBLE);
                PrincipalPicture pictureModel = PrincipalPictureDataSource.getPrincipalPictureById(message.creatorPpid);

                // The stored bytes are decoded straight into a bitmap. With no stored record or no
                // bytes, the generic people icon is used instead.
                if(pictureModel != null && pictureModel.b64Image != null){
                    holder.userPicture.setImageBitmap(BitmapFactory.decodeByteArray(pictureModel.b64Image,0,pictureModel.b64Image.length));
                } else {
                    holder.userPicture.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.ic_people));
                }
            }

            holder.descriptionView.setText(message.message);

            // Approval styling depends on the capability for the scope chosen by getCurrentCpid.
            // Without that capability, none of these views is touched here.
            if(CapabilityDataSource.canUserPerformAction("CanApproveDiscussionMessages", getCurrentCpid())){
                // Unaccepted messages get a yellow body and a visible approve container, and
                // accepted ones get grey. The arrow drawable's side uses the same own-message test
                // as getItemViewType.
                if(!message.accepted){
                    holder.approveContainer.setVisibility(View.VISIBLE);
                    holder.bodyContainer.setBackground(ContextCompat.getDrawable(context, R.drawable.box_rounded_yellow));
                    holder.arrowView.setBackground(ContextCompat.getDrawable(context,
                            message.createdBy.equals(app.state.principal.pid) ? R.drawable.triangle_yellow_left : R.drawable.triangle_yellow_right));
                } else {
                    holder.bodyContainer.setBackground(ContextCompat.getDrawable(context, R.drawable.box_rounded_grey));
                    holder.arrowView.setBackground(ContextCompat.getDrawable(context,
                            message.createdBy.equals(app.state.principal.pid) ? R.drawable.triangle_grey_left : R.drawable.triangle_grey_right));
                    holder.approveContainer.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public ConversationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // View type 0 (own message) inflates the right-aligned layout, and any other value
        // inflates the left one.
        if(viewType == 0) {
            v = LayoutInflater.from(context).inflate(R.layout.adapter_conversation_message_right, parent, false);
        } else {
            v = LayoutInflater.from(context).inflate(R.layout.adapter_conversation_message_left, parent, false);
        }
        return new ConversationViewHolder(v);
    }

    /**
     * Receives RequestManager responses keyed by command name. Only the picture response is acted
     * on: its JSON goes to a StoreTask run on AsyncTask's thread pool, with this adapter as that
     * task's callback.
     */
    @Override
    public void onProgress(String snapshotJSON, String command) {
        switch(command){
            case "GetPrincipalPictures":
                Log.d("CDALOG", "GET_PRINCIPALS_PICTURES response: " + snapshotJSON);

                StoreTask storeTask = new StoreTask(this);
                storeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "StorePrincipalPictures", app, snapshotJSON);

                break;
            default:
                Log.d("CDALOG", "Unrecognized command: " + command);
                break;
        }
    }

    @Override
    public void onTaskStart() {
    }

    @Override
    public void onFinish() {}

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onError(Exception exception) {
        // String.valueOf turns a null exception message into the text "null".
        Log.d("CDALOG", String.valueOf(exception.getMessage()));
    }

    /**
     * Caches row views for both layouts, so both must contain these ids for binding to work.
     */
    public class ConversationViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout messageContainer;
        private LinearLayout bodyContainer;
        private TextView userDateView;
        private TextView descriptionView;
        private LinearLayout approveContainer;
        private CDARoundImage userPicture;
        private View arrowView;
        private View rootView;

        ConversationViewHolder(View itemView) {
            super(itemView);
            this.rootView = itemView;

            messageContainer = itemView.findViewById(R.id.rlMessageConversation);
            bodyContainer = itemView.findViewById(R.id.llMessageBody);
            userDateView = itemView.findViewById(R.id.tvMessageUserDate);
            descriptionView = itemView.findViewById(R.id.tvMessageDescription);
            approveContainer = itemView.findViewById(R.id.llMessageApproveContainer);
            LinearLayout approveButton = itemView.findViewById(R.id.llMessageApprove);
            userPicture = itemView.findViewById(R.id.riMessageUserProfile);
            arrowView = itemView.findViewById(R.id.ATLArrow);
        }
    }
}
