/*
 * Builds and displays the expandable lists of a meeting's documents. The lists are either the
 * draft and final minutes, or the meeting's attachments plus a speaker section, or, for each
 * meeting point, an attachment group followed by a speaker group. Static builders flatten folders
 * and attachments into SubItemExpandable rows, and the static highlightIndex records which group
 * holds the row whose id matches the selected id. Each factory resets highlightIndex to -1 before
 * building and the constructor copies it, so scrollToHighlight can later toggle that group.
 * Binding styles the selected row, and clicks on attachment rows move the selection and are
 * published through getItemClicks.
 */
package com.dornetix.cda.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import androidx.core.view.ViewCompat;

import com.thoughtbot.expandablerecyclerview.ExpandableRecyclerViewAdapter;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import com.dornetix.cda.App;
import com.dornetix.cda.CustomView.CDARoundImage;
import com.dornetix.cda.CustomView.CDATextView;
import com.dornetix.cda.DataSource.AttachmentDataSource;
import com.dornetix.cda.DataSource.AttachmentFolderDataSource;
import com.dornetix.cda.DataSource.PrincipalDataSource;
import com.dornetix.cda.DataSource.PrincipalPictureDataSource;
import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda.Models.Attachment;
import com.dornetix.cda.Models.AttachmentFolder;
import com.dornetix.cda.Models.ItemExpandable;
import com.dornetix.cda.Models.Meeting;
import com.dornetix.cda.Models.MeetingPoint;
import com.dornetix.cda.Models.MeetingPoint2Speaker;
import com.dornetix.cda.Models.Principal;
import com.dornetix.cda.Models.PrincipalPicture;
import com.dornetix.cda.Models.SubItemExpandable;
import com.dornetix.cda.Utils.ImageUtils;
import com.dornetix.cda.Utils.StringUtils;
import com.dornetix.cda3.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MeetingItemsAdapter extends ExpandableRecyclerViewAdapter<MeetingItemsAdapter.ItemViewHolder, MeetingItemsAdapter.SubItemViewHolder> {

    /**
     * Shared by all instances: -1 means no match, -2 means a builder has just produced a row for
     * the selected id, and a value of 0 or more is the index of the group that received it. Only
     * the two factories reset it.
     */
    private static int highlightIndex; //-1 none

    /**
     * Each click on a group header pushes a three-value array here (see onGroupClick).
     */
    private final io.reactivex.rxjava3.subjects.PublishSubject<Integer[]> scrollRequests = io.reactivex.rxjava3.subjects.PublishSubject.create();
    /**
     * Emits the sub-item of each clicked attachment row, after the selected style has moved to it.
     */
    private final io.reactivex.rxjava3.subjects.PublishSubject<SubItemExpandable> itemClicks = io.reactivex.rxjava3.subjects.PublishSubject.create();


    private final App app;

    private List<? extends ExpandableGroup> items;
    private Context context;
    /**
     * Id of the row drawn as selected; onItemClicked replaces it, so later binds keep the new
     * choice.
     */
    private String selectedId;
    /**
     * True for the meeting-point list, where group headers show the point's title bar and section
     * labels.
     */
    private boolean showSmallList;
    /**
     * The row view currently styled as selected, or null. Views are recycled, so binding drops it
     * when the view is reused for another id.
     */
    private View selectedView = null;
    /**
     * Snapshot of highlightIndex taken at construction, so builds made later for other adapters do
     * not move this adapter's highlight.
     */
    private final int highlightPosition;


    public MeetingItemsAdapter(Context context, List<? extends ExpandableGroup> itemList, String id, boolean isSmallList) {
        super(itemList);
        app = App.getInstance();
        items = itemList;
        this.context = context;
        this.selectedId = id;
        this.showSmallList = isSmallList;
        this.highlightPosition = highlightIndex;
        ItemExpandable.ResetCounter();
    }

    public static MeetingItemsAdapter createForMeeting(Context context, Meeting meeting, String selectedId, boolean isMinutes) {
        // Reset before building so a match left over from an earlier adapter is not carried into
        // this one.
        highlightIndex = -1;
        List<? extends ExpandableGroup> items = isMinutes?
                buildMinuteItems(context, meeting,selectedId):
                buildAttachmentsSection(context, meeting, selectedId);
        return new MeetingItemsAdapter(context, items, selectedId, false);
    }

    public static MeetingItemsAdapter createForMeetingPoints(Context context, List<MeetingPoint> meetingPoints, String id) {
        highlightIndex = -1;
        List<ItemExpandable> items = buildMeetingPointItems(context, meetingPoints, id);
        // Meeting-point adapters use the small-list header layout.
        return new MeetingItemsAdapter(context, items, id, true);
    }

    class SubItemViewHolder extends ChildViewHolder {

        public View rootView;
        public CDATextView spaceView;
        public CDARoundImage iconView;

        public CDATextView titleView;
        public CDATextView positionView;

        public SubItemViewHolder(@NonNull View itemView) {
            super(itemView);
            rootView = itemView;

            spaceView = (CDATextView) itemView.findViewById(R.id.tvSpaceDetailMeetingPoint);
            iconView = (CDARoundImage) rootView.findViewById(R.id.iconSubItemDocDetailMeetingPoint);
            titleView = (CDATextView) rootView.findViewById(R.id.tvTitleDetailMeetingPoint);
            positionView = (CDATextView) rootView.findViewById(R.id.tvPositionDetailMeetingPoint);

        }
    }

    class ItemViewHolder extends GroupViewHolder {
        public View containerView;
        public ImageView iconView;
        public CDATextView sectionLabel;
        public CDATextView titleView;
        public CDATextView itemTitle;
        public View countContainer;
        public CDATextView countView;


        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);

            containerView = itemView.findViewById(R.id.llContainerTitle);
            iconView = (ImageView) itemView.findViewById(R.id.ivIconItemExpandable);
            sectionLabel = (CDATextView) itemView.findViewById(R.id.tvLabelSectionDetailMeetingPoint);
            titleView = (CDATextView) itemView.findViewById(R.id.tvTitleDetailMeetingPoint);
            itemTitle = (CDATextView) itemView.findViewById(R.id.tvTitleItemExpandable);
            countContainer = itemView.findViewById(R.id.rl_count);
            countView = (CDATextView) itemView.findViewById(R.id.tvCountItemExpandable);

            // Tinting happens once per holder. The draft and resolution colours set at bind time
            // replace it, and ordinary points set the accent colour again when the holder is reused.
            if(iconView != null)
                iconView.setColorFilter(ThemeStorage.getAccentColor(), android.graphics.PorterDuff.Mode.SRC_ATOP);
            if(titleView != null)
                titleView.setBackgroundColor(ThemeStorage.getAccentColor());
            if(countContainer != null)
                setBackgroundTint(countContainer, ThemeStorage.getAccentColor());
        }

        /**
         * Expects the view's background to be a GradientDrawable, whose fill colour is replaced.
         */
        private void setBackgroundTint(View view, int color) {
            GradientDrawable shape = (GradientDrawable) view.getBackground();
            shape.setColor(color);
        }
    }

    /**
     * Every branch sets the title bar colour because holders are reused: a draft (bozza) is gray,
     * else a resolution (delibera) is gold, else the accent colour. Speaker groups hide the title
     * bar and use the speaker icon; their whole header is hidden when notifications are off or the
     * group's name equals the attachments label.
     */
    @Override
    public void onBindGroupViewHolder(ItemViewHolder holder, int flatPosition, ExpandableGroup item) {
        holder.titleView.setText(((ItemExpandable) item).getItemName());
        holder.containerView.setVisibility(View.VISIBLE);
        holder.itemTitle.setText(item.getTitle());
        if(((ItemExpandable) item).getBozza()){
            holder.titleView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(context,R.color.BGK_gray_meeting_point));
        }else if(((ItemExpandable) item).getDelibera()) {
            holder.titleView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(context, R.color.BGK_gold_meeting_point));
        } else {
            holder.titleView.setBackgroundColor(ThemeStorage.getAccentColor());
        }
        if(item.getTitle().equals(context.getString(R.string.label_speaker))) {
            if(((ItemExpandable) item).getItemName().equals(context.getString(R.string.label_Attachments)) ||
                !app.state.showNotifications)
                holder.containerView.setVisibility(View.GONE);
            holder.titleView.setVisibility(View.GONE);
            holder.iconView.setImageResource(R.mipmap.ic_speaker);
        }
        else {
            if(((ItemExpandable) item).getItemName().equals(context.getString(R.string.label_Attachments))){
                // Groups named with the attachments label sit flush, with no top margin above the
                // title bar.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.titleView.getLayoutParams();
                params.topMargin = 0;
            }

            // In the small list the first header (flat position 0) has no title bar; group ids 0
            // and 2 get the meeting-point and sub-point section labels, and every other id hides
            // the label.
            if (showSmallList) {
                holder.titleView.setVisibility(flatPosition == 0 ? View.GONE : View.VISIBLE);
                holder.sectionLabel.setVisibility(View.VISIBLE);
                if (((ItemExpandable) item).getId() == 0) {
                    holder.sectionLabel.setText(context.getString(R.string.label_small_meeting_point_list));
                }
                else if (((ItemExpandable) item).getId() == 2) {
                    holder.sectionLabel.setText(context.getString(R.string.label_small_sub_meeting_point_list));
                }
                else
                    holder.sectionLabel.setVisibility(View.GONE);
            } else {
                holder.sectionLabel.setVisibility(View.GONE);
                holder.titleView.setVisibility(View.GONE);
            }
            // The disabled attachment icon marks a group with no child rows.
            holder.iconView.setImageResource(
                    item.getItemCount() == 0 ? R.mipmap.ic_attachment_disabled : R.mipmap.ic_attachment);
        }
        // Set after either branch, so speaker and attachment headers both show getCountItems.
        holder.countView.setText(String.valueOf(((ItemExpandable) item).getCountItems()));
    }

    /**
     * Styles selectedView: true marks it selected (disabled so it ignores further taps, bold title
     * at font_10), false restores it (enabled, regular title at font_8). It does nothing when no
     * view is selected, so callers set selectedView before a true call and clear it after a false
     * one.
     */
    private void applySelection(boolean enableItems) {
        if(selectedView != null) {
            TextView tvTitleSubitemExpandable = selectedView.findViewById(R.id.tvTitleDetailMeetingPoint);
            if(enableItems) {
                selectedView.setEnabled(false);
                tvTitleSubitemExpandable.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.font_10));
                tvTitleSubitemExpandable.setTypeface(Typeface.create(context.getString(R.string.fontNameBold), Typeface.BOLD));
            }
            else {
                selectedView.setEnabled(true);
                tvTitleSubitemExpandable.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.font_8));
                tvTitleSubitemExpandable.setTypeface(Typeface.create(context.getString(R.string.fontNameRegular), Typeface.NORMAL));
            }
        }
    }

    /**
     * Before toggling, publishes the flat position, the height of the selected row (80 when none),
     * and the child count of group 1 if the position is past the first header, else of group 0.
     * For example, clicking flat position 3 with no selection and a second group of 5 rows emits
     * [3, 80, 5].
     */
    @Override
    public boolean onGroupClick(int flatPosition) {
        scrollRequests.onNext(new Integer[]{flatPosition, selectedView != null ? selectedView.getHeight() : 80, ((ExpandableGroup) getGroups().get(flatPosition>0 ? 1 : 0)).getItemCount()});
        return super.onGroupClick(flatPosition);
    }

    /**
     * Attachment, draft-minute and final-minute groups get indented document rows; any other group
     * is bound as a speaker list.
     */
    @Override
    public void onBindChildViewHolder(SubItemViewHolder holder, int sectionPosition, ExpandableGroup item, int itemPosition) {
        SubItemExpandable subitem = (SubItemExpandable) item.getItems().get(itemPosition);
        holder.titleView.setText(subitem._name);
        ViewCompat.setImportantForAccessibility(holder.rootView, 0);
        // A recycled view that was the selected row but now shows another item loses the selected
        // style; otherwise two rows would look selected.
        if(holder.rootView == selectedView && !subitem._id.equals(selectedId)) {
            applySelection(false);
            selectedView = null;
        }

        if(item.getTitle().equals(context.getString(R.string.label_Attachments)) ||
                item.getTitle().equals(context.getString(R.string.label_draft_minute)) ||
                item.getTitle().equals(context.getString(R.string.label_final_minute))) {
            // Four spaces per depth level; getDepth shows how the levels are counted.
            holder.spaceView.setText(TextUtils.join("", Collections.nCopies(getDepth(subitem) * 4, " ")));
            holder.positionView.setVisibility(View.GONE);
            if (subitem._isFolder) {
                holder.iconView.setImageResource(R.mipmap.ic_folder);
                // Folder rows only label the tree and must not keep a listener from an earlier
                // binding.
                holder.rootView.setOnClickListener(null);
            } else {
                Attachment attachment = AttachmentDataSource.getAttachmentById(subitem._id, false);
                // Falls back to the generic document icon when the attachment is not in the data
                // source.
                holder.iconView.setImageResource(attachment == null ? R.mipmap.ic_document : attachment.getIdIcon());
                holder.rootView.setClickable(true);

                // Binding the selected id again re-applies the selected style to this view, after
                // resetting whichever view held it before.
                if(((SubItemExpandable) item.getItems().get(itemPosition))._id.equals(selectedId)){
                    applySelection(false);
                    selectedView = holder.rootView;
                    applySelection(true);
                }
                holder.rootView.setOnClickListener(v -> onItemClicked(subitem, v));
            }
        }
        else{
            // Speaker rows undo any attachment styling left by recycling: enabled, no click
            // listener, default background and no indentation.
            holder.rootView.setEnabled(true);
            holder.rootView.setOnClickListener(null);
            holder.rootView.setBackground(androidx.core.content.ContextCompat.getDrawable(context, R.drawable.button_sub_item_expandable));
            PrincipalPicture pp = PrincipalPictureDataSource.getPrincipalPictureById(subitem._id);
            if(pp != null) {
                // The picture is stored as base64 text and decoded on each bind.
                Bitmap decodedByte = ImageUtils.decodeByteArrayToBitmap(pp.b64Image);
                holder.iconView.setImageBitmap(decodedByte);
            }
            else
                holder.iconView.setImageResource(R.mipmap.ic_people);
            // The position line is shown only for a non-blank position.
            if(!StringUtils.isBlank(subitem._position)) {
                holder.positionView.setVisibility(View.VISIBLE);
                holder.positionView.setText(subitem._position);
            }
            else
                holder.positionView.setVisibility(View.GONE);

            holder.titleView.setTextColor(androidx.core.content.ContextCompat.getColor(context,R.color.grey6));
            holder.spaceView.setText("");
        }
    }

    /**
     * Moves the selected style from the previous row to the clicked one and records its id so
     * rebinding keeps it, and only then emits the item to subscribers.
     */
    private void onItemClicked(SubItemExpandable item, View view) {
        if(selectedView != null)
            applySelection(false);
        selectedView = view;
        applySelection(true);
        selectedId = item._id;
        itemClicks.onNext(item);
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_item_expandable, parent, false));
    }

    @NonNull
    @Override
    public SubItemViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        return new SubItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_subitem_expandable, parent, false));
    }
    /**
     * Flattens a folder tree into the group's rows in depth-first order: each folder's row, then
     * everything under its subfolders, then its own attachments. Subfolders and attachments that
     * are empty on the model are loaded from the data sources and stored back on the folder, so
     * later builds reuse them. A null or empty folders argument adds nothing, while each folder's
     * own attachmentFolders list is expected to be non-null.
     */
    private static void addFolderContents(ItemExpandable items, List<AttachmentFolder> folders, String id) {
        if(folders != null && folders.size() > 0) {
            for (AttachmentFolder folder : folders) {
                if(items.getItems() != null) {
                    SubItemExpandable subItem = new SubItemExpandable(folder.fid, folder.name, true);
                    items.getItems().add(subItem);
                }
                List<AttachmentFolder> subFolders = folder.attachmentFolders;
                if (subFolders.size() > 0)
                    addFolderContents(items, subFolders, id);
                else {
                    folder.attachmentFolders = AttachmentFolderDataSource.getFoldersInFolderWithId(folder.fid, false);
                    if(folder.attachmentFolders.size() > 0)
                        addFolderContents(items, folder.attachmentFolders, id);
                }

                List<Attachment> attachments = folder.attachments;
                if (attachments == null || attachments.size() == 0)
                    folder.attachments = AttachmentDataSource.getAttachmentsInfolderWithId(folder.fid, "");
                // Rows are added only when the group has a list; attachmentsToSubItems also flags
                // a match with the selected id.
                if(items.getItems() != null && (folder.attachments != null && folder.attachments.size() > 0)) {
                    items.getItems().addAll(attachmentsToSubItems(folder.attachments, id));
                }
            }
        }
    }

    /**
     * Returns an empty list for null or empty input. When any attachment id equals id it sets
     * highlightIndex to -2, so the calling builder can record the group index.
     */
    private static List<SubItemExpandable> attachmentsToSubItems(List<Attachment> attachments, String id) {
        List<SubItemExpandable> subItems = new ArrayList<>();
        if(attachments != null && attachments.size() > 0) {
            for (Attachment item : attachments) {
                subItems.add(new SubItemExpandable(item.atid, item.name, false));
                if(item.atid.equals(id))
                    highlightIndex = -2;
            }
        }
        return subItems;
    }

    /**
     * Returns null rather than an empty list when there are no speakers. A speaker whose principal
     * is not loaded is looked up by pid, and each row shows "first last" and carries the speaker's
     * position.
     */
    private static List<SubItemExpandable> speakersToSubItems(List<MeetingPoint2Speaker> speakers) {
        List<SubItemExpandable> subItems = null;
        if(speakers != null && speakers.size() > 0) {
            subItems = new ArrayList<>();
            for (MeetingPoint2Speaker s : speakers) {
                Principal p = s.principal;
                if(p == null) p = PrincipalDataSource.getPrincipalById(s.pid);
                subItems.add(new SubItemExpandable(s.ppid, String.format("%s %s", p.firstName, p.lastName), s.position));
            }
        }
        return subItems;
    }

    /**
     * Indent level of a row. A folder is measured from its parent folder and an attachment from
     * the folder that holds it; the level is 0 when that folder is unknown or named Root. For
     * example, folder A directly under Root gives 0, while folder B inside A and an attachment
     * inside A both give folderDepth(A) = 1 + folderDepth(Root) = 2, which is eight spaces.
     */
    private int getDepth(SubItemExpandable item) {
        int depth = 0;
        AttachmentFolder folder = null;
        if(item._isFolder) {
            folder = AttachmentFolderDataSource.getAttachmentFolderById(item._id);
            if(folder != null)
                folder = AttachmentFolderDataSource.getAttachmentFolderById(folder.parentId);
        }
        else {
            Attachment attachment = AttachmentDataSource.getAttachmentById(item._id, false);
            if(attachment != null)
                folder = AttachmentFolderDataSource.getAttachmentFolderById(attachment.folderId);
        }
        if(folder != null && !folder.name.equals("Root"))
            depth = folderDepth(folder);
        return depth;
    }

    /**
     * Counts this folder plus each ancestor up to and including Root, so Root alone is 1. It stops
     * early at a folder whose parent cannot be found.
     */
    private int folderDepth(AttachmentFolder folder) {
        int depth = 1;
        if(!folder.name.equals("Root")) {
            AttachmentFolder parent = AttachmentFolderDataSource.getAttachmentFolderById(folder.parentId);
            if(parent != null) {
                depth += folderDepth(parent);
            }
        }
        return depth;
    }

    /**
     * Builds two groups, draft minutes then final minutes, each holding at most one attachment.
     * After each add a -2 flag becomes that group's index, so a selected final minute gives
     * highlightIndex 1.
     */
    private static List<? extends ExpandableGroup> buildMinuteItems(Context context, Meeting meeting, String id) {
        List<ExpandableGroup> items = new ArrayList<>();

        ItemExpandable draftMinute = new ItemExpandable(context.getString(R.string.label_draft_minute), context.getString(R.string.label_draft_minute), singleAttachmentItems(meeting.draftReport, id));
        items.add(draftMinute);
        if(highlightIndex == -2)
            highlightIndex = items.size() - 1;

        ItemExpandable finalMinute = new ItemExpandable(context.getString(R.string.label_final_minute), context.getString(R.string.label_final_minute), singleAttachmentItems(meeting.finalReport, id));
        items.add(finalMinute);
        if(highlightIndex == -2)
            highlightIndex = items.size() - 1;
        return items;
    }

    /**
     * Produces two groups per point, its attachments and then its speakers, so n points give 2n
     * groups with the attachment groups at even indices. The header name is the title, or the
     * point index when the title is empty; status 0 marks a draft and type 1 a resolution.
     * highlightIndex records the attachment group's index, so a selected file in the second point
     * gives 2.
     */
    public static List<ItemExpandable> buildMeetingPointItems(Context context, List<MeetingPoint> meetingPoints, String id) {
        List<ItemExpandable> itemExpandables = new ArrayList<>();
        for(MeetingPoint m : meetingPoints) {
            String name = m.title.isEmpty() ? m.pointIndex : m.title;
            boolean isBozza = m.status == 0;
            boolean isDelibera = m.meetingPointType == 1;
            ItemExpandable item = new ItemExpandable(context.getString(R.string.label_Attachments), name, isBozza, isDelibera, null);
            // Folder contents come before the point's loose attachments.
            addFolderContents(item, m.attachmentFolder.attachmentFolders, id);
            if(attachmentsToSubItems(m.Attachments, id).size() > 0)
                item.getItems().addAll(attachmentsToSubItems(m.Attachments, id));
            itemExpandables.add(item);
            if(highlightIndex == -2)
                highlightIndex = itemExpandables.size() - 1;

            ItemExpandable principalSection = new ItemExpandable(context.getString(R.string.label_speaker), name, speakersToSubItems(m.speakers));
            itemExpandables.add(principalSection);
        }
        return itemExpandables;
    }


    /**
     * Wraps an optional single attachment, so a missing report yields an empty group.
     */
    private static List<SubItemExpandable> singleAttachmentItems(Attachment attachment, String id) {

        List<Attachment> attachments = new ArrayList<>();
        if(attachment != null)
            attachments.add(attachment);
        return attachmentsToSubItems(attachments, id);
    }

    /**
     * Builds the attachments group (folder tree first, then loose attachments) followed by an
     * empty speaker group; either meeting field may be null.
     */
    private static List<? extends ExpandableGroup> buildAttachmentsSection(Context context, Meeting meeting, String id) {
        List<ExpandableGroup> list = new ArrayList<>();

        ItemExpandable attachmentSection = new ItemExpandable(context.getString(R.string.label_Attachments), context.getString(R.string.label_Attachments), null);
        if(meeting.AttachmentFolders != null)
            addFolderContents(attachmentSection, meeting.AttachmentFolders.attachmentFolders, id);
        if(meeting.Attachments != null)
            attachmentSection.getItems().addAll(attachmentsToSubItems(meeting.Attachments, id));
        list.add(attachmentSection);
        if(highlightIndex == -2)
            highlightIndex = list.size() - 1;

        ItemExpandable item2 = new ItemExpandable(context.getString(R.string.label_speaker), context.getString(R.string.label_speaker), null);
        list.add(item2);

        return list;
    }

    /**
     * Toggles the group recorded at construction and does nothing when no row matched. The stored
     * group index is passed as a flat position; the two agree while no earlier group is expanded.
     */
    public void scrollToHighlight() {
        if(highlightPosition >= 0)
            toggleGroup(highlightPosition);
    }

    /**
     * Unstyles the selected row and forgets it but keeps selectedId, so a later bind of that id
     * selects it again.
     */
    public void clearSelection() {
        applySelection(false);
        selectedView = null;
    }

    /**
     * Exposes the click subject as a plain Observable.
     */
    public io.reactivex.rxjava3.core.Observable<SubItemExpandable> getItemClicks() {
        return itemClicks;
    }
}
