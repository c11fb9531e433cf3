/*
 * Shows the signature details of one attachment: its name, last change time, the current user's
 * signing intent, the list of signers, and a button that opens the result of a signature check.
 * onCreate sends the signers request as soon as the fragment is created, and replies come back
 * through onProgress keyed by request id. That path binds the details, asks for missing signer
 * pictures, stores them with a StoreTask and then redraws the list. A host calls showCheckResult
 * to reveal the check button, whose click opens CheckSignatureDetailFragment over the signature
 * container.
 */
package com.dornetix.cda.Fragment;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dornetix.cda.App;
import com.dornetix.cda.DataSource.PrincipalDataSource;
import com.dornetix.cda.DataSource.PrincipalPictureDataSource;
import com.dornetix.cda.Dialog.SignatureDocumentDialogActivity;
import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda.Models.AttachmentSignatureInfo;
import com.dornetix.cda.Models.Disclamers;
import com.dornetix.cda.Models.Principal;
import com.dornetix.cda.Utils.RequestManager;
import com.dornetix.cda.Utils.StringUtils;
import com.dornetix.cda.adapters.SignatureAdapter;
import com.dornetix.cda.callbacks.SyncCallback;
import com.dornetix.cda.task.StoreTask;
import com.dornetix.cda3.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class SignatureDetailFragment extends BaseFragment implements SyncCallback, View.OnClickListener {

    /**
     * Set by onError and cleared only in onCreate; while it is true, every onProgress call just
     * shows a toast and returns.
     */
    private boolean hasError;
    private String errorMessage;
    private String attachmentId;
    private TextView titleView;
    private TextView lastModifiedView;
    private TextView intentView;
    private TextView disclaimerView;
    private TextView checkButton;
    private RecyclerView signersList;
    private SignatureAdapter signersAdapter;

    private List<AttachmentSignatureInfo> signers;
    /**
     * The raw check response and detail list are kept from showCheckResult and passed unchanged to
     * CheckSignatureDetailFragment on click.
     */
    private String checkResult;
    private String checkDetail;
    private View loadingView;
    private View contentView;

    public static SignatureDetailFragment newInstance(final String atId) {
        SignatureDetailFragment fragment = new SignatureDetailFragment();
        Bundle args = new Bundle();
        args.putString("ATID", atId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Must be called after onCreateView, because checkButton is used without a null check. The
     * flag picks both label and colour: true gives the ok text in green, false the failed text in
     * red.
     */
    public void showCheckResult(boolean result, String resp, String respList) {
        checkButton.setVisibility(View.VISIBLE);
        checkResult = resp;
        checkDetail = respList;
        if (result) {
            checkButton.setText(getString(R.string.message_check_signature_ok));
            checkButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.attachmentGreen));
        } else {
            checkButton.setText(getString(R.string.message_check_signature_failed));
            checkButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.pspdf_color_signature_red));
        }
        checkButton.setOnClickListener(this);
    }

    @Override
    public void onStatus(int code, String message) {
        Log.d("CDALOG", message);
    }

    @Override
    public void onTaskStart() {

    }

    @Override
    public void onProgress(String resp, String reqId) {
        // Once an error has been recorded, every later response is dropped, picture responses
        // included.
        if (hasError) {
            Log.d("CDALOG", String.valueOf(errorMessage));
            Toast.makeText(app, getString(R.string.message_null_resp), Toast.LENGTH_SHORT).show();
            return;
        }
        // The request id picks the step and ids not listed are ignored; a null or empty response
        // only shows a toast.
        if (resp != null && !resp.isEmpty()) {
            switch (reqId) {
                case "GetAttachmentSignersDetail":
                    Log.d("CDALOG", resp);
                    // Only loadingView is checked, because all these views are found together in
                    // onCreateView.
                    if (loadingView != null) {
                        loadingView.setVisibility(View.GONE);
                        contentView.setVisibility(View.VISIBLE);
                        disclaimerView.setVisibility(View.VISIBLE);
                    }
                    signers = AttachmentSignatureInfo.fromJSON(resp);
                    // If the reply arrives before onCreateView, signers are kept but nothing binds
                    // them until another signers reply arrives, for example after loadSigners.
                    if (lastModifiedView != null) {
                        bindDetails();
                    }
                    break;
                case "GetPrincipalPictures":
                    Log.d("CDALOG", "GET_PRINCIPALS_PICTURES response: " + resp);
                    // The store step reuses this fragment as its callback and is given the id
                    // StorePrincipalPictures, which the next case handles.
                    new StoreTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "StorePrincipalPictures", App.getInstance(), resp);
                    break;
                case "StorePrincipalPictures":
                    Log.d("CDALOG", "PRINCIPAL_PICTURES stored");
                    if (signersAdapter != null) {
                        // Redraws the existing rows after storing; the adapter itself is not
                        // rebuilt.
                        signersAdapter.notifyDataSetChanged();
                    }
                    break;
            }
        } else {
            Log.d("CDALOG", getString(R.string.message_null_resp));
            Toast.makeText(app, getString(R.string.message_null_resp), Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onFinish() {

    }

    @Override
    public void onError(Exception e) {
        // Only the message is kept; the flag makes the next onProgress show an error toast instead
        // of handling the response.
        hasError = true;
        errorMessage = e.getMessage();
    }

    @Override
    public void onClick(View v) {
        if (v == checkButton) {
            CheckSignatureDetailFragment dialogFragment = CheckSignatureDetailFragment.newInstance(checkResult, checkDetail);
            // The tag lookup stops a second check view from stacking when the button is tapped
            // while one is already shown. The host must be a SignatureDocumentDialogActivity
            // because of the cast below.
            if (getActivity().getSupportFragmentManager().findFragmentByTag("detail_check_signature") == null) {
                FragmentTransaction ftSpecialty = getActivity().getSupportFragmentManager().beginTransaction();
                ftSpecialty.setCustomAnimations(R.animator.slide_in_left_dialog,
                        0, 0,
                        R.animator.slide_out_left_dialog);
                ftSpecialty.add(R.id.containerSignature, dialogFragment,"detail_check_signature");
                // Added to the back stack so that back removes the check view and returns to these
                // details.
                ftSpecialty.addToBackStack(null);
                ftSpecialty.commit();
                ((SignatureDocumentDialogActivity) getActivity()).updateButtonVisibility(true);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.app = (App) getActivity().getApplication();
        if (getArguments() != null) {
            attachmentId = getArguments().getString("ATID");
        }
        hasError = false;
        errorMessage = "";
        // The request starts before any view exists, which is why onProgress checks views for null
        // before touching them.
        RequestManager.getInstance().getAttachmentSignersDetail(this, new String[]{attachmentId});
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_detail_signature, container, false);
        loadingView = v.findViewById(R.id.loadDetailSignatureFragment);
        contentView = v.findViewById(R.id.mainContainerDetailSignatureFragment);
        titleView = (TextView) v.findViewById(R.id.tvTitleAttachmentSignatureFragment);
        lastModifiedView = (TextView) v.findViewById(R.id.tvLastModifySignatureFragment);
        intentView = (TextView) v.findViewById(R.id.tvIntentSignatureFragment);
        signersList = (RecyclerView) v.findViewById(R.id.rvListUserSignatureFragment);
        checkButton = (TextView) v.findViewById(R.id.tvLabelCheckAttachmentSignatureFragment);
        disclaimerView = (TextView) v.findViewById(R.id.tvLabelDisclamerSignatureFragment);
        // The disclaimer text comes from shared app state; with no disclaimers loaded, the label
        // is blank.
        Disclamers disclamers = this.app.state.disclaimers;
        disclaimerView.setText(disclamers != null ? disclamers.getDisclamer("sign_disclaimer_sign") : "");
        Drawable resDrawable = ContextCompat.getDrawable(getActivity(), R.mipmap.ic_info);
        // setCompoundDrawables does not size the drawable itself, so bounds of 60 by 60 pixels are
        // set first.
        resDrawable.setBounds(0, 0, 60, 60);
        checkButton.setCompoundDrawables(null, null, resDrawable, null);
        return v;
    }

    /**
     * Sends the same signers request as onCreate; the reply rebinds the details through
     * onProgress.
     */
    public void loadSigners() {
        RequestManager.getInstance().getAttachmentSignersDetail(this, new String[]{attachmentId});
    }

    private void bindDetails() {
        titleView.setText(app.state.currentAttachment.name);
        // Formats the modification time as day/month/year with 24-hour time in the app's chosen
        // locale.
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", LocaleManager.locale);
        lastModifiedView.setText(format.format(app.state.currentAttachment.modifiedDate));
        // An empty signer list leaves the intent and signer views as they were. Signers must
        // already be set, as they are in onProgress before this call.
        if (signers.size() > 0) {
            // info is the current user's entry if one is found and null otherwise. Picture loading
            // runs whether or not the fragment is visible.
            AttachmentSignatureInfo info = AttachmentSignatureInfo.listContainsCurrentUser(signers, app.state.principal.pid);
            loadMissingPictures();
            if (isVisible()) {
                if (info == null) {
                    intentView.setText(" - ");
                } else {
                    intentView.setText(info.intentAttachemnt);
                    // A signed entry for the current user marks the attachment in shared state and
                    // tells the host to hide its sign button.
                    if (info.PID.equals(app.state.principal.pid) && info.signed) {
                        app.state.currentAttachment.isSignedCurrentUser = true;
                        ((SignatureDocumentDialogActivity) getActivity()).hideSignButton();
                    }
                }
                if (signersList != null) {
                    LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
                    signersList.setLayoutManager(llm);
                    DividerItemDecoration itemDecor = new DividerItemDecoration(signersList.getContext(), llm.getOrientation());
                    // Checking the decoration count keeps repeated binds, such as after
                    // loadSigners, from stacking extra dividers.
                    if (signersList.getItemDecorationCount() == 0) {
                        signersList.addItemDecoration(itemDecor);
                    }
                    // A new adapter is created on each bind and kept in signersAdapter for the
                    // later picture refresh.
                    signersAdapter = new SignatureAdapter(getActivity(), signers);
                    signersList.setAdapter(signersAdapter);
                }
            } else {
                intentView.setText(" - ");
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void loadMissingPictures() {
        ArrayList<String> principalPictures = new ArrayList<String>();
        // Signers with no stored principal, or whose principal has a blank picture id, are
        // skipped. Only picture ids with nothing stored locally are requested.
        for (AttachmentSignatureInfo signer : signers) {
            Principal principal = PrincipalDataSource.getPrincipalById(signer.PID);
            if (principal == null) {
                continue;
            }
            if (!StringUtils.isBlank(principal.ppid)) {
                if (PrincipalPictureDataSource.getPrincipalPictureById(principal.ppid) == null) {
                    principalPictures.add(principal.ppid);
                }
            }
        }
        if (principalPictures.size() > 0) {
            // remove duplication
            HashSet<String> hSet = new HashSet<String>(principalPictures);
            principalPictures.clear();
            principalPictures.addAll(hSet);
            RequestManager.getInstance().getPrincipalPictures(this, principalPictures);
        }
    }

}
