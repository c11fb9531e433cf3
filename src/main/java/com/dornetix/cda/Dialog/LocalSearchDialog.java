/*
 * Searches locally stored meetings and attachments for a text and lists the matches, grouped by
 * kind, inside a dialog. onCreate takes the query from the arguments and prepares the main handler
 * and an AttachmentNavigator; onCreateView builds the views and starts searchRunnable on a new
 * thread, which filters the data sources there and posts every view update back through the
 * handler. Tapping a row dismisses the dialog and opens the meeting or downloads the attachment
 * through the navigator, while the online link hands the query to SearchFragment. onDismiss reads
 * actionTaken to decide whether to toggle the left drawer.
 */
package com.dornetix.cda.Dialog;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.dornetix.cda.Activity.MainActivity;
import com.dornetix.cda.App;
import com.dornetix.cda.CustomView.CDALoadingIndicatorView;
import com.dornetix.cda.DataSource.AttachmentDataSource;
import com.dornetix.cda.DataSource.CompanyDataSource;
import com.dornetix.cda.DataSource.MeetingDataSource;
import com.dornetix.cda.Fragment.BaseFragment;
import com.dornetix.cda.Fragment.SearchFragment;
import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda.Models.Attachment;
import com.dornetix.cda.Models.Company;
import com.dornetix.cda.Models.Meeting;
import com.dornetix.cda.Utils.PathUtils;
import com.dornetix.cda.annotation.AttachmentNavigator;
import com.dornetix.cda3.R;

import java.util.ArrayList;
import java.util.List;

public class LocalSearchDialog extends PriorityDialogFragment implements View.OnClickListener {
    /**
     * Last dialog built by newInstance; show passes this static reference to showDefault, so a
     * later newInstance changes which dialog is handed on.
     */
    private static LocalSearchDialog instance = null;

    private TextView tvNoResult;
    private LinearLayout llResults;
    private CDALoadingIndicatorView pbRicercaLocale;
    private String searchText;
    /**
     * Main-thread handler from App; the search thread and openMeeting post their work through it.
     */
    protected Handler handler;
    private App app;
    /**
     * Built in onCreate from the current activity and its current BaseFragment; it supplies the
     * runnables that open meetings and attachments.
     */
    private AttachmentNavigator contentOpener;
    /**
     * Set when a result is opened, so onDismiss leaves the drawer alone; it stays false when the
     * dialog just closes or the online search is chosen.
     */
    private boolean actionTaken = false;

    private void onMeetingClick(Meeting meeting, View view) {
        openMeeting(meeting.mid);
    }

    private void onAttachmentClick(Attachment attachment, View view) {
        downloadAttachment(attachment.atid);
    }

    private void downloadAttachment(String atid) {
        // The flag is set before dismiss because onDismiss reads it to tell an opened result from
        // a plain close.
        actionTaken = true;
        dismiss();
        // The attachment opening runs on its own thread, and MainActivity's loading and
        // decryption-progress tasks are passed in for the navigator to show and clear.
        Runnable downloadRunnable = contentOpener.createAttachmentRunnable(atid, false, ((MainActivity) getActivity()).createLoadingTask(getString(R.string.message_info_loading)),
                ((MainActivity) getActivity()).dismissDialogTask,
                ((MainActivity) getActivity()).createProgressTask(getString(R.string.label_decryption_attachment)),
                ((MainActivity) getActivity()).dismissProgressTask, null);
        new Thread(downloadRunnable).start();
    }

    private void openMeeting(String mid) {
        actionTaken = true;
        dismiss();

        // Unlike attachments, the meeting runnable is posted to the main handler instead of a new
        // thread.
        Runnable openRunnable = contentOpener.createMeetingRunnable(mid, false);
        handler.post(openRunnable);
    }


    public static LocalSearchDialog newInstance(String searchText) {
        LocalSearchDialog frag = instance = new LocalSearchDialog();
        Bundle b = new Bundle();
        b.putString("SEARCH", searchText);
        frag.setArguments(b);
        return frag;
    }

    /**
     * Runs off the main thread; every view change is posted to the main handler.
     */
    private Runnable searchRunnable = new Runnable() {


        // Hides the indicator, then either renders the four lists in a fixed order (meetings,
        // minutes, meeting documents, other documents) or shows the no-result text when all four
        // are empty.
        private void showSearchResults(List<Meeting> meetings, List<Attachment> minutes, List<Attachment> meetingsAttachments, List<Attachment> filesAttachments) {
            pbRicercaLocale.setVisibility(View.GONE);
            if (meetings.size() > 0 || minutes.size() > 0 || meetingsAttachments.size() > 0 || filesAttachments.size() > 0) {
                showResults(meetings);
                showResults(minutes);
                showResults(meetingsAttachments);
                showResults(filesAttachments);
            } else {
                tvNoResult.setVisibility(View.VISIBLE);
            }
        }

        // Clears the rows of an earlier run and shows the loading indicator before the filtering
        // starts.
        private void prepareResultUI() {
            llResults.removeAllViews();
            tvNoResult.setVisibility(View.GONE);
            pbRicercaLocale.setVisibility(View.VISIBLE);
        }

        @Override
        public void run() {
            handler.post(() -> prepareResultUI());
            // Meetings
            List<Meeting> meetings = MeetingDataSource.getAllMeeting();
            List<Meeting> filteredMeetings = new ArrayList<>();
            for (Meeting meeting : meetings) {
                // Matching is a case-sensitive String.contains on subject or description, so the
                // query "Budget" does not match a subject "budget review".
                if (meeting.subject.contains(searchText) || meeting.descr.contains(searchText)) {
                    filteredMeetings.add(meeting);
                }
            }

            // Attachments
            List<Attachment> attachments = AttachmentDataSource.getAllAttachment();
            List<Attachment> minutes = new ArrayList<>();
            List<Attachment> meetingsFiles = new ArrayList<>();
            List<Attachment> filesFiles = new ArrayList<>();
            String meetingId;

            for (Attachment attachment : attachments) {
                if (attachment.name.contains(searchText) || attachment.descr.contains(searchText)) {
                    // Each matching attachment lands in exactly one list: draft or final counts as
                    // minutes first, otherwise a non-empty meetingId makes it a meeting document,
                    // and anything else is a general document.
                    if (attachment.isDraft || attachment.isFinal) {
                        minutes.add(attachment);
                    } else {
                        // Meeting files
                        meetingId = attachment.meetingId;
                        if (meetingId != null && !meetingId.isEmpty()) {
                            meetingsFiles.add(attachment);
                        } else {
                            filesFiles.add(attachment);
                        }
                    }
                }
            }

            // The filtered lists are handed back to the UI thread for rendering, unless the dialog
            // was dismissed or recreated meanwhile.
            handler.post(() -> {
                if (isAdded())
                    showSearchResults(filteredMeetings, minutes, meetingsFiles, filesFiles);
            });
        }
    };

    /**
     * Appends one row per item to llResults, filling it for Meeting or Attachment items and
     * leaving it blank for any other type; an empty list adds nothing, not even a header.
     */
    private void showResults(List<?> results) {
        String dataType;
        String companyName;
        String description;
        String path;
        Drawable img = null;
        int i;
        View adapterView;
        TextView tvNomeRisultatoRicerca;
        Object o;
        for (i = 0; i < results.size(); i++) {
            o = results.get(i);
            // attachToRoot is false, so the row is attached only by the addView call at the end of
            // the loop.
            adapterView = getActivity().getLayoutInflater().inflate(R.layout.adapter_ricerca_locale, llResults, false);

            if (o instanceof Meeting) {
                Meeting meeting = (Meeting) o;
                dataType = getString(R.string.label_meeting).toUpperCase();
                companyName = meeting.companyName;
                description = meeting.subject;
                // Meetings have no file path, so the path line stays blank.
                path = "";
                img = ContextCompat.getDrawable(requireContext(), R.mipmap.ic_date);
                adapterView.setOnClickListener(view -> onMeetingClick(meeting, view));
            } else if (o instanceof Attachment) {
                Attachment attachment = (Attachment) o;
                String meetingId;
                // Same classification as in searchRunnable, so the header text matches the list
                // the item came from.
                if (attachment.isDraft || attachment.isFinal) {
                    dataType = getString(R.string.label_Minutes).toUpperCase();
                } else {
                    meetingId = attachment.meetingId;
                    if (meetingId != null && !meetingId.isEmpty()) {
                        dataType = getString(R.string.label_Meetings_documents).toUpperCase();
                    } else {
                        dataType = getString(R.string.label_Documents).toUpperCase();
                    }
                }
                Company company = CompanyDataSource.getCompanyById(attachment.cpid);
                // The company name falls back to empty when no company is found for the cpid.
                companyName = "";
                if (company != null) {
                    companyName = company.companyName;
                }
                // Shown as name plus extension; for example, name "report" and extension "pdf"
                // give "report.pdf".
                description = attachment.name + "." + attachment.extension;
                img = ContextCompat.getDrawable(requireContext(), R.mipmap.ic_document);
                path = PathUtils.getAttachmentPath(attachment.atid);
                adapterView.setOnClickListener(view -> onAttachmentClick(attachment, view));
            } else {
                dataType = "";
                companyName = "";
                description = "";
                path = "";
                img = null;
            }

            tvNomeRisultatoRicerca = adapterView.findViewById(R.id.tvHeaderRisultatoRicerca);
            // Only the first row of each list shows the category header; three minutes give the
            // upper-cased minutes label on the first row and hidden headers on the other two.
            if (i != 0) {
                tvNomeRisultatoRicerca.setVisibility(View.GONE);
            } else {
                tvNomeRisultatoRicerca.setText(dataType);
            }
            ((ImageView) adapterView.findViewById(R.id.ivTypeRisultatoRicerca)).setImageDrawable(img);
            ((TextView) adapterView.findViewById(R.id.tvNomeRisultatoRicerca)).setText(description);
            ((TextView) adapterView.findViewById(R.id.tvCompanyRisultatoRicerca)).setText(companyName);
            ((TextView) adapterView.findViewById(R.id.tvPathRisultatoRicerca)).setText(path);
            llResults.addView(adapterView);
        }
    }

    @Override
    public void showDialog(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tvRicercaOnline) {
            // Guests only get a toast about offline mode, while others leave for SearchFragment
            // with the same query under the "SEARCHADVANCED" tag.
            if (app.state.isGuest) {
                Toast.makeText(getActivity(), getString(R.string.message_offline_mode_enabled_search_local), Toast.LENGTH_LONG).show();
            } else {
                dismiss();
                ((MainActivity) getActivity()).showFragment(SearchFragment.newInstanceWithQuery(searchText), "SEARCHADVANCED");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();

        if (bundle != null) {
            searchText = bundle.getString("SEARCH");
        }
        // The current activity must be a MainActivity whose current fragment is a BaseFragment, or
        // the casts below throw.
        app = App.getInstance();
        handler = app.getMainHandler();

        BaseFragment fragment = (BaseFragment) ((MainActivity) app.getCurrentActivity()).getCurrentFragment();
        this.contentOpener = new AttachmentNavigator(getActivity(), fragment, handler);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_ricerca_locale, container, false);

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView tvHeaderRicercaLocale = (TextView) view.findViewById(R.id.tvHeaderRicercaLocale);
        tvHeaderRicercaLocale.setBackgroundColor(ThemeStorage.getAccentColor());

        llResults = (LinearLayout) view.findViewById(R.id.llRisultatiRicercaLocale);
        pbRicercaLocale = (CDALoadingIndicatorView) view.findViewById(R.id.pbRicercaLocale);
        tvNoResult = (TextView) view.findViewById(R.id.tvRicercaNoResult);
        TextView tvRicercaAvanzata = (TextView) view.findViewById(R.id.tvRicercaOnline);
        tvRicercaAvanzata.setOnClickListener(this);

        // The search starts on every view creation, so a recreated dialog searches again from
        // scratch.
        Thread searchThread = new Thread(searchRunnable);
        searchThread.start();

        return view;
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (!actionTaken && getActivity() instanceof MainActivity) {
            // The drawer toggle is skipped when the current screen is "SEARCHADVANCED", the tag
            // that onClick uses for the online search.
            if (!App.getInstance().state.currentScreen.equals("SEARCHADVANCED")) {
                ((MainActivity) getActivity()).toggleLeftDrawer();
            }
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Goes through the base class's showDefault with the static instance, while showDialog
        // calls the plain DialogFragment show directly.
        showDefault(instance, manager, tag);
    }
}
