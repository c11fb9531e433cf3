/*
 * Shows the read-only properties of the attachment held in app.state.currentAttachment:
 * description, offline status, dates, change motivation, version, type and size, tags, and a
 * validity window with a progress bar. onCreateView inflates the layout and, only when an
 * attachment is present, passes the view and one shared date format to bindInfoFields and
 * bindValidity, which fill views looked up by id; bindInfoFields finishes by calling addTags. The
 * back button forwards its view tag to the host activity through StatusListener.onStatus with
 * status 2, so the host is expected to implement that interface.
 */
package com.dornetix.cda.Fragment.attachment;

import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dornetix.cda.App;
import com.dornetix.cda.CustomView.CDATextView;
import com.dornetix.cda.DataSource.CapabilityDataSource;
import com.dornetix.cda.DataSource.MeetingDataSource;
import com.dornetix.cda.Fragment.BaseFragment;
import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda.Models.Attachment;
import com.dornetix.cda.Models.Meeting;
import com.dornetix.cda.Utils.StringUtils;
import com.dornetix.cda.callback.StatusListener;
import com.dornetix.cda3.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class AttachmentPropertyFragment extends BaseFragment implements View.OnClickListener {
     /**
      * Application singleton fetched in onCreate; onCreateView reads the current attachment from
      * its state, so onCreate has to run first.
      */
     private App app;

       @Override
    public void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        app = App.getInstance();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_attachment_property, container, false);

        // With no app or no current attachment the info and validity fields keep their inflated
        // defaults, while the title bar and back button are still tinted below.
        if (app != null&& app.state.currentAttachment != null) {

            Attachment document = app.state.currentAttachment;
            // Day, abbreviated month, year and 24-hour time, with month names from
            // LocaleManager.locale; the one instance is shared by both binders.
            SimpleDateFormat sdFormat = new SimpleDateFormat("dd MMM yyyy HH:mm", LocaleManager.locale);

            bindInfoFields(view, document, sdFormat);
            bindValidity(view, document, sdFormat);

        }
        view.findViewById(R.id.bgDocPropertyTitleBar).setBackgroundColor(ThemeStorage.getAccentColor());

        CDATextView tvBack = (CDATextView)view.findViewById(R.id.tvBackToDocInfo);
        tvBack.setBackgroundColor(ThemeStorage.getAccentColor());
        tvBack.setOnClickListener(this);


        return view;
    }

    /**
     * Fills the info panel; every date is optional, and a null date or a formatting exception
     * leaves its field as an empty string.
     */
    private void bindInfoFields(View view, Attachment document, SimpleDateFormat sdFormat) {

        TextView tvDescription = (TextView)view.findViewById(R.id.tvInfoDescriptionDAD);
        TextView tvStatus = (TextView)view.findViewById(R.id.tvInfoStatusDAD);
        TextView tvCreactedOn = (TextView)view.findViewById(R.id.tvInfoCreatedOnDAD);
        TextView tvModifiedOn = (TextView)view.findViewById(R.id.tvInfoModifiedOnDAD);
        TextView tvLastSeenOn = (TextView)view.findViewById(R.id.tvInfoLastSeenOnDAD);
        TextView tvMotivation = (TextView)view.findViewById(R.id.tvInfoModifiedMotivation);
        TextView tvVersion = (TextView)view.findViewById(R.id.tvInfoVersionLabel);
        TextView tvType = (TextView)view.findViewById(R.id.tvInfoTypeDAD);
        GridLayout tagContainer = (GridLayout)view.findViewById(R.id.attachmentDetailDialogContainerTag);

        // A description that StringUtils.isValid rejects is replaced by a localized placeholder.
        if(!StringUtils.isValid(document.descr)){
            tvDescription.setText(getString(R.string.label_no_description));
        }else{
            tvDescription.setText(document.descr);
        }

        // serveOffline alone chooses between the offline and online availability labels.
        if(document.serveOffline){
            tvStatus.setText(getString(R.string.label_available_offline));
        }else{
            tvStatus.setText(getString(R.string.label_available_online));
        }

        if (document.creationDate != null) {
            String strDate = "";
            try {
                strDate = sdFormat.format(document.creationDate);
            } catch (Exception ex) {
                strDate = "";
            }
            // The creator name is added through the date/user format string only when the user has
            // the CanViewAuthor capability for the attachment's cpid; otherwise only the date
            // shows, and a null creatorName becomes an empty string.
            if(CapabilityDataSource.canUserPerformAction("CanViewAuthor", document.cpid))
                tvCreactedOn.setText(String.format(getString(R.string.format_document_date_user_info), strDate, document.creatorName != null ? document.creatorName : ""));
            else
                tvCreactedOn.setText(strDate);
        } else {
            tvCreactedOn.setText("");
        }

        if (document.modifiedDate != null) {
            String strDate = "";
            try {
                strDate = sdFormat.format(document.modifiedDate);
            } catch (Exception ex) {
                strDate = "";
            }
            // Same capability check, format string and creatorName fallback as the creation date
            // above.
            if(CapabilityDataSource.canUserPerformAction("CanViewAuthor", document.cpid))
                tvModifiedOn.setText(String.format(getString(R.string.format_document_date_user_info), strDate, document.creatorName != null ? document.creatorName : ""));
            else
                tvModifiedOn.setText(strDate);
        } else {
            tvModifiedOn.setText("");
        }
        // The last-opened date is shown without any name, whatever the capabilities.
        if (document.lastOpenDate != null) {
            String strDate = "";
            try {
                strDate = sdFormat.format(document.lastOpenDate);
            } catch (Exception ex) {
                strDate = "";
            }
            tvLastSeenOn.setText(strDate);
        } else {
            tvLastSeenOn.setText("");
        }
        // A valid change motivation is drawn in the signature red colour and the modified-on line
        // is tinted to match; without one, only the " - " placeholder is set.
        if (StringUtils.isValid(document.changeMotivation)) {
            tvMotivation.setText(document.changeMotivation);
            tvMotivation.setTextColor(ContextCompat.getColor( getActivity(), R.color.pspdf_color_signature_red));
            tvModifiedOn.setTextColor(ContextCompat.getColor( getActivity(), R.color.pspdf_color_signature_red));
        } else {
            tvMotivation.setText(" - ");
        }
        // The version label follows the same rule: red when present, " - " otherwise.
        if (StringUtils.isValid(document.versionLabel)) {
            tvVersion.setText(document.versionLabel);
            tvVersion.setTextColor(ContextCompat.getColor( getActivity(), R.color.pspdf_color_signature_red));
        } else {
            tvVersion.setText(" - ");
        }

        // Sizes strictly above 1 MiB are shown in MB, anything else in KB, with two decimals and
        // the locale's separator: 1,572,864 bytes gives 1.50 MB, while exactly 1,048,576 bytes is
        // not above the limit and gives 1024.00 KB.
        String size;
        if (document.fileSize > 1024 * 1024) {
            size = String.format(LocaleManager.locale, "%.2f", document.fileSize / (1024.0 * 1024));
        } else {
            size = String.format(LocaleManager.locale, "%.2f", document.fileSize / (1024.0));
        }

        // The unit label repeats the same comparison, so it always matches the scaling chosen
        // above; without an extension the size-only format string is used.
        if (document.extension != null) {
            tvType.setText(String.format(getString(R.string.format_document_type_size_info), document.extension, size, document.fileSize > 1024 * 1024 ? getString(R.string.label_MB) : getString(R.string.label_KB)));
        } else {
            tvType.setText(String.format(getString(R.string.format_document_size_info), size, document.fileSize > 1024 * 1024 ? getString(R.string.label_MB) : getString(R.string.label_KB)));
        }

        // Tags are added last into the grid container.
        addTags( tagContainer, document.tags);

    }


    /**
     * Shows the attachment's validity according to validityType: 0 and 3 show only a note, while 1
     * and 2 show from/to dates and a bar for the elapsed share of the window. Any other value
     * leaves the box and the note as inflated.
     */
    private void bindValidity(View view, Attachment document, SimpleDateFormat sdFormat) {

        View llValidityBox = view.findViewById(R.id.llValidityBoxDAD);
        TextView tvValidFrom = (TextView) view.findViewById(R.id.tvValidFromDAD);
        TextView tvValidTo = (TextView) view.findViewById(R.id.tvValidToDAD);
        ProgressBar pbValidity = (ProgressBar) view.findViewById(R.id.pbValidityDAD);
        TextView tvValidityNote = (TextView) view.findViewById(R.id.tvValidityNoteDAD);

        // Window bounds in epoch milliseconds, filled only by the branches that draw the bar.
        long startMillis = 0, endMillis = 0;
        switch (document.validityType) {
            case 0:    //Always valid
                llValidityBox.setVisibility(View.GONE);
                tvValidityNote.setVisibility(View.VISIBLE);
                tvValidityNote.setText(getString(R.string.label_always_valid));
                break;

            case 2:    //valid around the linked meeting
                llValidityBox.setVisibility(View.VISIBLE);
                tvValidityNote.setVisibility(View.GONE);

                Meeting meeting = null;

                if (document.meetingId != null) {
                    meeting = MeetingDataSource.getMeetingById(document.meetingId);
                    if (meeting != null) {

                        // Start is the meeting start minus validityHourBeforeMeeting hours, or now
                        // minus those hours when the meeting has no start; the 1000L factor keeps
                        // the hour-to-millisecond product in long arithmetic.
                        startMillis = (meeting.startDate != null) ?
                                meeting.startDate.getTime() - (document.validityHourBeforeMeeting * 1000L * 60 * 60) :
                                new Date().getTime() - (document.validityHourBeforeMeeting * 1000L * 60 * 60);


                        // End is the meeting end plus validityHourAfterMeeting hours; without an
                        // end, a one-hour meeting from its start (or from now) is assumed.
                        // Example: start 10:00, no end, 2 hours before and 1 after give a window
                        // from 08:00 to 12:00.
                        endMillis = (meeting.endDate != null) ?
                                meeting.endDate.getTime() + (document.validityHourAfterMeeting * 1000L * 60 * 60) :
                                ((meeting.startDate != null) ?
                                        meeting.startDate.getTime() + 1000L * 60 * 60 : (new Date().getTime() + 1000L * 60 * 60)) + (document.validityHourAfterMeeting * 1000L * 60 * 60);



                        tvValidFrom.setText(sdFormat.format(new Date(startMillis)));
                        tvValidTo.setText(sdFormat.format(new Date(endMillis)));


                    } else {
                        // A meetingId whose meeting is not found still gets a bar, using a window
                        // around now (one assumed hour plus both margins), but both date labels
                        // stay blank.
                        startMillis = new Date().getTime() - (document.validityHourBeforeMeeting * 1000L * 60 * 60);
                        endMillis = new Date().getTime() + 1000L * 60 * 60 + (document.validityHourAfterMeeting * 1000L * 60 * 60);
                        tvValidFrom.setText("");
                        tvValidTo.setText("");
                    }


                } else {
                    // Same fallback window when no meeting is linked at all.
                    startMillis = new Date().getTime() - (document.validityHourBeforeMeeting * 1000L * 60 * 60);
                    endMillis = new Date().getTime() + 1000L * 60 * 60 + (document.validityHourAfterMeeting * 1000L * 60 * 60);
                    tvValidFrom.setText("");
                    tvValidTo.setText("");
                }

                // Elapsed fraction of the window, clamped to 1..99 so the bar never looks empty or
                // full: for 08:00–12:00 at 09:00 the rate is 0.25, giving 25; before the start it
                // shows 1 and after the end 99. A zero-length window yields NaN or infinity here
                // instead of throwing, and the cast and clamps turn that into 1 or 99.
                double validityRate = (double) (new Date().getTime() - startMillis) / (double) (endMillis - startMillis);
                int validityPercent = (int) (validityRate * 100);
                validityPercent = validityPercent <= 0 ? 1 : validityPercent;
                validityPercent = validityPercent >= 100 ? 99 : validityPercent;

                pbValidity.setProgress(validityPercent);

                break;

            case 1:    //valid between explicit dates
                llValidityBox.setVisibility(View.VISIBLE);
                tvValidityNote.setVisibility(View.GONE);
                // A missing validFrom or validTo falls back to the current time for the bar, while
                // its label stays blank.
                startMillis = document.validFrom != null ? document.validFrom.getTime() : new Date().getTime();
                endMillis = document.validTo != null ? document.validTo.getTime() : new Date().getTime();

                if (document.validFrom != null) {
                    tvValidFrom.setText(sdFormat.format(document.validFrom));
                } else {
                    tvValidFrom.setText("");
                }

                if (document.validTo != null) {
                    tvValidTo.setText(sdFormat.format(document.validTo));
                } else {
                    tvValidTo.setText("");
                }

                // Same elapsed-fraction calculation and 1..99 clamp as the meeting case.
                double rate = (double) (new Date().getTime() - startMillis) / (double) (endMillis - startMillis);
                int percent = (int) (rate * 100);
                percent = percent <= 0 ? 1 : percent;
                percent = percent >= 100 ? 99 : percent;

                pbValidity.setProgress(percent);
                break;
            case 3: //valid during meetings
                llValidityBox.setVisibility(View.GONE);
                tvValidityNote.setVisibility(View.VISIBLE);
                tvValidityNote.setText(getString(R.string.label_valid_during_meeting));

                break;

        }

    }





    /**
     * Adds one accent-coloured chip with white text per tag; when the list is null or empty, or
     * the fragment has no activity, a single grey "tags not available" label is added instead.
     * Margins and padding are raw pixels. Nothing happens when the container is null.
     */
    private void addTags( GridLayout containerTags, List<String> tags) {
        if (containerTags != null) {
            if (getActivity() != null && tags != null && tags.size() > 0) {
                for (String tag : tags) {
                    CDATextView tv = new CDATextView(getActivity());
                    tv.setText(tag);
                    tv.setBackgroundColor(ThemeStorage.getAccentColor());
                    tv.setTextColor(ContextCompat.getColor( getActivity(), R.color.white));
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_8));
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp.setMargins(0, 0, 8, 4);
                    tv.setPadding(10, 0, 10, 0);
                    tv.setLayoutParams(lp);
                    containerTags.addView(tv);
                }

            } else {
                {
                    CDATextView tv = new CDATextView(getActivity());
                    tv.setText(getString(R.string.message_tag_not_available));
                    tv.setTextColor(ContextCompat.getColor( getActivity(), R.color.grey6));
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_8));
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp.setMargins(0, 0, 8, 4);
                    tv.setPadding(10, 0, 10, 0);
                    tv.setLayoutParams(lp);
                    containerTags.addView(tv);
                }

            }
        }
    }


    /**
     * Status callbacks are ignored in this fragment.
     */
    @Override
    public void onStatus(int status, String message) {

    }

    /**
     * Forwards the clicked view's tag string to the host activity as a command with status 2. A
     * view without a tag throws on toString and is logged at debug level; a host that is not a
     * StatusListener fails the cast and is logged as an error.
     */
    @Override
    public void onClick(View v) {
        try {
            String command = v.getTag().toString();
            try
            {
                StatusListener listener = (StatusListener) getActivity();
                listener.onStatus(2,command);
            }
            catch(Exception ex)
            {
                Log.e("CDALOG", "Error passing command from AttachmentNoteFragment" + ex.getMessage());
            }
        } catch (Exception ex) {
            Log.d("CDALOG", "ERROR:" + ex.getMessage());
        }

    }
}
