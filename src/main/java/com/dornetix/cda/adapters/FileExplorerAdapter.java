/*
 * Lists folders followed by attachments in one RecyclerView, choosing each row's look by the
 * item's runtime type. Rows identify themselves to the caller's shared click listener through
 * string tags on the row container or on the swipe delete layout. Folder and attachment rows can
 * open a DocumentMenuDialog anchored to the row's more icon and shown on the fragment's parent
 * fragment manager. Binding reads app.state for the current meeting and principal. Binding a row
 * flagged as a new feed also reports it read through App's state, so displaying a row has that
 * side effect.
 */
package com.dornetix.cda.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.dornetix.cda.App;
import com.dornetix.cda.Dialog.DocumentMenuDialog;
import com.dornetix.cda.Fragment.FileListFragment;
import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda.Models.Attachment;
import com.dornetix.cda.Models.AttachmentFolder;
import com.dornetix.cda.Utils.ScreenUtils;
import com.dornetix.cda.Utils.ViewUtils;
import com.dornetix.cda3.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class FileExplorerAdapter extends RecyclerView.Adapter<FileExplorerAdapter.FileExplorerViewHolder> {

    //<editor-fold desc="Class Attributes [8]">
    private Context context;
    private App app;

    /**
     * Width forced on every row container; a constructor argument of 0 means screen width and the
     * large layout.
     */
    private int thumbWidth;
    private boolean large;
    private boolean selectMode;
    private FileListFragment fragment;
    /**
     * Folders come first, then attachments; the separator test at the end of binding depends on
     * this list's size.
     */
    private List<Object> items;
 
    private View.OnClickListener clickListener;
    //</editor-fold>

    class FileExplorerViewHolder extends RecyclerView.ViewHolder {
 
        //<editor-fold desc="ViewHolder Attributes [17]">
        private LinearLayout container;
        private ImageView icon, newsIcon;
        private TextView name, description, date, size;
 
        private LinearLayout infoContainer;
        private ImageView lockIcon, readIcon, starIcon;
        private View dot;
        private View offlineLabel;

        private LinearLayout moreContainer;
        private ImageView moreIcon;

        private SwipeLayout swipeLayout;
        /**
         * Marks that the reveal animation listener is already attached, so rebinding the same
         * holder does not stack listeners.
         */
        private boolean revealListenerAdded;

        private View separator;
        //</editor-fold>

        //<editor-fold desc="Constructor [1]">
        FileExplorerViewHolder(View itemView) {
            super(itemView);

            container = (LinearLayout) itemView.findViewById(R.id.llFileExplorerAdapter);

            infoContainer = (LinearLayout) itemView.findViewById(R.id.llInfoAttachmentItem);
            icon = (ImageView) itemView.findViewById(R.id.iFileExplorerAdapter);
            name = (TextView) itemView.findViewById(R.id.tvNameFileExplorerAdapter);
            description = (TextView) itemView.findViewById(R.id.tvDescrFileExplorerAdapter);
            date = (TextView) itemView.findViewById(R.id.tvDateFileExplorerAdapter);
            size = (TextView) itemView.findViewById(R.id.tvSizeFileExplorerAdapter);

            lockIcon = (ImageView) itemView.findViewById(R.id.vImageLock);
            readIcon = (ImageView) itemView.findViewById(R.id.vImageRead);
            starIcon = (ImageView) itemView.findViewById(R.id.vImageStar);
            dot = (View) itemView.findViewById(R.id.vImageDot);

            newsIcon = (ImageView) itemView.findViewById(R.id.ivFileExplorerNewsAdapter);
            offlineLabel = itemView.findViewById(R.id.tvOfflineFileExplorerAdapter);

            moreContainer = (LinearLayout) itemView.findViewById(R.id.llMoreIcon);
            moreIcon = (ImageView) itemView.findViewById(R.id.ivMoreIcon);

            swipeLayout = (SwipeLayout)itemView.findViewById(R.id.swipe);

            separator = itemView.findViewById(R.id.vSeparatorFileExplorer);
        }
        //</editor-fold>
    }
 
    public FileExplorerAdapter(App app, Context context, List<AttachmentFolder> folders, List<Attachment> attachments, View.OnClickListener listener, boolean large, int thumbWidth, boolean selectMode, FileListFragment fragment) {
        this.app = app;
        this.context = context;
        this.clickListener = listener;
 
        // Example: thumbWidth 0 gives the screen width and large = true, which selects
        // adapter_file_explorer; thumbWidth 300 keeps 300 and selects the small layout.
        this.thumbWidth = thumbWidth != 0 ? thumbWidth : ScreenUtils.getScreenWidth(context);
        this.large = (thumbWidth == 0); // large item has thumbWidth zero
        this.selectMode = selectMode;
        this.fragment = fragment;

        items = new ArrayList<>();
        if(folders != null)
            items.addAll(folders);
        if(attachments != null)
            items.addAll(attachments);
    }
 
    //<editor-fold desc="Listeners [3]">
    private void showMenuForFolder(DocumentMenuDialog dialog, FileExplorerViewHolder holder, View v) {
        // Folder and attachment menus are both anchored to the row's more icon.
        positionMenu(dialog, holder.moreIcon);
        dialog.show(fragment.getParentFragmentManager(), "docmenu");
    }

    private void showMenuForAttachment(DocumentMenuDialog dialog, FileExplorerViewHolder holder, View v) {
        positionMenu(dialog, holder.moreIcon);
        dialog.show(fragment.getParentFragmentManager(), "docmenu");
    }

    private void positionMenu(DocumentMenuDialog dialog, View view) {
        int right = 0, top = 0, width = 0, height = 0;
        // A null anchor view leaves all four anchor values at 0.
        if (view != null) {
            // Screen width plus view width minus the view's right coordinate. Example: a screen of
            // 1080, a view width of 48 and a right coordinate of 1000 give 128.
            right = ScreenUtils.getScreenWidth(context) + view.getWidth() - ViewUtils.getRightRelativeTo(view, null);
            top = ViewUtils.getTopRelativeTo(view, null);
            width = view.getWidth();
            height = view.getHeight();
        }
        // The fragment becomes the dialog's target before it is shown.
        dialog.setTargetFragment(fragment, 0);
        dialog.setAnchor(2, top, right, height, width);
    }
    //</editor-fold>

    //<editor-fold desc="Adapter Overrides">
    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }
 
    @Override
    public void onBindViewHolder(final FileExplorerViewHolder holder, int position) {
        Object o = items.get(position);

        // Reapplied on every bind so all rows share the adapter's width.
        holder.container.getLayoutParams().width = thumbWidth;

        // Drag edge and show mode are set on every bind. The reveal listener is attached only once
        // per holder because of revealListenerAdded.
        View deleteLayout = holder.swipeLayout.findViewById(R.id.llDeleteVersionsFileExplorerAdapter);
        if (deleteLayout != null) {
            holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
            holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, deleteLayout);
            if (!holder.revealListenerAdded) {
            holder.revealListenerAdded = true;
            // Same effect as the version list: the delete icon drops toward the centre and scales
            // from 0.1 by the reveal offset.
            holder.swipeLayout.addRevealListener(R.id.llDeleteVersionsFileExplorerAdapter, (layout, leftOffset, topOffset, mode) -> {
                View v = layout.findViewById(R.id.adapterVersionDeleteImageView);
                float offsetTop = (layout.getHeight() / 2.0f) - (v.getHeight() / 2.0f);
                com.nineoldandroids.view.ViewHelper.setTranslationY(v, offsetTop * topOffset);
                com.nineoldandroids.view.ViewHelper.setScaleX(v, 0.1f + topOffset);
                com.nineoldandroids.view.ViewHelper.setScaleY(v, 0.1f + topOffset);
            });
            }
        }

        if(o instanceof AttachmentFolder) { // folder item
            AttachmentFolder folder = (AttachmentFolder) o;
 
            holder.readIcon.setVisibility(View.GONE);
            holder.starIcon.setVisibility(View.GONE);
            holder.lockIcon.setVisibility(View.GONE);

            // These tag strings are all the shared listener receives to tell rows apart:
            // DOWNLOADS:GOTO, FAVFID:GOTO, FID:, ATID:, DELETEFILE: and DELETELOCAL:. Any change must
            // match the listener.
            if(folder.isDownloadsRoot)
                holder.container.setTag("DOWNLOADS:GOTO");
            else if(folder.isFavouritesRoot)
                holder.container.setTag("FAVFID:GOTO");
            else
                holder.container.setTag(String.format("FID:%s", folder.fid));

            holder.container.setOnClickListener(clickListener);
            holder.name.setText(folder.name);
            holder.description.setText(folder.descr);
            if (folder.descr != null && !folder.descr.equals(""))
                holder.description.setVisibility(View.VISIBLE);
            else
                holder.description.setVisibility(View.GONE);

            if (folder.isDownloadsRoot)
                holder.icon.setImageResource(R.mipmap.ic_folder_download);
            else if(folder.isFavouritesRoot)
                holder.icon.setImageResource(R.mipmap.ic_folder_favourites);
            else if(folder.isMediaDir)
                holder.icon.setImageResource(R.drawable.ic_folder_video);
            else
                holder.icon.setImageResource(R.mipmap.ic_folder);
            ViewUtils.setTint(holder.icon, ContextCompat.getColor(context, R.color.grey4));
 
            if(folder.isDownloadsRoot || folder.isFavouritesRoot || folder.folderType == 0 || app.state.currentMeeting != null) // hide menu on Downloads, Favourites and type 0 folders and during meetings
                holder.moreContainer.setVisibility(View.GONE);
            else {
                // The dialog is built at bind time so its visible items can be counted; the same
                // instance is shown when the more icon is tapped. The menu stays hidden if nothing
                // would be visible.
                final DocumentMenuDialog dialog = DocumentMenuDialog.newInstance(folder.cpid, 1, folder.fid, folder.name);
                if (dialog.countVisibleMenuItems() > 0) {
                    holder.moreContainer.setVisibility(View.VISIBLE);
                    holder.moreContainer.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            showMenuForFolder(dialog, holder, v);
                        }
                    });
                }
                else
                    holder.moreContainer.setVisibility(View.GONE);
            }

            ((RelativeLayout.LayoutParams)holder.icon.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            // The date stays INVISIBLE so it keeps its space, while the size is removed from
            // layout.
            holder.date.setVisibility(View.INVISIBLE);
            holder.size.setVisibility(View.GONE);
 
            // This later setting wins over the GONE above, so folder rows keep the star's space
            // without showing it.
            holder.starIcon.setVisibility(View.INVISIBLE);
            holder.dot.setVisibility(View.GONE); 
 
            holder.newsIcon.setVisibility(folder.isNewFeed ? View.VISIBLE : View.GONE);
            ViewUtils.setTint(holder.newsIcon, ThemeStorage.getErrorColor());
            holder.offlineLabel.setVisibility(View.GONE);

            // Folder rows never swipe, which also resets holders recycled from attachment rows.
            holder.swipeLayout.setSwipeEnabled(false);

            // The read report happens whenever the row is bound while flagged new, not when it is
            // tapped.
            if(folder.isNewFeed) // remove the "new" mark
                App.getInstance().state.markObjectRead(folder.fid, 3, folder.MID, folder.MPID);
        }
        else if(o instanceof Attachment) { // attachment item
            Attachment attachment = (Attachment) o;
 
            LinearLayout.LayoutParams params =
                    (LinearLayout.LayoutParams)holder.infoContainer.getLayoutParams();
            // Attachment rows force the info block's top margin to 0.
            params.topMargin = 0;
            holder.infoContainer.setLayoutParams(params);
 
            holder.container.setTag(String.format("ATID:%s", attachment.atid));
            holder.container.setOnClickListener(clickListener);
            holder.date.setVisibility(View.VISIBLE);
            holder.size.setVisibility(View.VISIBLE);
            holder.name.setText(attachment.name);
            holder.description.setText(attachment.descr);
            if (attachment.descr != null && !attachment.descr.equals(""))
                holder.description.setVisibility(View.VISIBLE);
            else
                holder.description.setVisibility(View.GONE);

            holder.icon.setImageResource(attachment.getIdIconAttachment());
            ((RelativeLayout.LayoutParams)holder.icon.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT, 0);
 
            // A new formatter is built per bind; the month appears as a short name in
            // LocaleManager.locale.
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", LocaleManager.locale);
            // Modified date is preferred, then creation date; with neither set the date is blank.
            if(attachment.modifiedDate != null)
                holder.date.setText(sdf.format(attachment.modifiedDate));
            else if(attachment.creationDate != null)
                holder.date.setText(sdf.format(attachment.creationDate));
            else
                holder.date.setText("");
 
            if (attachment.forStreaming) {
                // Duration is in seconds and is shown as hh:mm:ss. Example: 3725 gives 1 hour, 2
                // minutes and 5 seconds, shown as 01:02:05.
                int hours = attachment.duration / 3600,
                        minutes = (attachment.duration % 3600) / 60,
                        seconds = attachment.duration % 60;
                holder.size.setText(String.format(LocaleManager.locale, "%02d:%02d:%02d", hours, minutes, seconds));
            } else {
                // Sizes up to 1048576 bytes show whole KB with the remainder dropped (1536 gives 1
                // KB). Larger sizes show MB with one decimal (2621440 gives 2.5 MB).
                holder.size.setText(String.format("%s %s",
                        attachment.fileSize <= 1024 * 1024 ? String.valueOf(attachment.fileSize / 1024) : String.format(LocaleManager.locale,"%.1f", attachment.fileSize / (1024 * 1024f)),
                        attachment.fileSize <= 1024 * 1024 ? context.getString(R.string.label_KB) : context.getString(R.string.label_MB)));
            }
 
            holder.readIcon.setVisibility(View.VISIBLE);
            // The coloured read icon is used when getDate() is not null, the grey one otherwise.
            holder.readIcon.setImageDrawable(ContextCompat.getDrawable(context, (attachment.getDate() != null) ? R.mipmap.ic_doc_letto : R.mipmap.ic_doc_letto_grey));
 
            holder.starIcon.setVisibility(View.VISIBLE);
            holder.starIcon.setImageDrawable(ContextCompat.getDrawable(context, (attachment.isStar ? R.mipmap.ic_star : R.mipmap.ic_star_grey)));
 
            holder.lockIcon.setVisibility(View.VISIBLE);
            holder.lockIcon.setImageDrawable(ContextCompat.getDrawable(context,attachment.isPrivate ? R.mipmap.ic_document_private : R.mipmap.ic_document_private_grey));
 
            // The dot is hidden in select mode and shown otherwise.
            holder.dot.setVisibility(selectMode ? View.GONE : View.VISIBLE);
            holder.dot.setBackground(ContextCompat.getDrawable(context, attachment.getIdBackgroundDot()));
 
            holder.newsIcon.setVisibility(attachment.isNewFeed ? View.VISIBLE : View.GONE);
            ViewUtils.setTint(holder.newsIcon, ThemeStorage.getErrorColor());

            holder.moreIcon.setImageDrawable(ContextCompat.getDrawable(context, (selectMode ? R.mipmap.ic_note : R.mipmap.ic_more)));
            // In select mode the more icon becomes a note icon tinted with the attachment's
            // signature colour, and it is always visible.
            if (selectMode) {
                holder.moreContainer.setVisibility(View.VISIBLE);
                holder.moreIcon.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context, attachment.getColorIconSignature()), PorterDuff.Mode.MULTIPLY));
                holder.moreIcon.invalidate();
            }
            else {
                // Outside select mode, the menu is hidden during a meeting and otherwise shown
                // only if the dialog has visible items.
                if (app.state.currentMeeting != null)
                    holder.moreContainer.setVisibility(View.GONE);
                else {
                    final DocumentMenuDialog dialog = DocumentMenuDialog.newInstance(attachment.cpid, 0, attachment.atid, attachment.name);
                    if (dialog.countVisibleMenuItems() > 0) {
                        holder.moreContainer.setVisibility(View.VISIBLE);
                        holder.moreContainer.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                showMenuForAttachment(dialog, holder, v);
                            }
                        });
                    } else
                        holder.moreContainer.setVisibility(View.GONE);
                }
            }

            // Swipe-to-delete is enabled during a meeting when the current principal may delete the
            // attachment, and for an attachment with personal versions (they are deleted). Any
            // exception, such as a null principal or deleteLayout, falls back to swipe disabled.
            try {
                // The meeting-delete case is checked first, so an attachment that qualifies for
                // both gets the DELETEFILE tag. Example: atid A1 gives DELETEFILE:A1 or
                // DELETELOCAL:A1.
                if (app.state.currentMeeting != null && attachment.canBeDeleted(app.state.principal.pid)) {
                    holder.swipeLayout.setSwipeEnabled(true);
                    deleteLayout.setTag("DELETEFILE:" + attachment.atid);
                    deleteLayout.setOnClickListener(clickListener);
                }
                else if (attachment.hasPersonalVersions) {
                    holder.swipeLayout.setSwipeEnabled(true);
                    deleteLayout.setTag("DELETELOCAL:" + attachment.atid);
                    deleteLayout.setOnClickListener(clickListener);
                }
                else {
                    holder.swipeLayout.setSwipeEnabled(false);
                    deleteLayout.setOnClickListener(null);
                }
            } catch (Exception e) {
                holder.swipeLayout.setSwipeEnabled(false);
                deleteLayout.setOnClickListener(null);
            }

            if(attachment.isNewFeed) // remove the "new" mark
                App.getInstance().state.markObjectRead(attachment.atid, 2, attachment.meetingId, attachment.meetingPointId);
        }
        // The separator is hidden only on the last row, so with 5 items it is hidden at position
        // 4.
        holder.separator.setVisibility(position + 1 == items.size() ? View.GONE : View.VISIBLE);
    }
 
    @Override
    public FileExplorerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // The large layout is used when the caller passed thumbWidth 0, the small layout
        // otherwise.
        View v = inflater.inflate(large ? R.layout.adapter_file_explorer : R.layout.adapter_file_explorer_small, parent, false);
        return new FileExplorerViewHolder(v);
    }
    //</editor-fold>
}
