/*
 * Binds a RecyclerView grid that shows either folders or attachments, never both: the constructor
 * used fixes the mode, and that flag steers item counting, binding and tap handling to one list.
 * Both modes share one row layout, so binding hides the widgets the other mode uses and fills the
 * rest. A row tap goes through onItemClick, which moves the single selected row and forwards the
 * tapped item to the listener. An overflow tap shows a menu built during bind, positioned next to
 * the row's more icon and shown through the owning fragment's parent manager.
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

import com.dornetix.cda.DataSource.CapabilityDataSource;
import com.dornetix.cda.Dialog.DocumentMenuDialog;
import com.dornetix.cda.Fragment.AttachmentGridFragment;
import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda.Models.Attachment;
import com.dornetix.cda.Models.AttachmentFolder;
import com.dornetix.cda.Utils.ImageUtils;
import com.dornetix.cda.Utils.ScreenUtils;
import com.dornetix.cda.Utils.ViewUtils;
import com.dornetix.cda3.R;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class AttachmentExplorerAdapter extends RecyclerView.Adapter<AttachmentExplorerAdapter.AttachmentViewHolder> {

    private Context context;
    private List<AttachmentFolder> folders;
    private List<Attachment> attachments;
    /**
     * Fixed by the constructor; it chooses which list getItemCount, onBindViewHolder and
     * onItemClick read, so the list of the other mode may be null.
     */
    private boolean isFolderMode;
    private OnItemActionListener listener;
    /**
     * The row view currently marked selected and its adapter position; NO_POSITION means nothing
     * is selected. Both are kept so a tap can unselect the previous row and a rebind can restore
     * the highlight.
     */
    private View selectedView;
    private int selectedPosition = RecyclerView.NO_POSITION;
    private AttachmentGridFragment fragment;

    public interface OnItemActionListener {
        void onFolderSelected(AttachmentFolder folder);
        void onAttachmentSelected(Attachment attachment);
    }

    /**
     * Folder mode: rows come from folders only.
     */
    public AttachmentExplorerAdapter(Context context, List<AttachmentFolder> folders, List<Attachment> attachments, OnItemActionListener listener, AttachmentGridFragment fragment) {
        this.context = context;
        this.folders = folders;
        this.isFolderMode = true;
        this.listener = listener;
        this.fragment = fragment;
    }

    /**
     * Attachment mode: rows come from attachments only.
     */
    public AttachmentExplorerAdapter(Context context, List<Attachment> attachments, OnItemActionListener listener, AttachmentGridFragment fragment) {
        this.context = context;
        this.attachments = attachments;
        this.isFolderMode = false;
        this.listener = listener;
        this.fragment = fragment;
    }

    /**
     * The menu is anchored to the row's overflow icon, not to the tapped layout. It is shown in the
     * fragment's own manager, where its target fragment lives.
     */
    private void showFolderMenu(DocumentMenuDialog docmenu, AttachmentViewHolder holder, View view) {
        positionMenu(docmenu, holder.moreFolderIcon);
        docmenu.show(fragment.getParentFragmentManager(), "docmenu");
    }

    /**
     * Counterpart of the folder menu, anchored to the file row's overflow icon.
     */
    private void showFileMenu(DocumentMenuDialog docmenu, AttachmentViewHolder holder, View view) {
        positionMenu(docmenu, holder.moreFileIcon);
        docmenu.show(fragment.getParentFragmentManager(), "docmenu");
    }

    /**
     * Deselects the previously tapped view before marking the new one, so at most one row shows as
     * selected. It then hands the listener the item at pos from the list of the current mode.
     */
    private void onItemClick(int pos, View v) {
        if(selectedView != null){
            selectedView.setSelected(false);
        }
        selectedView = v;
        selectedPosition = pos;
        selectedView.setSelected(true);

        if(isFolderMode){
            listener.onFolderSelected(folders.get(pos));
        }else{
            listener.onAttachmentSelected(attachments.get(pos));
        }
    }

    /**
     * Computes the anchor rectangle from v and makes the fragment the menu's target; with a null v
     * every value stays 0.
     */
    private void positionMenu(DocumentMenuDialog menu, View v) {
        int top = 0;
        int right = 0;
        int width = 0;
        int height = 0;
        if (v != null) {
            // Screen width minus the icon's right edge plus its width, which equals screen width
            // minus the icon's left edge. For a 1080 px screen and a 48 px icon ending at 1040,
            // right is 1080 + 48 - 1040 = 88.
            right = ScreenUtils.getScreenWidth(context) + v.getWidth() - ViewUtils.getRightRelativeTo(v, null);
            top = ViewUtils.getTopRelativeTo(v, null);
            width = v.getWidth();
            height = v.getHeight();
        }
        menu.setTargetFragment(fragment, 0);
        // Note the argument order: top, right, height, then width.
        menu.setAnchor(2, top, right, height, width);
    }

    @Override
    public int getItemCount() {
        // An absent list counts as empty instead of failing.
        if(isFolderMode) {
            return folders != null ? folders.size() : 0;
        }else{
            return attachments != null ? attachments.size() : 0;
        }
    }

    @Override
    public void onBindViewHolder(AttachmentViewHolder holder, int position) {
        // The grid container belongs only to folder rows; attachment rows hide it.
        holder.gridContainer.setVisibility(isFolderMode ? View.VISIBLE : View.GONE);

        if(isFolderMode){
            // Folder rows get a fixed 350 px width through the layout params. The attachment-only
            // widgets are hidden because the row layout is shared.
            holder.rootView.getLayoutParams().width = 350;
            holder.readIcon.setVisibility(View.GONE);
            holder.starIcon.setVisibility(View.GONE);
            holder.lockIcon.setVisibility(View.GONE);
            holder.infoLayout.setVisibility(View.GONE);
            holder.dotView.setVisibility(View.GONE);
            holder.fileDescrText.setVisibility(View.GONE);
            holder.folderName.setText(folders.get(position).name);
            holder.folderDescr.setText(folders.get(position).descr);
            // Media folders get the video folder icon and the others the plain folder icon; either
            // one is tinted grey4 below.
            if(folders.get(position).isMediaDir){
                holder.folderIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_folder_video));
            }else{
                holder.folderIcon.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.ic_folder));
            }

            // A menu instance is built on each bind for this folder, and it reports how many of
            // its entries are visible.
            DocumentMenuDialog docmenu = DocumentMenuDialog.newInstance(folders.get(position).cpid, 1, folders.get(position).fid, folders.get(position).name);
            // The overflow button appears only when the menu has at least one visible entry and
            // the folder's type is non-zero. Otherwise it is hidden, since a recycled row may
            // still carry the click listener from an earlier bind.
            if(docmenu.countVisibleMenuItems() > 0 && folders.get(position).folderType != 0) {
                holder.moreFolderLayout.setVisibility(View.VISIBLE);
                holder.moreFolderLayout.setOnClickListener((View v) -> { showFolderMenu(docmenu, holder, v); });
            }else{
                holder.moreFolderLayout.setVisibility(View.GONE);
            }

            ViewUtils.setTint(holder.folderIcon, ContextCompat.getColor(context, R.color.grey4));
        }else {
            Attachment file = attachments.get(position);
            // Creation dates print as day/month/year with the Italian locale, independent of
            // LocaleManager.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ITALY);

            holder.folderName.setVisibility(View.GONE);
            holder.readIcon.setVisibility(View.VISIBLE);
            // The read icon is coloured when getDate() returns a value and grey when it is null.
            // The star and lock icons follow isStar and isPrivate the same way.
            holder.readIcon.setImageDrawable(ContextCompat.getDrawable(context, file.getDate() != null ? R.mipmap.ic_doc_letto : R.mipmap.ic_doc_letto_grey));
            holder.starIcon.setVisibility(View.VISIBLE);
            holder.starIcon.setImageDrawable(ContextCompat.getDrawable(context, file.isStar ? R.mipmap.ic_star : R.mipmap.ic_star_grey));
            holder.lockIcon.setVisibility(View.VISIBLE);
            holder.lockIcon.setImageDrawable(ContextCompat.getDrawable(context, file.isPrivate ? R.mipmap.ic_document_private : R.mipmap.ic_document_private_grey));

            // When hasOverview is set, a preview stored as a Base64 string replaces the type icon.
            if(file.hasOverview){
                holder.folderIcon.setImageBitmap(ImageUtils.decodeBase64Bitmap(file.overviewContent));
            }else {
                holder.folderIcon.setImageResource(file.getIdIconAttachment());
            }

            // Attachment rows fix the icon area at 200 px high.
            holder.containerIcon.getLayoutParams().height = 200;
            holder.fileNameText.setText(String.format("%s.%s", file.name, file.extension));
            holder.fileNameText.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, file.getIdBackgroundDot()), null, null, null);
            holder.fileDescrText.setText(file.descr);
            holder.authorText.setText(file.creatorName);
            holder.createdText.setText(dateFormat.format(file.creationDate));
            holder.dotView.setBackground(ContextCompat.getDrawable(context, file.getIdBackgroundDot()));

            // The author shows only when the user holds the CanViewAuthor capability for this
            // item's cpid, otherwise a dash. This replaces the text set a few lines above.
            if(CapabilityDataSource.canUserPerformAction("CanViewAuthor", file.cpid)){
                holder.authorText.setText(file.creatorName);
            }else{
                holder.authorText.setText(" - ");
            }

            // Streamed items show their duration in seconds as hh:mm:ss: 3725 s gives 1 h, 2 min
            // and 5 s, printed as 01:02:05.
            if(file.forStreaming){
                int secDuration = file.duration;
                int hours = secDuration / 3600;
                int minutes = (secDuration % 3600) / 60;
                int seconds = secDuration % 60;
                String timeString = String.format(LocaleManager.locale, "%02d:%02d:%02d", hours, minutes, seconds);
                holder.sizeText.setText(timeString);
                holder.sizeLabelText.setText(context.getString(R.string.label_length_video));
            }else {
                // Sizes up to 1 MiB (1048576 bytes) show as whole KB by integer division, and
                // larger ones as MB with one decimal. For example, 512000 bytes gives 500 KB,
                // 1048576 gives 1024 KB and 3145728 gives 3.0 MB.
                holder.sizeText.setText(String.format("%s %s",
                        file.fileSize <= (1024 * 1024) ? String.valueOf(file.fileSize / 1024) : String.format(LocaleManager.locale, "%.1f", file.fileSize / (float) (1024 * 1024)),
                        context.getString(file.fileSize <= (1024 * 1024) ? R.string.label_KB : R.string.label_MB)));
                holder.sizeLabelText.setText(context.getString(R.string.label_size_file));
            }

            // Attachment menus pass 0 and the attachment id where folder menus pass 1 and the
            // folder id. Here the button appears whenever any entry is visible, with no type
            // check.
            DocumentMenuDialog docmenu = DocumentMenuDialog.newInstance(file.cpid, 0, file.atid, file.name);
            if(docmenu.countVisibleMenuItems() > 0) {
                holder.moreFileLayout.setVisibility(View.VISIBLE);
                holder.moreFileLayout.setOnClickListener((View v) -> { showFileMenu(docmenu, holder, v); });
            }else{
                holder.moreFileLayout.setVisibility(View.GONE);
            }
        }

        // Rebinding restores the highlight for the selected position and re-points selectedView at
        // this holder's view, so the next tap deselects the view that is actually on screen.
        holder.rootView.setSelected(position == selectedPosition);
        if (position == selectedPosition) {
            selectedView = holder.rootView;
        }

        // The listener captures the position passed to this bind.
        holder.rootView.setOnClickListener((View v) -> { onItemClick(position, v); });
    }

    @Override
    public AttachmentExplorerAdapter.AttachmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without attaching, because RecyclerView adds the view itself.
        View v = LayoutInflater.from(context).inflate(R.layout.adapter_recycler_file_explorer, parent, false);
        AttachmentExplorerAdapter.AttachmentViewHolder holder = new AttachmentExplorerAdapter.AttachmentViewHolder(v);
        return holder;
    }

    /**
     * Looks up every child view once per inflated row. The same set serves both modes, and
     * onBindViewHolder hides what a mode doesn't use.
     */
    static class AttachmentViewHolder extends RecyclerView.ViewHolder {
        private View rootView;
        private View containerIcon;
        private ImageView folderIcon;
        private TextView folderName;
        private TextView folderDescr;
        private ImageView readIcon;
        private ImageView starIcon;
        private ImageView lockIcon;
        private View gridContainer;
        private View infoLayout;
        private TextView authorText;
        private TextView createdText;
        private TextView sizeLabelText;
        private TextView sizeText;
        private View dotView;
        private TextView fileNameText;
        private TextView fileDescrText;
        private LinearLayout moreFolderLayout;
        private ImageView moreFolderIcon;
        private LinearLayout moreFileLayout;
        private ImageView moreFileIcon;

        AttachmentViewHolder(View v) {
            super(v);
            this.rootView = v;
            containerIcon = v.findViewById(R.id.rlContainerIconAdapterRecycler);
            folderIcon = (ImageView) v.findViewById(R.id.folderIconAdapterRecycler);
            folderName = (TextView) v.findViewById(R.id.folderNameAdapterRecycler);
            folderDescr = (TextView) v.findViewById(R.id.folderDescrAdapterRecycler);
            readIcon = (ImageView) v.findViewById(R.id.vImageReadAdapterRecycler);
            starIcon = (ImageView) v.findViewById(R.id.vImageStarAdapterRecycler);
            lockIcon = (ImageView) v.findViewById(R.id.vImageLockAdapterRecycler);
            gridContainer = v.findViewById(R.id.gridApaterFolderContainer);
            infoLayout = v.findViewById(R.id.llInfoFileAdapterRecycler);
            authorText = (TextView) v.findViewById(R.id.tvAuthorFileAdapterRecycler);
            createdText = (TextView) v.findViewById(R.id.tvCreatedFileAdapterRecycler);
            sizeLabelText = (TextView) v.findViewById(R.id.tvLabelSizeFileAdapterRecycler);
            sizeText = (TextView) v.findViewById(R.id.tvSizeFileAdapterRecycler);
            dotView = v.findViewById(R.id.vImageDotAdapterRecycler);
            fileNameText = (TextView) v.findViewById(R.id.tvFileNameAdapterRecycler);
            fileDescrText = (TextView) v.findViewById(R.id.tvFileDescrAdapterRecycler);
            moreFolderLayout = (LinearLayout) v.findViewById(R.id.llGridMoreIconFolder);
            moreFolderIcon = (ImageView) v.findViewById(R.id.ivGridMoreIconFolder);
            moreFileLayout = (LinearLayout) v.findViewById(R.id.llGridMoreIconFile);
            moreFileIcon = (ImageView) v.findViewById(R.id.ivGridMoreIconFile);
        }
    }
}
