/*
 * Lists saved servers in a RecyclerView in one of two modes. In edit mode each row shows EditTexts
 * for label and address, with ServerTextWatchers and tags such as "EDITLABEL:n", "EDIT:n" and
 * "DELETE:n" that carry the row position. In read-only mode it shows plain text, and the container
 * can be tapped with a "SELECT:n" tag. Editor actions and focus changes parse the position out of
 * a tag into lastEditedIndex, which the owning screen reads through getLastEditedIndex. The
 * address editor calls into ServerSelectionActivity, so the activity passed in must be one for
 * those actions to work.
 */
package com.dornetix.cda.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dornetix.cda.Activity.ServerSelectionActivity;
import com.dornetix.cda.App;
import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda.watchers.ServerTextWatcher;
import com.dornetix.cda.Models.ServerInfo;
import com.dornetix.cda.Utils.ScreenUtils;
import com.dornetix.cda3.R;

import java.util.List;

public class ServerAddressAdapter extends RecyclerView.Adapter<ServerAddressAdapter.ServerAddressViewHolder>
{
    private Context context;
    private Activity activity;
    private List<ServerInfo> servers;
    private boolean editable;
    private boolean canDelete;
    /**
     * Starts from the constructor value and is updated only when a tag parses. A failed parse
     * leaves the old index.
     */
    private int lastEditedIndex;
    private int addressWidth;
    private View.OnClickListener actionListener;

    public ServerAddressAdapter(
            Activity activity,
            List<ServerInfo> servers,
            boolean editable,
            boolean canDelete,
            int addressWidth,
            int lastEditedIndex,
            View.OnClickListener actionListener)
    {
        this.context = activity;
        this.activity = activity;
        this.servers = servers;
        this.editable = editable;
        this.canDelete = canDelete;
        this.lastEditedIndex = lastEditedIndex;
        // A width of 0 means the full screen width is used for each row container.
        this.addressWidth = (addressWidth == 0 ? ScreenUtils.getScreenWidth(activity) : addressWidth);
        this.actionListener = actionListener;
    }

    /**
     * GO and DONE close the keyboard, and NEXT moves focus to the address field of the same row.
     * Any action also records the row as last edited.
     */
    private boolean onLabelEditorAction(ServerAddressViewHolder holder, TextView v, int actionId, KeyEvent keyEvent)
    {
        switch (actionId)
        {
            case EditorInfo.IME_ACTION_GO:
            {
                hideKeyboard(v);
                break;
            }
            case EditorInfo.IME_ACTION_NEXT:
            {
                holder.addressEdit.requestFocus();
                break;
            }
            case EditorInfo.IME_ACTION_DONE:
            {
                hideKeyboard(v);
                break;
            }
        }
        try {
            // For a tag "EDITLABEL:3", the split gives ["EDITLABEL","3"], so the index becomes 3.
            // An empty tag splits to one element, throws, and is only logged.
            String tag = v.getTag().toString();
            lastEditedIndex = Integer.valueOf(tag.split(":")[1]);
        }
        catch (Exception ex)
        {
            Log.e("CDALOG", "Error keeping track of last edited server info");
        }
        // Returning false leaves the action unconsumed, so the system's default IME handling still
        // runs.
        return false;
    }

    /**
     * Shows the cursor only while focused. Gaining focus also records the row as last edited.
     */
    private void onLabelFocusChange(ServerAddressViewHolder holder, View v, boolean hasFocus)
    {
        if (hasFocus)
        {
            try {
                holder.labelEdit.setCursorVisible(true);
                String tag = v.getTag().toString();
                lastEditedIndex = Integer.valueOf(tag.split(":")[1]);
            }
            catch (Exception ex)
            {
                Log.e("CDALOG", "Error keeping track of last edited server info");
            }
        } else
        {
            holder.labelEdit.setCursorVisible(false);
        }
    }

    private void hideKeyboard(View v)
    {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * NEXT and DONE first have the activity save the edited server and then hide the keyboard. GO
     * only hides it.
     */
    private boolean onAddressEditorAction(TextView v, int actionId, KeyEvent keyEvent)
    {
        switch (actionId)
        {
            case EditorInfo.IME_ACTION_GO:
            {
                ((ServerSelectionActivity)activity).hideKeyboard(null);
                break;
            }
            case EditorInfo.IME_ACTION_NEXT:
            case EditorInfo.IME_ACTION_DONE:
            {
                ((ServerSelectionActivity)activity).saveEditedServer();
                ((ServerSelectionActivity)activity).hideKeyboard(null);
                break;
            }
        }
        try {
            String tag = v.getTag().toString();
            lastEditedIndex = Integer.valueOf(tag.split(":")[1]);
        }
        catch (Exception ex)
        {
            Log.e("CDALOG", "Error keeping track of last edited server info");
        }
        return false;
    }

    private void onAddressFocusChange(ServerAddressViewHolder holder, View v, boolean hasFocus)
    {
        if (hasFocus)
        {
            try {
                holder.addressEdit.setCursorVisible(true);
                String tag = v.getTag().toString();
                lastEditedIndex = Integer.valueOf(tag.split(":")[1]);
            }
            catch (Exception ex)
            {
                Log.e("CDALOG", "Error keeping track of last edited server info");
            }
        } else
        {
            holder.addressEdit.setCursorVisible(false);
        }
    }

    public int getLastEditedIndex() { return lastEditedIndex; }

    @Override
    public int getItemCount()
    {
        if(servers!=null)
            return servers.size();
        else
            return 0;
    }

    @Override
    public void onBindViewHolder(ServerAddressViewHolder holder, int position)
    {
        ServerInfo serverInfo = servers.get(position);

        // Cleared before the watcher is attached and the text is set, so any watcher callback
        // fired by setText below sees an empty tag, not one left from the row this holder showed
        // before.
        holder.addressEdit.setTag("");
        // The old watcher is removed first so a recycled holder doesn't keep watchers from earlier
        // rows writing into the list.
        if (holder.addressWatcher != null)
            holder.addressEdit.removeTextChangedListener(holder.addressWatcher);
        holder.addressWatcher = new ServerTextWatcher(holder.addressEdit, servers);
        holder.addressEdit.addTextChangedListener(holder.addressWatcher);

        holder.labelEdit.setTag("");
        if (holder.labelWatcher != null)
            holder.labelEdit.removeTextChangedListener(holder.labelWatcher);
        holder.labelWatcher = new ServerTextWatcher(holder.labelEdit, servers);
        holder.labelEdit.addTextChangedListener(holder.labelWatcher);

        // Applied on every bind, so all rows share the width chosen in the constructor.
        holder.container.getLayoutParams().width = addressWidth;

        // A missing label or address shows a grey placeholder in the text view, while the edit
        // field still gets the raw value.
        if(serverInfo.label != null && !serverInfo.label.isEmpty())
        {
            holder.labelView.setText(serverInfo.label);
            holder.labelView.setTextColor(ContextCompat.getColor(context, R.color.black));
        }
        else
        {
            holder.labelView.setText(context.getString(R.string.label_no_name_available));
            holder.labelView.setTextColor(ContextCompat.getColor(context, R.color.grey8));
        }

        holder.labelEdit.setText(serverInfo.label);

        if(serverInfo.serverAddress != null && !serverInfo.serverAddress.isEmpty())
        {
            holder.addressView.setText(serverInfo.serverAddress);
            holder.addressView.setTextColor(ContextCompat.getColor(context, R.color.black));
        }
        else
        {
            holder.addressView.setText(context.getString(R.string.label_no_address_available));
            holder.addressView.setTextColor(ContextCompat.getColor(context, R.color.grey8));
        }

        holder.addressEdit.setText(serverInfo.serverAddress);

        holder.usernameView.setText(serverInfo.username);

        // Rows are editable in edit mode, except that when deletion is allowed the server whose
        // guid matches the active server stays read-only. For example, editable and canDelete true
        // with a matching guid takes the read-only branch.
        if(editable && (!canDelete || !serverInfo.guid.equals(App.getInstance().state.serverInfo.guid)))
        {
            holder.labelView.setVisibility(View.GONE);
            holder.labelEdit.setVisibility(View.VISIBLE);
            holder.labelEdit.setTag(String.format(LocaleManager.locale, "EDITLABEL:%d", position));
            // The lambdas capture this holder, so the handlers act on the fields of the row they
            // were bound with.
            holder.labelEdit.setOnEditorActionListener((v, actionId, keyEvent) -> onLabelEditorAction(holder, v, actionId, keyEvent));
            holder.labelEdit.setOnFocusChangeListener((v, hasFocus) -> onLabelFocusChange(holder, v, hasFocus));

            holder.addressView.setVisibility(View.GONE);
            holder.addressEdit.setVisibility(View.VISIBLE);
            holder.addressEdit.setTag(String.format(LocaleManager.locale, "EDIT:%d", position));
            holder.addressEdit.setOnEditorActionListener((v, actionId, keyEvent) -> onAddressEditorAction(v, actionId, keyEvent));
            holder.addressEdit.setOnFocusChangeListener((v, hasFocus) -> onAddressFocusChange(holder, v, hasFocus));

            holder.usernameView.setVisibility(View.GONE);
            holder.arrowView.setVisibility(View.VISIBLE);
            // The delete control is wired only when deletion is allowed. Otherwise its listener
            // and tag are cleared so a recycled row can't trigger a delete.
            if(canDelete)
            {
                holder.deleteView.setOnClickListener(actionListener);
                holder.deleteView.setTag(String.format(LocaleManager.locale, "DELETE:%d", position));
                holder.deleteView.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.deleteView.setOnClickListener(null);
                holder.deleteView.setTag("");
                holder.deleteView.setVisibility(View.GONE);
            }
        }
        else
        {
            // Read-only row: edit fields are hidden and untagged, and the username is shown
            // instead of the arrow.
            holder.labelView.setVisibility(View.VISIBLE);

            holder.labelEdit.setVisibility(View.GONE);
            holder.labelEdit.setTag("");
            holder.labelEdit.setOnKeyListener(null);

            holder.addressView.setVisibility(View.VISIBLE);

            holder.addressEdit.setVisibility(View.GONE);
            holder.addressEdit.setTag("");
            holder.addressEdit.setOnKeyListener(null);

            holder.usernameView.setVisibility(View.VISIBLE);
            holder.deleteView.setVisibility(View.GONE);
            holder.deleteView.setOnClickListener(null);
            holder.arrowView.setVisibility(View.GONE);
            // Rows can be selected only when deletion isn't allowed. In delete mode the container
            // gets no listener and an empty tag.
            holder.container.setOnClickListener(canDelete ? null : actionListener);
            holder.container.setTag(canDelete ? "" : String.format(LocaleManager.locale, "SELECT:%d", position));
        }

        // Every row but the last shows a separator below it.
        holder.separatorView.setVisibility(position + 1 != servers.size() ? View.VISIBLE : View.GONE);
    }

    @Override
    public ServerAddressViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.adapter_server_address, parent, false);

        return new ServerAddressViewHolder(view);
    }

    class ServerAddressViewHolder extends RecyclerView.ViewHolder
    {
        private LinearLayout container;
        private TextView labelView;
        private EditText labelEdit;
        private TextView addressView;
        private EditText addressEdit;
        private TextView usernameView;
        private View arrowView;
        private View deleteView;
        private View separatorView;
        private ServerTextWatcher addressWatcher;
        private ServerTextWatcher labelWatcher;

        /**
         * The two watchers start as null and are created on the first bind.
         */
        ServerAddressViewHolder(View view)
        {
            super(view);

            container = (LinearLayout)view.findViewById(R.id.llServerAddressAdapter);
            labelView = (TextView)view.findViewById(R.id.tvServerLabel);
            labelEdit = (EditText)view.findViewById(R.id.etServerLabel);
            addressView = (TextView)view.findViewById(R.id.tvServerAddress);
            addressEdit = (EditText)view.findViewById(R.id.etServerAddress);
            usernameView = (TextView)view.findViewById(R.id.tvUsername);
            arrowView = (View)view.findViewById(R.id.ivLeftArrow);
            deleteView = (View)view.findViewById(R.id.llDeleteServerAddress);
            separatorView = (View)view.findViewById(R.id.vSeparatorServerAddress);
        }
    }
}
