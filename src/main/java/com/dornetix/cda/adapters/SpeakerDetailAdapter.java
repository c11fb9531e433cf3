/*
 * Lists the speakers of one meeting point. For each position, the speaker's principal is loaded by
 * pid when missing and then stored on the speaker object. The adapter chooses a picture, builds
 * the name, position and optional duration, and marks new-feed speakers as read through the app
 * state. Binding therefore has side effects: it fills in speaker.principal and calls
 * markObjectRead. A speaker whose principal cannot be resolved gets a placeholder row with no name
 * or picture.
 */
package com.dornetix.cda.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dornetix.cda.App;
import com.dornetix.cda.DataSource.PrincipalDataSource;
import com.dornetix.cda.DataSource.PrincipalPictureDataSource;
import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda.Models.MeetingPoint;
import com.dornetix.cda.Models.MeetingPoint2Speaker;
import com.dornetix.cda.Models.PrincipalPicture;
import com.dornetix.cda.Utils.ImageUtils;
import com.dornetix.cda.Utils.ViewUtils;
import com.dornetix.cda3.R;

public class SpeakerDetailAdapter extends RecyclerView.Adapter<SpeakerDetailAdapter.SpeakerViewHolder> {

    private Context context;
    private MeetingPoint meetingPoint;
    /**
     * When false, the estimated-time text is hidden on every row, whatever the speaker's
     * estimatedTime is.
     */
    private boolean showDuration;

    public SpeakerDetailAdapter(Context context, MeetingPoint meetingPoint, boolean showDuration) {
        this.context = context;
        this.meetingPoint = meetingPoint;
        this.showDuration = showDuration;
    }

    @Override
    public SpeakerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_speaker_detail, parent, false);
        return new SpeakerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SpeakerViewHolder holder, int position) {
        MeetingPoint2Speaker speaker = meetingPoint.speakers.get(position);
        // Storing the result on the speaker means later binds of the same object skip the data
        // source lookup.
        if (speaker.principal == null) {
            speaker.principal = PrincipalDataSource.getPrincipalById(speaker.pid);
        }

        if (speaker.principal == null) {
            holder.newsIcon.setVisibility(View.GONE);
            // INVISIBLE keeps the time column's space, so rows stay aligned with rows that show a
            // duration.
            holder.timeText.setVisibility(View.INVISIBLE);
            holder.pictureImage.setVisibility(View.GONE);
            holder.noImageIcon.setVisibility(View.VISIBLE);
            holder.nameText.setText("");
            holder.positionText.setVisibility(View.GONE);
            // Only the last row hides its separator. With 3 speakers, position 2 gives 3 == size
            // and so GONE.
            holder.separator.setVisibility((position + 1) != meetingPoint.speakers.size() ? View.VISIBLE : View.GONE);
        } else {
            holder.newsIcon.setVisibility(speaker.isNewFeed ? View.VISIBLE : View.GONE);
            ViewUtils.setTint(holder.newsIcon, ThemeStorage.getErrorColor());

            PrincipalPicture picture = null;
            // The principal's own picture id is tried first, and the speaker's ppid is used only
            // when the principal has none.
            if (speaker.principal.ppid != null && !speaker.principal.ppid.isEmpty()) {
                picture = PrincipalPictureDataSource.getPrincipalPictureById(speaker.principal.ppid);
            } else if (speaker.ppid != null && !speaker.ppid.isEmpty()) {
                picture = PrincipalPictureDataSource.getPrincipalPictureById(speaker.ppid);
            }

            if (picture != null) {
                // A failed decode returns null here and falls back to the no-image icon, just like
                // a missing picture.
                Bitmap decodedBitmap = ImageUtils.decodeByteArrayToBitmap(picture.b64Image);
                if (decodedBitmap != null) {
                    holder.pictureImage.setImageBitmap(decodedBitmap);
                    holder.pictureImage.setVisibility(View.VISIBLE);
                    holder.noImageIcon.setVisibility(View.GONE);
                } else {
                    holder.pictureImage.setVisibility(View.GONE);
                    holder.noImageIcon.setVisibility(View.VISIBLE);
                }
            } else {
                holder.pictureImage.setVisibility(View.GONE);
                holder.noImageIcon.setVisibility(View.VISIBLE);
            }
            // The title, when present, is prefixed to "first last", so "Dr" gives "Dr first last".
            if (speaker.principal.title != null && !speaker.principal.title.isEmpty()) {
                holder.nameText.setText(String.format("%s %s %s", speaker.principal.title, speaker.principal.firstName, speaker.principal.lastName));
            } else {
                holder.nameText.setText(String.format("%s %s", speaker.principal.firstName, speaker.principal.lastName));
            }

            if (speaker.position != null && !speaker.position.isEmpty()) {
                holder.positionText.setVisibility(View.VISIBLE);
                holder.positionText.setText(speaker.position);
            } else {
                holder.positionText.setVisibility(View.GONE);
            }

            if (showDuration && speaker.estimatedTime > 0) {
                holder.timeText.setVisibility(View.VISIBLE);
                // getQuantityString chooses the plural form for estimatedTime and also formats it
                // into the text, so 1 and 5 can get different wording.
                holder.timeText.setText(context.getResources().getQuantityString(R.plurals.plural_minute, speaker.estimatedTime, speaker.estimatedTime));
            } else {
                holder.timeText.setVisibility(View.INVISIBLE);
            }
            holder.separator.setVisibility((position + 1) != meetingPoint.speakers.size() ? View.VISIBLE : View.GONE);

            if (speaker.isNewFeed) {
                // This runs during binding, so it fires each time a new-feed row is bound while
                // isNewFeed is still true on this object.
                App.getInstance().state.markObjectRead(speaker.pid, 4, speaker.mid, speaker.mpid);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Returns 0 when either the meeting point or its speaker list is null.
        return meetingPoint != null && meetingPoint.speakers != null ? meetingPoint.speakers.size() : 0;
    }

    class SpeakerViewHolder extends RecyclerView.ViewHolder {

        private ImageView newsIcon;
        private ImageView pictureImage;
        private ImageView noImageIcon;
        private TextView nameText;
        private TextView positionText;
        private TextView timeText;
        private View separator;

        SpeakerViewHolder(View view) {
            super(view);

            this.newsIcon = view.findViewById(R.id.ivMeetingSpeakerNewsAdapter);
            this.pictureImage = view.findViewById(R.id.ivPPIDSpeakerAdapter);
            this.noImageIcon = view.findViewById(R.id.ivNoImageSpeakerAdapter);
            this.nameText = view.findViewById(R.id.tvNameSpeakerAdapter);
            this.positionText = view.findViewById(R.id.tvPositionSpeakerAdapter);
            this.timeText = view.findViewById(R.id.tvTimeSpeakerAdapter);
            this.separator = view.findViewById(R.id.vSpeakerSeparator);
        }
    }
}
