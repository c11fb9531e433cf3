package com.dornetix.cda.watchers;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.dornetix.cda.Models.ServerInfo;

import java.util.List;

/**
 * Writes an edited server address ("EDIT:<index>" tag) or label ("EDITLABEL:<index>" tag) back
 * into the server list. The tag is read on every change, so while the adapter has cleared it the
 * text set during binding is ignored.
 */
public class ServerTextWatcher implements TextWatcher {

    private EditText editText;
    private List<ServerInfo> servers;

    public ServerTextWatcher(EditText editText, List<ServerInfo> servers) {
        this.editText = editText;
        this.servers = servers;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        Object tag = editText.getTag();
        if (!(tag instanceof String) || servers == null)
            return;
        String[] parts = ((String) tag).split(":");
        if (parts.length != 2)
            return;
        int index;
        try {
            index = Integer.parseInt(parts[1]);
        } catch (NumberFormatException e) {
            return;
        }
        if (index < 0 || index >= servers.size())
            return;
        if (parts[0].equals("EDIT"))
            servers.get(index).serverAddress = s.toString();
        else if (parts[0].equals("EDITLABEL"))
            servers.get(index).label = s.toString();
    }
}
