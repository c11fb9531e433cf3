/*
 * Shows communications in a RecyclerView, grouped under category headers, after filtering them by
 * message type and, optionally, by communication type. The constructor reads the two label strings
 * and calls buildItems. buildItems flattens the input into one list that mixes header strings with
 * Communication objects, and counts the rows in each category. Every position uses one layout, and
 * onBindViewHolder toggles its header or row container depending on the item's class. Row clicks
 * are pushed into a PublishSubject, which callers observe through getClickSubject.
 */
package com.dornetix.cda.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.dornetix.cda.CustomView.CDATextView;
import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda.Models.Communication;
import com.dornetix.cda.Utils.DateUtils;
import com.dornetix.cda.Utils.StringUtils;
import com.dornetix.cda.Utils.ViewUtils;
import com.dornetix.cda3.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Communication recyclerview adapter
 */

public class CommunicationAdapter extends RecyclerView.Adapter<CommunicationAdapter.CommunicationViewHolder> {

    /**
     * Maps each header label to the number of communications that passed the filter in that
     * category, and supplies the counter shown by bindHeader.
     */
    private Map<String, Integer> categoryCounts;
    /**
     * Holds category label Strings and Communication objects in display order. It stays null if
     * the constructor returns early, which is why getItemCount checks for null.
     */
    private List<Object> items;

    /**
     * Subscribers receive only the clicks that happen after they subscribe, because earlier
     * emissions are not replayed.
     */
    private io.reactivex.rxjava3.subjects.PublishSubject<Communication> clickSubject = io.reactivex.rxjava3.subjects.PublishSubject.create();
    private LayoutInflater inflater;

    private String meetingLabel;
    private String receiverLabel;

    public CommunicationAdapter(Context context, List<Communication> communications, ArrayList<Integer> typesShown, Integer communicationType) {
        if (context == null || communications== null) {
            return;
        }
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        meetingLabel = context.getString(R.string.label_meeting);
        receiverLabel = context.getString(R.string.label_receiver);
        buildItems(context, communications, typesShown, communicationType);
    }


    /**
     * Headers group correctly only when sortCommunicationListForCategory places items of the same
     * category next to each other. A header is emitted at the first sighting of its label, so a
     * label seen again later would not get a second header.
     */
    private void buildItems(Context context, List<Communication> communications, ArrayList<Integer> typesShown, Integer communicationType) {

        Communication.sortCommunicationListForCategory(communications);
        items = new ArrayList<>();

        categoryCounts = new HashMap<>();
        String labelCategory;
        for (Communication communication : communications) {

            // An item is kept when its MessageType is in typesShown. When communicationType is
            // non-null, its CommunicationType must also equal that value. For example, with
            // typesShown=[1,2] and no communicationType, an item of message type 3 is skipped.
            if ((communicationType == null && typesShown.contains(communication.MessageType)) || (communicationType != null && typesShown.contains(communication.MessageType) && communication.CommunicationType.equals(communicationType))) {

                labelCategory = communication.getLabelCategory(context);
                // The first item of a category inserts the header ahead of itself, and later items
                // only raise the count. For example, labels A,A,B give items [A, c1, c2, B, c3]
                // with counts A=2 and B=1.
                if (!categoryCounts.containsKey(labelCategory)) {
                    categoryCounts.put(labelCategory, 1);
                    items.add(labelCategory);
                } else {
                    categoryCounts.put(labelCategory, categoryCounts.get(labelCategory) + 1);
                }
                items.add(communication);
            }
        }
    }

    private void onCommunicationClicked(Communication communication, View view) {
        clickSubject.onNext(communication);
    }

    @Override
    public CommunicationAdapter.CommunicationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = inflater.inflate(R.layout.adapter_communication, parent, false);
        return new CommunicationViewHolder(view);
    }

    /**
     * Holders are recycled between header and row positions, so both containers' visibility is set
     * explicitly on every bind.
     */
    private void bindCommunication(CommunicationViewHolder holder, final Communication communication) {
        holder.headerContainer.setVisibility(View.GONE);
        holder.mainContainer.setVisibility(View.VISIBLE);

        if (StringUtils.isValid(communication.MID_Subject)) {
            holder.eventLabel.setVisibility(View.VISIBLE);
            holder.eventLabel.setText(String.format("%s: %s", meetingLabel, communication.MID_Subject));
        } else {
            holder.eventLabel.setVisibility(View.GONE);
        }

        holder.receiverLabel.setText(String.format("%s: %s", receiverLabel, communication.TargetDestination));
        holder.creationDateLabel.setText(DateUtils.formatDateWithPattern(communication.CreationDate, "yyyy-MM-dd HH:mm:ss"));
        holder.serviceIcon.setImageResource(communication.getIDIconService());
        holder.newsIcon.setVisibility(communication.isNewFeed ? View.VISIBLE : View.GONE);
        ViewUtils.setTint(holder.newsIcon, ThemeStorage.getErrorColor());

        // The listener is reassigned on each bind, so a recycled holder never reports the
        // communication it showed before.
        holder.mainContainer.setOnClickListener(view -> onCommunicationClicked(communication, view));
    }

    private void bindHeader(CommunicationViewHolder holder, String header, Integer numberOfItems) {
        holder.mainContainer.setVisibility(View.GONE);

        // A header is shown only with a non-empty label and a positive count. Any header in items
        // has a count of at least 1, because buildItems adds the header and the count together.
        if (StringUtils.isValid(header) && numberOfItems > 0) {
            holder.headerContainer.setVisibility(View.VISIBLE);
            holder.headerContainer.setBackgroundColor(ThemeStorage.getAccentColor());
            holder.headerLabel.setText(header);
            holder.headerCounterLabel.setText(String.valueOf(numberOfItems));
        } else {
            holder.headerContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBindViewHolder(CommunicationAdapter.CommunicationViewHolder holder, int position) {
        Object item = items.get(position);

        if (item != null) {
            if (item instanceof Communication) {
                bindCommunication(holder, (Communication) item);
            } else {
                // Any item that is not a Communication is one of the label Strings added by
                // buildItems, and that String is also its key in categoryCounts.
                String label = String.valueOf(item);
                bindHeader(holder, label, categoryCounts.get(label));
            }
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public io.reactivex.rxjava3.core.Observable<Communication> getClickSubject() {
        return this.clickSubject;
    }

    /**
     * Each holder carries both the header views and the row views, because the adapter uses a
     * single layout for every position.
     */
    class CommunicationViewHolder extends RecyclerView.ViewHolder {

        private View headerContainer;
        private CDATextView headerLabel;
        private CDATextView headerCounterLabel;
        private View mainContainer;
        private ImageView serviceIcon;
        private ImageView newsIcon;
        private CDATextView eventLabel;
        private CDATextView receiverLabel;
        private CDATextView creationDateLabel;

        public CommunicationViewHolder(View view) {
            super(view);

            this.headerContainer = view.findViewById(R.id.communicationAdapterHeaderContainer);
            this.headerLabel = view.findViewById(R.id.communicationAdapterHeaderLabel);
            this.headerCounterLabel = view.findViewById(R.id.communicationAdapterHeaderCounterLabel);

            this.mainContainer = view.findViewById(R.id.communicationAdapterMainContainer);
            this.serviceIcon = view.findViewById(R.id.communicationAdapterTypeServiceIcon);
            this.newsIcon = view.findViewById(R.id.ivCommunicationNewsAdapter);
            this.eventLabel = view.findViewById(R.id.communicationAdapterMeetingLabel);
            this.receiverLabel = view.findViewById(R.id.communicationAdapterReceiverLabel);
            this.creationDateLabel = view.findViewById(R.id.communicationAdapterCreationDateLabel);
        }
    }
}
