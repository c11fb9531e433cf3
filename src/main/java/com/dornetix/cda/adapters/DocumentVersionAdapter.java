/*
 * Builds the rows of a RecyclerView that lists one attachment followed by its versions, taken once
 * from app.state.currentAttachment in the constructor. Row 0 holds the Attachment and later rows
 * hold AttachmentVersion entries whose status is not 0, and binding picks the cast by position
 * alone. Taps are published through two RxJava PublishSubjects: a row tap emits the atid or avid,
 * and a delete tap on a version row emits the avid. Binding also reads app.state.currentVersion to
 * colour names and looks up version authors through PrincipalDataSource.
 */
package com.dornetix.cda.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.dornetix.cda.App;
import com.dornetix.cda.DataSource.PrincipalDataSource;
import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda.Models.Attachment;
import com.dornetix.cda.Models.AttachmentVersion;
import com.dornetix.cda.Models.Principal;
import com.dornetix.cda.Utils.ImageUtils;
import com.dornetix.cda3.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DocumentVersionAdapter extends RecyclerView.Adapter<DocumentVersionAdapter.DocumentVersionViewHolder> {

    //<editor-fold desc="Class Attributes [8]">
    private Context context;
    private App app;

    private Attachment attachment;
    /**
     * Mixed list in which index 0 is the Attachment and every later index an AttachmentVersion;
     * binding and click handling cast by position, so this order must be kept.
     */
    private List<Object> items;

    /**
     * Both formatters are shared by every row: day/month/year and 24-hour hours:minutes in
     * LocaleManager.locale.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", LocaleManager.locale);
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", LocaleManager.locale);

    /**
     * A PublishSubject delivers only to subscribers present at the time of onNext, so taps made
     * before a caller subscribes through the getters are dropped.
     */
    private final io.reactivex.rxjava3.subjects.PublishSubject<String> attachmentClicks = io.reactivex.rxjava3.subjects.PublishSubject.create();
    private final io.reactivex.rxjava3.subjects.PublishSubject<String> versionClicks = io.reactivex.rxjava3.subjects.PublishSubject.create();
    //</editor-fold>

    class DocumentVersionViewHolder extends RecyclerView.ViewHolder {
        //<editor-fold desc="ViewHolder Attributes [10]">
        private LinearLayout container;

        private TextView title;
        private View separator;

        private ImageView icon;
        private TextView name;
        private TextView author;

        private SwipeLayout swipeLayout;

        private TextView modifiedDate;
        private TextView modifiedTime;
        private ImageView deleteIcon;
        //</editor-fold>

        //<editor-fold desc="Constructor [1]">
        DocumentVersionViewHolder(View itemView) {
            super(itemView);
            this.container = (LinearLayout) itemView.findViewById(R.id.llItemContainerDVA);
            this.title = (TextView) itemView.findViewById(R.id.tvTitleDVA);
            this.separator = (View) itemView.findViewById(R.id.vSeparatorDVA);
            this.icon = (ImageView) itemView.findViewById(R.id.ivDocIcon);
            this.name = (TextView) itemView.findViewById(R.id.tvDocumentNameDVA);
            this.author = (TextView) itemView.findViewById(R.id.tvDocumentAuthorDVA);
            this.swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe);
            this.modifiedDate = (TextView) itemView.findViewById(R.id.tvModifiedOnDVADate);
            this.modifiedTime = (TextView) itemView.findViewById(R.id.tvModifiedOnDVATime);
            this.deleteIcon = (ImageView) itemView.findViewById(R.id.adapterVersionDeleteImageView);
        }
        //</editor-fold>
    }

    public DocumentVersionAdapter(Context context, App app) {
        this.context = context;
        this.app = app;

        items = new ArrayList<>();

        // If app, its state or the current attachment is null, the list stays empty and
        // getItemCount returns 0, so no bind runs against the unset attachment field.
        if(this.app != null && this.app.state != null && this.app.state.currentAttachment != null) {
            attachment = this.app.state.currentAttachment;
            items.add(attachment);

            if(attachment.attachmentVersions != null) {
                for (AttachmentVersion v : attachment.attachmentVersions) {
                    // Versions with status 0 are left out of the list.
                    if (v.status != 0)
                        items.add(v);
                }
            }
        }
    }

    //<editor-fold desc="Listeners [2]">
    private void emitItemClick(int position, Object item, View v) {
        // Position 0 yields the attachment's atid and any other row yields the version's avid;
        // both go out on the same attachmentClicks stream.
        String atidOrAvid = null;
        if (position == 0)  // original document
            atidOrAvid = ((Attachment)item).atid;
        else
            atidOrAvid = ((AttachmentVersion)item).avid;

        attachmentClicks.onNext(atidOrAvid);
    }

    private void emitDeleteClick(Object item, View v) {
        // The cast assumes a version item; the delete listener is only installed on rows with
        // position above 0.
        versionClicks.onNext(((AttachmentVersion) item).avid);
    }
    //</editor-fold>

    public io.reactivex.rxjava3.core.Observable<String> getVersionClicks() {
        return versionClicks;
    }

    public io.reactivex.rxjava3.core.Observable<java.lang.String> getAttachmentClicks() {
        return attachmentClicks;
    }

    //<editor-fold desc="Adapter Overrides">
    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public void onBindViewHolder(final DocumentVersionViewHolder holder, final int position) {
        final Object item = items.get(position);

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emitItemClick(position, item, v);
            }
        });

        // Only rows 0 and 1 show a heading: "original document" above the attachment and
        // "revisions" above the first version. Later rows hide heading and separator, which also
        // resets holders recycled from the first two rows.
        if (position < 2) {
            holder.title.setVisibility(View.VISIBLE);
            holder.separator.setVisibility(View.VISIBLE);
            if (position == 0)
                holder.title.setText(context.getString(R.string.label_original_document));
            else
                holder.title.setText(context.getString(R.string.label_revisions));
        } else {
            holder.title.setVisibility(View.GONE);
            holder.separator.setVisibility(View.GONE);
        }

        /** icon **/
        if (position == 0)
            holder.icon.setImageDrawable(ImageUtils.getTintedDrawable(context, R.mipmap.ic_caricato, ContextCompat.getColor(context, R.color.greyA)));
        else
            holder.icon.setImageDrawable(ImageUtils.getTintedDrawable(context, R.mipmap.ic_edit, ContextCompat.getColor(context, R.color.greyA)));

        /** name **/
        holder.name.setText((position == 0) ? attachment.name : ((AttachmentVersion)item).name);
        // With a current version set, only that version's name turns red and all other rows stay
        // black. With none set, the original document is green instead.
        AttachmentVersion currentVersion = app.state.currentVersion;
        if (currentVersion != null) {
            if (position == 0)
                holder.name.setTextColor(ContextCompat.getColor(context, R.color.black));
            else if (((AttachmentVersion) item).avid.equals(currentVersion.avid))
                holder.name.setTextColor(ContextCompat.getColor(context, R.color.CDATextRed));
            else
                holder.name.setTextColor(ContextCompat.getColor(context, R.color.black));
        }
        else {
            if (position == 0)  // original document
                holder.name.setTextColor(ContextCompat.getColor(context, R.color.CDATextGreen));
            else
                holder.name.setTextColor(ContextCompat.getColor(context, R.color.black));
        }

        /** author **/
        if (position == 0)
            holder.author.setText(((Attachment)item).creatorName);
        else {
            // Version authors are stored as ids and resolved here; an unknown id leaves the author
            // text empty.
            Principal p = PrincipalDataSource.getPrincipalById(((AttachmentVersion)item).author);
            holder.author.setText(p != null ? p.firstName + " " + p.lastName : "");
        }

        // Swipe-to-delete is offered on version rows only. Old reveal listeners are removed before
        // adding a new one, so a rebound holder keeps a single listener.
        if (position > 0) {
            if (holder.deleteIcon != null) {
                holder.swipeLayout.setSwipeEnabled(true);
                holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
                holder.swipeLayout.removeAllRevealListeners(R.id.adapterVersionDeleteSwipe);
                holder.swipeLayout.addRevealListener(R.id.adapterVersionDeleteSwipe, (layout, leftOffset, topOffset, mode) -> {
                    View v = layout.findViewById(R.id.adapterVersionDeleteImageView);
                    // The delete icon slides from the top toward the vertical centre and grows as
                    // the row opens. Example: layout height 100 and icon height 40 give offsetTop
                    // 30, so a topOffset of 0.5 moves it 15 down and scales it to 0.6.
                    float offsetTop = (layout.getHeight() / 2.0f) - (v.getHeight() / 2.0f);
                    com.nineoldandroids.view.ViewHelper.setTranslationY(v, offsetTop * topOffset);
                    com.nineoldandroids.view.ViewHelper.setScaleX(v, 0.1f + topOffset);
                    com.nineoldandroids.view.ViewHelper.setScaleY(v, 0.1f + topOffset);
                });
                holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        emitDeleteClick(item, v);
                    }
                });
            }
        }
        else {
            // Row 0 disables swiping and clears the delete tap, which also undoes the version-row
            // setup on a recycled holder.
            holder.swipeLayout.setSwipeEnabled(false);
            holder.deleteIcon.setOnClickListener(null);
        }

        // Versions prefer hCreationDate over creationDate. Any exception while formatting, for
        // example from a null date, leaves both date and time blank.
        try {
            /** modified on **/
            Date date = (position == 0) ? ((Attachment)item).creationDate :
                    (((AttachmentVersion)item).hCreationDate != null ? ((AttachmentVersion)item).hCreationDate : ((AttachmentVersion)item).creationDate);
            holder.modifiedDate.setText(dateFormat.format(date));
            holder.modifiedTime.setText(timeFormat.format(date));
        } catch (Exception e) {
            holder.modifiedDate.setText("");
            holder.modifiedTime.setText("");
        }
    }

    @Override
    public DocumentVersionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent for its layout params but not attached, since RecyclerView
        // adds the view itself.
        View layout = LayoutInflater.from(context).inflate(R.layout.adapter_document_version, parent, false);
        return new DocumentVersionViewHolder(layout);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }
    //</editor-fold>
}
