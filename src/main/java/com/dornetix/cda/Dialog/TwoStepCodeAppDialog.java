/*
 * Prompts for a two-step verification code, optionally showing a QR image and a code that are read
 * from app state, and passes the typed code to the hosting activity. The QR image comes from a
 * Base64 string in state.sortField, and the displayed code comes from state.filterText. Both the
 * OK button and the Enter key write the trimmed input to state.loginMessage before calling
 * StatusListener.onStatus with target and the OK button's tag, so the listener can read it. Only
 * the OK button also dismisses the dialog.
 */
package com.dornetix.cda.Dialog;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.dornetix.cda.App;
import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda.Utils.StringUtils;
import com.dornetix.cda.callback.StatusListener;
import com.dornetix.cda3.R;

public class TwoStepCodeAppDialog extends PriorityDialogFragment implements View.OnClickListener, View.OnKeyListener {

    /**
     * Replaced by every newInstance call and passed to showDefault by show.
     */
    private static TwoStepCodeAppDialog instance = null;

    /**
     * Request identifier sent back with every onStatus call.
     */
    private int target;
    private EditText codeInput;
    private View okButton;

    public TwoStepCodeAppDialog() {
        // Required empty public constructor
    }


    public static TwoStepCodeAppDialog newInstance(int target)
    {
        instance = new TwoStepCodeAppDialog();
        Bundle args = new Bundle();
        args.putInt("TARGET", target);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void showDialog(FragmentManager fragmentManager, String tag){
        super.show(fragmentManager, tag);
    }

    @Override
    public void onClick(View view) {
        try
        {
            // Dispatches by view id; the command forwarded to the activity is the OK button's tag,
            // not a constant.
            switch (view.getId())
            {
                case R.id.bTwoStepCodeAppOk:
                {
                    // A missing tag throws here, outside the inner try, so the outer catch logs it
                    // and the dialog stays open.
                    String cmd = view.getTag().toString();

                    try
                    {
                        // loginMessage is written to app state before onStatus, so the listener can
                        // read the trimmed input.
                        Activity activity = getActivity();
                        ((App)activity.getApplication()).state.loginMessage = codeInput.getText().toString().trim();
                        ((StatusListener)activity).onStatus(target, cmd);
                    }
                    catch (Exception e)
                    {
                        Log.e("CDALOG", "Error passing command from TwoStepCodeAppDialog" + e.getMessage());
                    }

                    // Dismisses even when forwarding the code failed.
                    dismiss();
                }
                break;

                case R.id.bTwoStepCodeAppCancel:
                {
                    dismiss();
                }
                break;
            }
        }
        catch (Exception ignored)
        {
            Log.d("CDALOG", "ERROR:" + ignored.getMessage());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if(args != null)
        {
            target = args.getInt("TARGET");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.dialog_two_step_code_app, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        //Design display components
        TextView title = view.findViewById(R.id.tvTwoStepCodeAppTitle);
        title.setBackgroundColor(ThemeStorage.getAccentColor());

        App app = App.getInstance();
        View qrContainer = view.findViewById(R.id.llTwoStepCodeAppQR);
        // The QR container is hidden when sortField is blank, but the image below is decoded in
        // either case.
        qrContainer.setVisibility(StringUtils.isBlank(app.state.sortField) ? View.GONE : View.VISIBLE);
        ImageView qrCode = view.findViewById(R.id.ivTwoStepCodeAppQR);
        qrCode.setImageBitmap(decodeQrBitmap());

        TextView code = view.findViewById(R.id.tvTwoStepCodeAppCode);
        // The code label is hidden when filterText is blank; its text is still set.
        code.setVisibility(StringUtils.isBlank(app.state.filterText) ? View.GONE : View.VISIBLE);
        code.setText(String.format("%s: %s", getString(R.string.label_code), app.state.filterText));

        codeInput = view.findViewById(R.id.etTwoStepCodeApp);
        // The key listener lets the Enter key submit the code without tapping OK.
        codeInput.setOnKeyListener(this);

        okButton = view.findViewById(R.id.bTwoStepCodeAppOk);
        okButton.setOnClickListener(this);
        view.findViewById(R.id.bTwoStepCodeAppCancel).setOnClickListener(this);

        return view;
    }

    /**
     * Decodes sortField from Base64 into bytes and then into a Bitmap; BitmapFactory returns null
     * for bytes that are not a recognised image, which leaves the ImageView empty.
     */
    private Bitmap decodeQrBitmap() {
        App app = App.getInstance();
        byte[] decodedString = Base64.decode(app.state.sortField, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Enter is consumed on both key down and key up, but only the down event submits, so one
        // press sends one command; the dialog is not dismissed here.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                Activity activity = getActivity();
                ((App) activity.getApplication()).state.loginMessage = codeInput.getText().toString().trim();
                ((StatusListener)activity).onStatus(target, okButton.getTag().toString());
            }
            return true;
        }
        return false;
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag){
        showDefault(instance, fragmentManager, tag);
    }
}
