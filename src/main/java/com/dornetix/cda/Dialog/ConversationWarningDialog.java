/*
 * Shows a non-cancelable conversation warning whose only OK action closes it. On dismissal it
 * notifies the hosting parent fragment when that parent is a conversation drawer or an attachment
 * conversation fragment. A single lazily created instance is shared through getInstance.
 */
package com.dornetix.cda.Dialog;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.dornetix.cda.Fragment.ConversationDrawerFragment;
import com.dornetix.cda.Fragment.attachment.AttachmentConversationFragment;
import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda3.R;

public class ConversationWarningDialog extends DialogFragment implements View.OnClickListener {

    private static ConversationWarningDialog instance;

    /**
     * Creates the dialog on the first call and returns that same object on every later call.
     */
    public static ConversationWarningDialog getInstance() {
        if(instance == null) {
            instance = new ConversationWarningDialog();
        }

        return instance;
    }

    public ConversationWarningDialog() {
    }

    @Override
    public void onClick(View clickedView) {
        this.dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_conversation_warning, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Back presses and outside taps do not close it; only the OK text does.
        setCancelable(false);

        TextView dialogTitle = rootView.findViewById(R.id.tvConversationWarningTitle);
        TextView dialogOK = rootView.findViewById(R.id.tvConversationWarningOk);

        dialogOK.setOnClickListener(this);

        // The title background and the OK text take the current theme's primary and accent colors.
        dialogTitle.setBackgroundColor(ThemeStorage.getPrimaryColor());
        dialogOK.setTextColor(ThemeStorage.getAccentColor());

        return rootView;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        // Forwards the dismissal so the parent can react to it. Any other parent, or no parent, is
        // not notified.
        if(this.getParentFragment() instanceof ConversationDrawerFragment) {
            ((ConversationDrawerFragment)this.getParentFragment()).onDismiss(dialog);
        }
        else if(this.getParentFragment() instanceof AttachmentConversationFragment) {
            ((AttachmentConversationFragment)this.getParentFragment()).onDismiss(dialog);
        }
    }
}
