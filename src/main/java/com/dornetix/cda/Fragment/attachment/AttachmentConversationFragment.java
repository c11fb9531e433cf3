/*
 * Shows the discussion and, when enabled, FAQ conversation tabs for the attachment in
 * app.state.currentAttachment. onCreate caches the App singleton. onCreateView reads the
 * attachment's company and attachment ids, styles the back button and pane, then puts a
 * TabbedFragment into the child container and fills it with ConversationFragment tabs. Both tabs
 * get the back button as their topic label. Clicks go to the hosting activity as StatusListener
 * command 2 with the view's tag, and dialog dismissal and refreshTabs ask the conversation
 * fragments to refresh.
 */
package com.dornetix.cda.Fragment.attachment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dornetix.cda.App;
import com.dornetix.cda.DataSource.CompanyDataSource;
import com.dornetix.cda.Fragment.ConversationFragment;
import com.dornetix.cda.Fragment.TabbedFragment;
import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda.Models.Company;
import com.dornetix.cda.Utils.ConversationNotifier;
import com.dornetix.cda.callback.StatusListener;
import com.dornetix.cda3.R;

import java.util.LinkedHashMap;

public class AttachmentConversationFragment extends Fragment implements View.OnClickListener, DialogInterface.OnDismissListener {
    /**
     * These three ids are set in onCreateView and passed to every ConversationFragment.newInstance
     * call; they stay null when there was no current attachment.
     */
    private String attachmentId;
    private String companyId;
    private String sourceType;
    // gen var
    private App app;
    private TextView backToInfoButton;
    // UI
    private TabbedFragment conversationList;
    /**
     * Stays null unless the company has FAQ enabled, so each use of it checks for null first.
     */
    private ConversationFragment faqFragment;
    /**
     * Assigned only in the current-attachment branch of onCreateView; onDismiss and refreshTabs
     * use it without a null check, so they need that branch to have run.
     */
    private ConversationFragment discussionsFragment;

    // Section: - Life Cycle -

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to run before onCreateView, which reads app.state.
        app = App.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // init view
        View attachmentConversationFragmentView = inflater.inflate(R.layout.fragment_conversation_drawer, container, false);
        // Without a current attachment the layout is returned as inflated, and no tabs or
        // listeners are set up.
        if (null != app && app.state.currentAttachment != null) {
            this.companyId = app.state.currentAttachment.cpid;
            // The source kind is fixed to "Attachment", matching the source type used when
            // conversations are counted per attachment.
            this.sourceType = "Attachment";
            this.attachmentId = app.state.currentAttachment.atid;

            backToInfoButton = attachmentConversationFragmentView.findViewById(R.id.tvBackToDocumentInfo);
            backToInfoButton.setBackgroundColor(ThemeStorage.getAccentColor());
            backToInfoButton.setVisibility(View.VISIBLE);
            // onClick forwards this button's tag to the activity; if the tag is null,
            // getTag().toString() throws and the click is only logged.
            backToInfoButton.setOnClickListener(this);

            LinearLayout conversationPane = attachmentConversationFragmentView.findViewById(R.id.conversationPane);
            conversationPane.setBackgroundColor(ThemeStorage.getPrimaryColor());

            TextView tvConversationName = attachmentConversationFragmentView.findViewById(R.id.tvConversationName);
            tvConversationName.setVisibility(View.GONE);
            // init chat body
            initConversationBody();
        }

        return attachmentConversationFragmentView;
    }

    // Section: - Custom Methods -

    private void initConversationBody() {
        // commit() schedules the transaction and does not run it at once, so populateTabs passes
        // its tabs to the TabbedFragment before it is attached.
        conversationList = new TabbedFragment();
        // prepare child fragment transaction
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.flConversationBody, conversationList);
        fragmentTransaction.commit();

        populateTabs();
    }

    private void populateTabs() {
        // LinkedHashMap keeps insertion order, so Discussions is always the first tab and FAQ the
        // second. Keys are the upper-cased localized labels.
        LinkedHashMap<String, Fragment> tabFragments = new LinkedHashMap<>();

        // type 0: discussions tab
        discussionsFragment = ConversationFragment.newInstance(0, companyId, sourceType, attachmentId);
        discussionsFragment.setTopicLabel(backToInfoButton);
        tabFragments.put(getString(R.string.label_discussions).toUpperCase(), discussionsFragment);

        // An unknown companyId or a company with enableFAQ false gives a single Discussions tab,
        // and faqFragment keeps its earlier value.
        Company company = CompanyDataSource.getCompanyById(companyId);
        if (null != company && company.enableFAQ) {
            // type 1: FAQ tab
            faqFragment = ConversationFragment.newInstance(1, companyId, sourceType, attachmentId);
            faqFragment.setTopicLabel(backToInfoButton);
            tabFragments.put(getString(R.string.label_faq).toUpperCase(), faqFragment);
        }

        conversationList.setTabFragments(tabFragments);
    }

    @Override
    public void onClick(View v) {
        try {
            // A view with no tag throws a NullPointerException here, which the outer catch logs at
            // debug level.
            String tag = v.getTag().toString();

            try {
                ((StatusListener) getActivity()).onStatus(2, tag);
            } catch (Exception e) {
                Log.e("CDALOG", "Error passing command from AttachmentConversationFragment" + e.getMessage());
            }
        } catch (Exception e2) {
            Log.d("CDALOG", "ERROR:" + e2.getMessage());
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Only tabs currently visible are refreshed when a dialog is dismissed.
        if (discussionsFragment.isVisible()) {
            discussionsFragment.refreshConversation();
        }

        if (faqFragment != null && faqFragment.isVisible()) {
            faqFragment.refreshConversation();
        }
    }

    public void refreshTabs() {
        ConversationNotifier conversationNotifier = ConversationNotifier.getInstance();
        // With an active conversation, only the tab of its type is refreshed: type 0 refreshes
        // Discussions, any other type refreshes FAQ if it exists. With none active, both are
        // refreshed.
        if (conversationNotifier.isConversationActive()) {
            // type 0 belongs to the discussions tab
            if (conversationNotifier.getCurrentConversation().type == 0) {
                discussionsFragment.refreshConversation();
            } else {
                if (faqFragment != null) {
                    faqFragment.refreshConversation();
                }
            }
        } else {
            discussionsFragment.refreshConversation();
            if (faqFragment != null) {
                faqFragment.refreshConversation();
            }
        }
    }
}
