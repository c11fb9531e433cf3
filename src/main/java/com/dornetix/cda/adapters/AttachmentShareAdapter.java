/*
 * Binds a list of attachments into selectable rows for sharing, groups them under section headers,
 * and reports check-box changes through two RxJava subjects. The adapter never edits the selection
 * list itself. Callers subscribe to getCheckedAttachments and getUncheckedAttachments, keep their
 * own list, and pass it back with setSelectedAttachments or empty it with clearSelection; both
 * rebind every row. On each bind, a capability check and a local-file condition decide whether the
 * row is shareable, and only shareable rows show a check box and respond to taps. A header depends
 * on the item just before it, so rows of one group share a header only when they sit next to each
 * other.
 */
package com.dornetix.cda.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dornetix.cda.App;
import com.dornetix.cda.DataSource.CapabilityDataSource;
import com.dornetix.cda.DataSource.MeetingPointDataSource;
import com.dornetix.cda.Helpers.LocalFileManager;
import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda.Models.Attachment;
import com.dornetix.cda.Models.MeetingPoint;
import com.dornetix.cda.Utils.FileUtils;
import com.dornetix.cda.Utils.StorageUtils;
import com.dornetix.cda.Utils.StringUtils;
import com.dornetix.cda3.R;

import java.util.ArrayList;
import java.util.List;

public class AttachmentShareAdapter extends RecyclerView.Adapter<AttachmentShareAdapter.AttachmentShareViewHolder> {

    private Context context;
    /**
     * Emits each attachment the user ticks. A PublishSubject is hot, so only subscribers attached
     * before the tick receive it.
     */
    private io.reactivex.rxjava3.subjects.PublishSubject<Attachment> checkedSubject = io.reactivex.rxjava3.subjects.PublishSubject.create();
    private io.reactivex.rxjava3.subjects.PublishSubject<Attachment> uncheckedSubject = io.reactivex.rxjava3.subjects.PublishSubject.create();
    private List<Attachment> attachments;
    /**
     * Read only while binding, to restore check state. Membership is tested with List.contains, so
     * it relies on Attachment equality.
     */
    private List<Attachment> selectedAttachments;
    /**
     * Substring the attachment name must contain, tested case-sensitively with String.contains. A
     * blank filter binds every row.
     */
    private String filter;
    private App app;

    public AttachmentShareAdapter(Context context, List<Attachment> attachments, List<Attachment> selectedAttachments, String filter) {
        this.app = App.getInstance();
        this.context = context;
        this.attachments = attachments;
        this.selectedAttachments = selectedAttachments;
        this.filter = filter;
    }

    /**
     * Routes a check-box change to the matching subject and leaves selectedAttachments untouched.
     */
    private void onAttachmentChecked(Attachment item, CompoundButton checkBox, boolean isChecked) {
        if (isChecked) {
            checkedSubject.onNext(item);
        } else {
            uncheckedSubject.onNext(item);
        }
    }

    /**
     * Swaps in a new empty list, so the list the caller passed earlier is left unchanged.
     * notifyDataSetChanged then rebinds every row unticked.
     */
    public void clearSelection() {
        selectedAttachments = new ArrayList<>();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return attachments != null ? attachments.size() : 0;
    }

    @Override
    public void onBindViewHolder(AttachmentShareViewHolder holder, int position) {

        Attachment item = attachments.get(position);
        // Reset first because holders are recycled: a header left visible by an earlier binding
        // would otherwise stay on a row that needs none.
        holder.header.setVisibility(View.GONE);
        holder.header.setBackgroundColor(ThemeStorage.getAccentColor());

        if (item != null) {

            // Rows whose name lacks the filter skip the rest of the binding.
            if (StringUtils.isBlank(filter) || item.name.contains(filter)) {

                // A row is shareable only when the capability check allows saving locally and the
                // file condition holds. Non-guests always pass the file condition because of the
                // leading !app.state.isGuest.
                boolean canWriteAttachment = CapabilityDataSource.canUserPerformActionOnAttachment(item.atid, "CanSaveOnLocal");
                boolean existsLocalAttachment = !app.state.isGuest || item.localDownloadDate != null || !(FileUtils.isViewableExtension(item.extension) || !LocalFileManager.attachmentExists(item.atid, item.extension));
                boolean canShareAttachment = canWriteAttachment && existsLocalAttachment;

                // Section header: shown on the first attachment of each group
                if (item.isDraft) {
                    holder.header.setVisibility(View.VISIBLE);
                    holder.header.setText(context.getString(R.string.label_draft_minute));
                } else if (item.isFinal) {
                    holder.header.setVisibility(View.VISIBLE);
                    holder.header.setText(context.getString(R.string.label_final_minute));
                } else if (StringUtils.isBlank(item.meetingPointId)) {
                    // Documents without a meeting point get a single header for their block:
                    // either at the top of the list or right after the draft or final minute rows.
                    if (position == 0 || (attachments.get(position - 1).isDraft || attachments.get(position - 1).isFinal)) {
                        holder.header.setVisibility(View.VISIBLE);
                        holder.header.setText(context.getString(R.string.label_DOCUMENTS));
                    }
                } else {
                    // Example: meeting point ids A, A, B get headers on rows 0 and 2 only, because
                    // row 1 repeats the previous id.
                    if (position == 0 || StringUtils.isBlank(attachments.get(position - 1).meetingPointId) || !item.meetingPointId.equals(attachments.get(position - 1).meetingPointId)) {
                        MeetingPoint relatedMeetingPoint = MeetingPointDataSource.getMeetingPointById(item.meetingPointId);
                        holder.header.setVisibility(View.VISIBLE);
                        // Falls back to the documents label when the lookup returns null. Type 2
                        // shows only the title; any other type shows index and title, so index 3
                        // with title Budget gives 3 - Budget.
                        String headerText = relatedMeetingPoint == null ? context.getString(R.string.label_DOCUMENTS) : relatedMeetingPoint.meetingPointType == 2 ? relatedMeetingPoint.title : String.format("%s - %s", relatedMeetingPoint.pointIndex, relatedMeetingPoint.title);
                        holder.header.setText(headerText);
                    }
                }

                holder.checkBox.setVisibility(canShareAttachment ? View.VISIBLE : View.INVISIBLE);
                // The listener is cleared before setChecked, so restoring state on a recycled
                // holder does not emit a false check or uncheck for this item.
                holder.checkBox.setOnCheckedChangeListener(null);
                holder.checkBox.setChecked(canShareAttachment && selectedAttachments.contains(item));
                // The lambda captures this binding's item, so each event refers to the row
                // currently shown.
                holder.checkBox.setOnCheckedChangeListener((checkBox, isChecked) -> onAttachmentChecked(item, checkBox, isChecked));

                holder.icon.setImageDrawable(ContextCompat.getDrawable(context, item.getIdIconAttachment()));
                holder.nameView.setText(item.name);
                holder.infoView.setText(StorageUtils.formatSize(context, item.fileSize));

                // Tapping the row toggles the box, which fires the listener above. Non-shareable
                // rows get null, so a recycled row drops any earlier click handler.
                holder.container.setOnClickListener(canShareAttachment ? view -> holder.checkBox.setChecked(!holder.checkBox.isChecked()) : null);
            }
        }
    }

    @Override
    public AttachmentShareViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_attachment_share, parent, false);
        return new AttachmentShareViewHolder(view);
    }

    class AttachmentShareViewHolder extends RecyclerView.ViewHolder {
        private TextView header;
        private LinearLayout container;
        private AppCompatCheckBox checkBox;
        private ImageView icon;
        private TextView nameView;
        private TextView infoView;

        AttachmentShareViewHolder(View v) {
            super(v);
            this.header = v.findViewById(R.id.tvAttachmentShareHeader);
            this.container = v.findViewById(R.id.llAttachmentShareContainer);
            this.checkBox = v.findViewById(R.id.cbAttachmentShare);
            this.icon = v.findViewById(R.id.ivAttachmentShare);
            this.nameView = v.findViewById(R.id.tvAttachmentShareNome);
            this.infoView = v.findViewById(R.id.tvAttachmentShareInfo);
        }

    }

    public io.reactivex.rxjava3.core.Observable<Attachment> getUncheckedAttachments() {
        return this.uncheckedSubject;
    }

    public io.reactivex.rxjava3.core.Observable<Attachment> getCheckedAttachments() {
        return this.checkedSubject;
    }

    /**
     * The list is kept by reference and read again on every bind.
     */
    public void setSelectedAttachments(List<Attachment> selectedAttachments) {
        this.selectedAttachments = selectedAttachments;
        notifyDataSetChanged();
    }
}
