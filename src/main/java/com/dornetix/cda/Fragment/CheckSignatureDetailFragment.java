/*
 * Shows a list of signature check messages, each coloured by its type code. A caller builds it
 * with newInstance and passes two encoded strings. onCreate parses them into an
 * AttachmentCheckSignatureInfo, onCreateView finds the list, and onResume binds an adapter only
 * once both exist. The message list and the type list are read together by position.
 */
package com.dornetix.cda.Fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dornetix.cda.Models.AttachmentCheckSignatureInfo;
import com.dornetix.cda3.R;

public class CheckSignatureDetailFragment extends BaseFragment {

    private  ListView listView;

    private AttachmentCheckSignatureInfo signatureInfo;

    public CheckSignatureDetailFragment() {
    }


    /**
     * Both strings go into the arguments bundle so they survive re-creation of the fragment;
     * onCreate reads them back under the same keys.
     */
    public static CheckSignatureDetailFragment newInstance(String resp, String respListType) {
        CheckSignatureDetailFragment fragment = new CheckSignatureDetailFragment();
        Bundle args = new Bundle();
        args.putString("LIST_ITEMS", resp);
        args.putString("LIST_TYPE_ITEMS", respListType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String respList = getArguments().getString("LIST_ITEMS", "");
            String respListType = getArguments().getString("LIST_TYPE_ITEMS", "");
            // If either string is empty or missing, signatureInfo stays null and onResume leaves
            // the list without an adapter.
            if (!respList.isEmpty() && !respListType.isEmpty()) {
                signatureInfo = new AttachmentCheckSignatureInfo();
                signatureInfo.convertStringToList(respList);
                signatureInfo.convertStringToListType(respListType);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_check_detail_signature_dialog, container, false);
        listView = (ListView) v.findViewById(R.id.detailListCheckSignatureFragment);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)
                listView.getLayoutParams();
        // The list's own layout params are changed in place, with 5 raw pixels on each side and no
        // density scaling.
        params.setMargins(5,5,5,5);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        if(listView != null && signatureInfo != null) {
            // A new adapter is built on every resume, so the list is rebuilt from signatureInfo
            // each time the fragment comes back to the foreground.
            ArrayAdapter<String> adapterRecents = new ArrayAdapter<String>(
                    getActivity(), android.R.layout.simple_list_item_1, signatureInfo.list) {
                // getView ignores the row layout passed to the constructor and inflates
                // adapter_check_signature instead, reusing convertView when the list recycles a
                // row.
                @Override
                public View getView(final int position, View convertView, ViewGroup parent) {
                    View v = convertView;
                    if (v == null) {
                        LayoutInflater vi = (LayoutInflater) getActivity().getSystemService
                                (Context.LAYOUT_INFLATER_SERVICE);
                        v = vi.inflate(R.layout.adapter_check_signature, parent, false);
                    }
                    TextView itemValue = (TextView) v.findViewById(R.id.tvCheckSignature);
                    if(itemValue != null) {
                        itemValue.setText(signatureInfo.list.get(position));
                        // Type 3 shows red and every other value shows green. listType must hold
                        // an entry for each position of list, so three messages need three type
                        // codes.
                        if(signatureInfo.listType.get(position) == 3) {
                            itemValue.setTextColor(ContextCompat.getColor(
                                    getActivity(), R.color.pspdf_color_signature_red));
                        }
                        else {
                            itemValue.setTextColor(ContextCompat.getColor(
                                    getActivity(), R.color.attachmentGreen));
                        }
                    }
                    return v;
                }

            };
            listView.setAdapter(adapterRecents);
        }
    }

    @Override
    public void onStatus(int code, String message) {

    }


}
