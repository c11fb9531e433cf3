/*
 * Shows the conversation drawer for one object. bindConversation receives the drawer layout, the
 * conversation id, type and object id, and the name. It shows the name and, on the discussions
 * screen, a go-to-parent button. It also fills a TabbedFragment with a discussions tab, plus an
 * FAQ tab when the company with that id has FAQ enabled. The host activity must implement
 * DrawerCallbacks and is told of drawer selections. The parent button closes the drawer and asks
 * the current ConversationListFragment to open the parent object. Refreshes reload only the tabs
 * that ConversationNotifier state or visibility calls for.
 */
package com.dornetix.cda.Fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dornetix.cda.Activity.MainActivity;
import com.dornetix.cda.Activity.CdaBaseActivity;
import com.dornetix.cda.App;
import com.dornetix.cda.DataSource.CompanyDataSource;
import com.dornetix.cda.Models.Company;
import com.dornetix.cda.Utils.ConversationNotifier;
import com.dornetix.cda3.R;

import java.util.LinkedHashMap;

public class ConversationDrawerFragment extends Fragment  implements
        View.OnClickListener,
        DialogInterface.OnDismissListener
{
    /**
     * Remember the position of the selected item.
     */
    private int drawerPosition = 0;

    /**
     * Set in onAttach and cleared in onDetach, so notifyDrawerSelection checks it for null.
     */
    private DrawerCallbacks drawerCallbacks;
    private DrawerLayout drawerLayout;
    private View drawerView;
    private View rootView;
    private View conversationPane;

    /**
     * Created by populateTabs, so onDismiss, refreshFragments and selectTab must only be called
     * after bindConversation. faqFragment stays null whenever the FAQ tab is not shown.
     */
    private ConversationFragment discussionsFragment;
    private ConversationFragment faqFragment;
    private TabbedFragment tabsFragment;

    private String conversationId;
    private String conversationType;
    private String objectId;

    private ActionBar getActionBarCompat()
    {
        // The host activity must be a CdaBaseActivity, or this cast fails.
        return ((CdaBaseActivity) getActivity()).getSupportActionBar();
    }

    /**
     * The TabbedFragment is created and committed only on the first bind. Later binds reuse it and
     * rebuild only its tabs for the new conversation.
     */
    private void addBodyFragment()
    {
        if (tabsFragment == null)
        {
            tabsFragment = new TabbedFragment();

            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.flConversationBody, tabsFragment);
            fragmentTransaction.commit();
        }

        populateTabs();
    }

    private void populateTabs()
    {
        // LinkedHashMap keeps insertion order, so discussions is always tab 0 and FAQ, when
        // present, tab 1. This matches the index passed to newInstance and the positions handled
        // by selectTab.
        LinkedHashMap<String, Fragment> tabs = new LinkedHashMap<>();

        discussionsFragment = ConversationFragment.newInstance(0, conversationId, conversationType, objectId);
        tabs.put(getString(R.string.label_discussions).toUpperCase(), discussionsFragment);

        faqFragment = null;
        // The conversation id is used as the company id. If no company matches, or FAQ is
        // disabled, only the discussions tab is shown.
        Company company = CompanyDataSource.getCompanyById(conversationId);
        if (company != null && company.enableFAQ)
        {
            faqFragment = ConversationFragment.newInstance(1, conversationId, conversationType, objectId);
            tabs.put(getString(R.string.label_faq).toUpperCase(), faqFragment);
        }

        tabsFragment.setTabFragments(tabs);
    }

    private void notifyDrawerSelection(int position)
    {
        drawerPosition = position;

        // Before bindConversation drawerLayout is null, so only the callback runs.
        if (drawerLayout != null)
            drawerLayout.closeDrawer(drawerView);

        if (drawerCallbacks != null)
            drawerCallbacks.onItemSelected2(position);
    }

    private void configureActionBar()
    {
        ActionBar actionBar = getActionBarCompat();

        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(getString(R.string.label_menu));
    }

    @Override
    public void onAttach(Context activity)
    {
        super.onAttach(activity);
        try
        {
            drawerCallbacks = (DrawerCallbacks) activity;
        } catch (ClassCastException e)
        {
            // Rethrown with a message that says what the host activity is missing.
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onClick(View v)
    {
        // The current activity must be a MainActivity whose current fragment is a
        // ConversationListFragment; otherwise the casts below fail. The parent is picked by
        // conversationType, and objectId is passed to the matching loader. For example,
        // "Attachment" downloads that attachment, and an unknown type is only logged.
        if (v.getId() == R.id.ivGoToFather)
        {
            //chiudo il conversation drawer
            ((MainActivity) App.getInstance().getCurrentActivity()).toggleRightDrawer();
            //lancio l'azione di caricamento del padre
            ConversationListFragment fragment = (ConversationListFragment)((CdaBaseActivity)App.getInstance().getCurrentActivity()).getCurrentFragment();
            //Devo selezionare il padre
            switch (this.conversationType)
            {
                case "Meeting":
                    //Apro il Meeting Padre
                    fragment.loadDocument(this.objectId);
                    break;
                case "AttachmentFolder":
                    //Apro la cartella allegati padre
                    fragment.openAttachmentFolder(this.objectId);
                    break;
                case "Attachment":
                    //Apro il file allegato padre
                    fragment.downloadAttachment(this.objectId);
                    break;
                default:
                    Log.w("CDALOG", "Oggetto non contemplato");
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // This runs before onCreateView and so before any bind, so drawerLayout is still null. The
        // step only reports the stored position, 0 on a new fragment, to the host.
        notifyDrawerSelection(drawerPosition);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // The global menu and the "menu" title are applied only while this drawer is open.
        if ((drawerLayout != null) && (isDrawerOpen()))
        {
            inflater.inflate(R.menu.global, menu);
            configureActionBar();
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_conversation_drawer, container, false);
        conversationPane = rootView.findViewById(R.id.conversationPane);

        return rootView;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        drawerCallbacks = null;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        //recupero i dati solo dei fragment visibili
        if (discussionsFragment.isVisible())
            discussionsFragment.refreshConversation();

        if (faqFragment != null && faqFragment.isVisible())
            faqFragment.refreshConversation();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    public boolean isDrawerOpen()
    {
        // False until bindConversation supplies the drawer layout and view.
        return (drawerLayout != null && drawerLayout.isDrawerOpen(drawerView));
    }

    public void setBackgroundColor(int color)
    {
        // Ignored before onCreateView, while the pane is not yet inflated.
        if (conversationPane != null)
            conversationPane.setBackgroundColor(color);
    }

    /**
     * Must run after onCreateView because it reads views from rootView. The drawer view is looked
     * up in the activity by drawerId. A null name is shown as empty text.
     */
    public void bindConversation(int drawerId, DrawerLayout drawerLayout, String conversationId, String conversationType, String objectId, String name)
    {
        drawerView = getActivity().findViewById(drawerId);
        this.drawerLayout = drawerLayout;

        this.conversationId = conversationId;
        this.conversationType = conversationType;
        this.objectId = objectId;

        TextView tvConversationName = (TextView) rootView.findViewById(R.id.tvConversationName);
        tvConversationName.setText(name == null ? "" : name);

        ImageView ivGoToFather = (ImageView) rootView.findViewById(R.id.ivGoToFather);
        // The go-to-parent button is visible, and gets its click listener, only while the app's
        // current screen is "DISCUSSIONS".
        if (App.getInstance().state.currentScreen.equals("DISCUSSIONS"))
        {
            ivGoToFather.setVisibility(View.VISIBLE);
            ivGoToFather.setOnClickListener(this);
        }
        else
            ivGoToFather.setVisibility(View.GONE);

        addBodyFragment();
    }

    public void selectTab(int position)
    {
        // Positions other than 0 and 1 are ignored.
        if (position == 0)
            tabsFragment.setCurrentPage(0);
        else if (position == 1)
            tabsFragment.setCurrentPage(1);
    }

    /**
     * When a conversation is open, only the list of its kind is reloaded. For example, type 0
     * reloads discussions only, and any other type reloads FAQ only, if that tab exists. With no
     * active conversation, both lists reload.
     */
    public void refreshFragments()
    {
        ConversationNotifier conversationNotifier = ConversationNotifier.getInstance();

        if (conversationNotifier.isConversationActive())
        {
            //refresho "a senso"!
            if (conversationNotifier.getCurrentConversation().type.intValue() == 0)
            {
                //ho aperto una Discussione: dovrò ricaricare solo la lista delle discussioni
                discussionsFragment.refreshConversation();
            }
            else
            {
                //ho aperto una faq: dovrò ricaricare la tablist delle faq
                if (faqFragment != null)
                    faqFragment.refreshConversation();
            }
        }
        else
        {
            //nessuna conversazione attiva: ricarico totalmente la tablist
            discussionsFragment.refreshConversation();

            if (faqFragment != null)
                faqFragment.refreshConversation();
        }
    }

    /**
     * Implemented by the host activity and checked in onAttach. It receives the position passed to
     * notifyDrawerSelection.
     */
    public interface DrawerCallbacks
    {
        void onItemSelected2(int position);
    }
}
