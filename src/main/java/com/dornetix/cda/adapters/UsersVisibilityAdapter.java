/*
 * Lists principals with picture, name, position and contact details, plus per-row controls chosen
 * by VisibilityMode: a checkbox in SHARE, a status icon in INVITE and PRESENCE, and nothing extra
 * in DEFAULT. In SHARE mode it keeps two parallel selections. sharedUserNames holds user names,
 * which callers read through getSharedUserNames. selectedPositions holds row indexes, used to
 * restore checkboxes on rebinding. onShareCheckChanged and selectAll update the two together.
 * Status display is gated by capability flags looked up once for the given cpid. Binding a row
 * flagged as new while a meeting is current also marks it read in app state.
 */
package com.dornetix.cda.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dornetix.cda.App;
import com.dornetix.cda.CustomView.CDATextView;
import com.dornetix.cda.DataSource.CapabilityDataSource;
import com.dornetix.cda.DataSource.PrincipalPictureDataSource;
import com.dornetix.cda.Dialog.ParticipantsDialog;
import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda.Models.Meeting2Principal;
import com.dornetix.cda.Models.Principal;
import com.dornetix.cda.Models.PrincipalPicture;
import com.dornetix.cda.Utils.ImageUtils;
import com.dornetix.cda.Utils.StringUtils;
import com.dornetix.cda.Utils.ViewUtils;
import com.dornetix.cda3.R;

import java.util.ArrayList;
import java.util.List;

public class UsersVisibilityAdapter extends RecyclerView.Adapter<UsersVisibilityAdapter.ParticipantViewHolder> {

    public enum VisibilityMode {
        PRESENCE,
        INVITE,
        SHARE,
        DEFAULT
    }

    private List<Principal> principals;
    private Activity activity;
    /**
     * Both flags stay false unless init receives a valid cpid.
     */
    private boolean canViewInviteStatus = false;
    private boolean canViewPresences = false;
    /**
     * In SHARE mode this becomes the very list held in app.state.selectedTags when that is set, so
     * edits here change that list too. Otherwise it is a new empty list. In other modes it stays
     * null.
     */
    private List<String> sharedUserNames;

    /**
     * Indexes into principals. Null until SHARE construction or the first checkbox change creates
     * it.
     */
    private List<Integer> selectedPositions;
    private UsersVisibilityAdapter.VisibilityMode mode;
    private boolean sendNotification;

    private App app;

    public UsersVisibilityAdapter(Activity activity, List<Principal> principals, String cpid, UsersVisibilityAdapter.VisibilityMode mode, boolean sendNotification){
        init(activity, principals, cpid, mode, sendNotification);
        // Reads this.mode, which init has just assigned.
        if (this.mode.equals(VisibilityMode.SHARE)) {
            sharedUserNames = new ArrayList<>();
            List<String> tags = App.getInstance().state.selectedTags;
            if (tags != null) {
                // Assigns the same list object, not a copy.
                sharedUserNames = tags;
                selectSharedUsers();
            }
        }
    }

    private void init(Activity activity, List<Principal> principals, String cpid, UsersVisibilityAdapter.VisibilityMode mode, boolean sendNotification) {
        app = App.getInstance();
        this.activity = activity;
        this.principals = principals;
        this.mode = mode;
        this.sendNotification = sendNotification;
        if(StringUtils.isValid(cpid)) {
            canViewInviteStatus = CapabilityDataSource.canUserPerformAction("CanViewMeetingInviteStatus", cpid);
            canViewPresences = CapabilityDataSource.canUserPerformAction("CanViewMeetingPresences", cpid);
        }
    }

    private void bindInviteStatus(Meeting2Principal m2p, UsersVisibilityAdapter.ParticipantViewHolder holder){

        // INVITE mode checks canViewInviteStatus, and every other mode checks canViewPresences.
        // inviteStatus 2 shows the check icon with confirmed text in green. Status 3 shows the
        // refuse icon and any other value shows the pending icon, both with not-confirmed text in
        // red.
        if(mode.equals(VisibilityMode.INVITE) ? canViewInviteStatus : canViewPresences){
            if(m2p.inviteStatus == 2){
                holder.statusIcon.setImageResource(R.mipmap.ic_check);
                holder.presenceView.setText(app.getString(R.string.label_presence_confirmed));
                holder.presenceView.setTextColor(ContextCompat.getColor(activity, R.color.attachmentGreen));
            } else if (m2p.inviteStatus == 3){
                holder.statusIcon.setImageResource(R.mipmap.ic_refuse);
                holder.presenceView.setText(app.getString(R.string.label_presence_not_confirmed));
                holder.presenceView.setTextColor(ContextCompat.getColor(activity, R.color.attachmentRed));
            } else {
                holder.statusIcon.setImageResource(R.mipmap.ic_pending);
                holder.presenceView.setText(app.getString(R.string.label_presence_not_confirmed));
                holder.presenceView.setTextColor(ContextCompat.getColor(activity, R.color.attachmentRed));
            }
        } else {
            // Hides the icon that bindMode made visible, and presenceView is not updated.
            holder.statusIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the same capability gate as bindInviteStatus but reads the boolean presence flag. True
     * shows confirmed in green; false shows pending in red.
     */
    private void bindPresenceStatus(Meeting2Principal m2p, UsersVisibilityAdapter.ParticipantViewHolder holder){
        if(mode.equals(VisibilityMode.INVITE) ? canViewInviteStatus : canViewPresences){
            if(m2p.presence){
                holder.statusIcon.setImageResource(R.mipmap.ic_check);
                holder.presenceView.setText(app.getString(R.string.label_presence_confirmed));
                holder.presenceView.setTextColor(ContextCompat.getColor(activity, R.color.attachmentGreen));
            } else {
                holder.statusIcon.setImageResource(R.mipmap.ic_pending);
                holder.presenceView.setText(app.getString(R.string.label_presence_not_confirmed));
                holder.presenceView.setTextColor(ContextCompat.getColor(activity, R.color.attachmentRed));
            }
        } else {
            holder.statusIcon.setVisibility(View.GONE);
        }
    }

    /**
     * The old listener is detached before setChecked, so restoring a recycled holder's state does
     * not fire the previous row's listener and corrupt the selection.
     */
    private void bindShareSelection(int position, ParticipantViewHolder holder) {

        if (selectedPositions != null) {
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(selectedPositions.contains(position));
        }

        // Tapping anywhere on the row toggles the checkbox, which then runs the listener attached
        // below.
        holder.itemView.setOnClickListener(view -> holder.checkBox.setChecked(!holder.checkBox.isChecked()));

        // While hidden users are shown, the row and the checkbox ignore taps. This comes after
        // setOnClickListener, which makes the row clickable again.
        holder.itemView.setClickable(!app.state.showHidden);
        holder.checkBox.setClickable(!app.state.showHidden);
        // Attached last so that it captures this row's position and only reacts to changes made
        // after binding.
        holder.checkBox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            onShareCheckChanged(holder, position, compoundButton, isChecked);
        });
    }

    /**
     * Removes the entries, then re-adds them when checked, so checking twice never duplicates:
     * checking position 3 twice leaves a single 3. The Integer cast selects remove(Object) rather
     * than remove by index.
     */
    private void onShareCheckChanged(ParticipantViewHolder holder, int position, CompoundButton compoundButton, boolean isChecked) {
        if (selectedPositions == null)
            selectedPositions = new ArrayList<>();
        sharedUserNames.remove(holder.userName);
        selectedPositions.remove((Integer)position);
        if (isChecked) {
            sharedUserNames.add(holder.userName);
            selectedPositions.add(position);
        }
    }


    /**
     * Rebuilds indexes from names: row i is selected when principal i's userName is in
     * sharedUserNames. For example, names [b] against principals a, b, c give [1].
     */
    private void selectSharedUsers() {
        selectedPositions = new ArrayList<>();
        for (int i = 0; i < principals.size(); ++i) {
            if (sharedUserNames.contains(principals.get(i).userName))
                selectedPositions.add(i);
        }
    }

    public List<String> getSharedUserNames() {
        return sharedUserNames;
    }

    @Override
    public int getItemCount() {
        return principals != null ? principals.size() : 0;
    }

    @Override
    public void onBindViewHolder(UsersVisibilityAdapter.ParticipantViewHolder holder, int position) {
        Principal principal = principals.get(position);
        if( principal != null ){

            // Picture sources, in order: the inline base64 on the principal, then the stored
            // picture found by ppid, then the placeholder icon.
            if(principal.pictureBase64 != null && !principal.pictureBase64.isEmpty()) {
                holder.photoView.setImageBitmap(ImageUtils.decodeBase64Bitmap(principal.pictureBase64));
            } else {
                PrincipalPicture pictureModel = null;
                if(StringUtils.isValid(principal.ppid))
                    pictureModel = PrincipalPictureDataSource.getPrincipalPictureById(principal.ppid);
                if(pictureModel != null) {
                    holder.photoView.setImageBitmap(ImageUtils.decodeByteArrayToBitmap(pictureModel.b64Image));
                } else {
                    holder.photoView.setImageDrawable(ContextCompat.getDrawable(activity, R.mipmap.ic_people));
                }
            }
            holder.newBadge.setVisibility(principal.isNewFeed ? View.VISIBLE : View.GONE);
            ViewUtils.setTint(holder.newBadge, ThemeStorage.getErrorColor());

            holder.nameView.setText(String.format("%s %s", principal.lastName, principal.firstName));
            holder.positionView.setText(principal.m2p != null ? principal.m2p.position : "");
            // Stored on the holder so onShareCheckChanged can add or remove this row's name.
            holder.userName = principal.userName;

            // bindMode resets the checkbox and icon first. The mode-specific binders that follow
            // may hide the icon again.
            holder.bindMode(mode);

            holder.phoneView.setText(StringUtils.isValid(principal.phone) ? principal.phone : "-");
            holder.emailView.setText(StringUtils.isValid(principal.eMail) ? principal.eMail : "-");
            holder.pecView.setText(StringUtils.isValid(principal.pec) ? principal.pec : "-");
            // A tapped address goes to the participants dialog, which hands it to a mail app.
            View.OnClickListener mail = (View.OnClickListener) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(ParticipantsDialog.class.getSimpleName());
            // The email and PEC fields use different tag prefixes, so the tag records which field
            // held the address.
            holder.emailView.setTag("MAILTO:" + principal.eMail);
            // A null listener is set when there is no valid address, clearing any listener left
            // from a recycled row.
            holder.emailView.setOnClickListener(StringUtils.isValid(principal.eMail) ? mail : null);
            holder.pecView.setTag("MAILTOPEC:" + principal.pec);
            holder.pecView.setOnClickListener(StringUtils.isValid(principal.pec) ? mail : null);

            if(mode.equals(VisibilityMode.SHARE)) {
                bindShareSelection(position, holder);
            } else if (mode.equals(VisibilityMode.PRESENCE)){
                bindPresenceStatus(principal.m2p, holder);
            } else if(mode.equals(VisibilityMode.INVITE)){
                bindInviteStatus(principal.m2p, holder);
            }

            holder.nameView.setOnClickListener(view -> holder.infoContainer.setVisibility(holder.infoContainer.getVisibility() == View.GONE ? View.VISIBLE : View.GONE));

            // This runs at bind time, so markObjectRead is called on every bind of a row whose
            // isNewFeed is still set while a meeting is current. sendNotification only changes the
            // numeric argument passed.
            if (principal.isNewFeed && App.getInstance().state.currentMeeting != null) {
                if (sendNotification)
                    app.state.markObjectRead(principal.pid, 7, App.getInstance().state.currentMeeting.mid, "");
                else
                    app.state.markObjectRead(principal.pid, 6, App.getInstance().state.currentMeeting.mid, "");
            }


        }
    }

    @Override
    public UsersVisibilityAdapter.ParticipantViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_users_visibility, parent, false);
        return new UsersVisibilityAdapter.ParticipantViewHolder(itemView);
    }

    /**
     * Does nothing while hidden users are shown, matching the disabled taps in bindShareSelection.
     * Selecting rebuilds both lists to cover every row, and deselecting empties both. Clearing
     * sharedUserNames also empties app.state.selectedTags when it is the same list.
     * notifyDataSetChanged then rebinds the checkboxes from selectedPositions.
     */
    public void selectAll(boolean selected) {
        if (!app.state.showHidden) {
            sharedUserNames.clear();
            if (selected) {
                selectedPositions = new ArrayList<>();
                for (int i = 0; i < principals.size(); ++i) {
                    selectedPositions.add(i);
                    sharedUserNames.add(principals.get(i).userName);
                }
            } else if (selectedPositions != null)
                selectedPositions.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Caches one row's views along with the userName of the principal bound to it.
     */
    public static class ParticipantViewHolder extends RecyclerView.ViewHolder {
        private ImageView photoView;
        private ImageView newBadge;
        private CDATextView nameView, positionView;
        private CheckBox checkBox;
        private ImageView statusIcon;
        private CDATextView emailView, phoneView, pecView, presenceView;
        private View infoContainer;

        public View itemView;

        public String userName;

        private ParticipantViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;

            photoView =  itemView.findViewById(R.id.ivPPIDUsersVisibilityAdapter);
            newBadge =  itemView.findViewById(R.id.ivUserVisibilityNewsAdapter);
            nameView =  itemView.findViewById(R.id.tvNameUsersVisibilityAdapter);
            positionView =  itemView.findViewById(R.id.tvPositionUsersVisibilityAdapter);
            checkBox =  itemView.findViewById(R.id.ccUsersVisibilityAdapter);

            statusIcon = itemView.findViewById(R.id.usersVisibilityAdapterStatusParticipant);

            emailView =  itemView.findViewById(R.id.tvMailParticipantAdapter);
            phoneView =  itemView.findViewById(R.id.tvPhoneParticipantAdapter);
            pecView =  itemView.findViewById(R.id.tvPECParticipantAdapter);
            presenceView =  itemView.findViewById(R.id.tvPresenceParticipantAdapter);
            infoContainer = itemView.findViewById(R.id.llInfoParticipantAdapter);
        }

        /**
         * Hides both controls first, so a recycled holder never keeps the previous mode's control.
         * Then it shows only the one that matches the mode.
         */
        private void bindMode(UsersVisibilityAdapter.VisibilityMode mode) {
            checkBox.setVisibility(View.GONE);
            statusIcon.setVisibility(View.GONE);
            switch (mode) {
                case DEFAULT:
                    break;
                case INVITE:
                case PRESENCE:
                    statusIcon.setVisibility(View.VISIBLE);
                    break;
                case SHARE:
                    checkBox.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }


}
