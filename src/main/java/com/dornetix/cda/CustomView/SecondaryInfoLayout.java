package com.dornetix.cda.CustomView;

import android.content.Context;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dornetix.cda3.R;

/**
 * Secondary Info Layout
 *
 */

public class SecondaryInfoLayout extends LinearLayout{

    // Enum

    public enum InputType {
        INPUT_TYPE_EMAIL,
        INPUT_TYPE_PHONE
    }

    // View
    public CDAEditText editText;
    private CDATextView infoTextView;
    private TextView deleteView;
    private ImageView errorIcon;
    private View separatorView;

    public SecondaryInfoLayout(Context context) {
        super(context);
        // Only the code constructor exists. The item layout is inflated right away.
        setupLayout(context);
    }

    /**
     * Listener for EditText click event
     * @param view
     */
    private void onEditTextClick(View view) {

        // show cursor only when focused
        editText.setCursorVisible(editText.hasFocus());
    }


    /**
     * Init view component
     * @param context
     */
    private void setupLayout(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attached to this layout. An id missing from the layout gives null, which most methods
        // below check for.
        layoutInflater.inflate(R.layout.profileitem_secondary_info, this, true);

        this.editText = findViewById(R.id.etItemEditSecondaryInfoProfile);
        this.infoTextView = findViewById(R.id.tvItemSecondaryInfoProfile);
        this.deleteView = findViewById(R.id.tvDeleteSecondaryInfoProfile);
        this.errorIcon = findViewById(R.id.ivErrorSecondaryInfoProfile);
        this.separatorView = findViewById(R.id.vSeparetorCDAItem);
    }

    /**
     * Configure Display + value of the whole SecondaryInfoItem
     * @param editValue
     * @param fromInfoText
     * @param focusListener
     * @param deleteListener
     * @param textWatcher
     */
    public void configure(boolean editValue, boolean fromInfoText,
                          View.OnFocusChangeListener focusListener,
                          View.OnClickListener deleteListener,
                          TextWatcher textWatcher) {

        // Set item value
        this.setText((fromInfoText ? this.infoTextView.getText().toString():this.editText.getText().toString()));

        // Set display visible/gone accordingly
        if (this.infoTextView != null) {
            // Both views now hold the same text, and editValue decides which one is shown.
            this.infoTextView.setVisibility((editValue ? GONE: VISIBLE));
        }
        if (this.editText != null) {
            this.editText.setVisibility((editValue ? View.VISIBLE: GONE));
            // The focus listener is set only while editing. Calling configure(true, ...) again
            // with the same watcher keeps it attached once, and a false call removes it.
            this.editText.setOnFocusChangeListener((editValue? focusListener: null));

            // Take care of text observer
            if (editValue) {
                // attach listener
                this.editText.removeTextChangedListener(textWatcher);
                this.editText.addTextChangedListener(textWatcher);
            } else {
                // release listener
                this.editText.removeTextChangedListener(textWatcher);
            }
            // Set in both modes. A click shows the cursor only when the field has focus.
            this.editText.setOnClickListener(this::onEditTextClick);
        }
        if (this.deleteView != null) {
            this.deleteView.setVisibility((editValue ? View.VISIBLE: GONE));
            // The delete action works only while editing.
            this.deleteView.setOnClickListener((editValue? deleteListener: null));
        }

        // Unhide whole layout
        if (!editValue && getVisibility() == View.GONE) {
            // Only display mode unhides the layout. Edit mode leaves visibility as it is.
            setVisibility(View.VISIBLE);
        }

    }

    /**
     * Set Visibility for the separator line
     * @param visible
     */
    public void setSeparatorVisible(boolean visible) {
        if (this.separatorView != null) {
            this.separatorView.setVisibility((visible ? View.VISIBLE: View.GONE));
        }
    }

    /**
     * Return EditText view
     * @return
     */
    public CDAEditText getTextEditInfoProfile() {
        return this.editText;
    }

    /**
     * Return current value of EditText
     * @return
     */
    public String getValue() {
        // Returns an empty string when the layout has no edit text.
        return (this.editText != null ? this.editText.getText().toString() :  "");
    }

    /**
     * Show or hide the error icon
     * @param show
     */
    public void setError(boolean show) {
        // Requires the error icon to exist in the inflated layout.
        this.errorIcon.setVisibility((show ? View.VISIBLE: View.GONE));
    }

    /**
     * Set input type for the content
     * @param type
     */
    public void setInputTypeEditText(SecondaryInfoLayout.InputType type) {

        switch (type) {
            case INPUT_TYPE_EMAIL:
                if (editText != null) {
                    // Email keyboard with suggestions turned off.
                    editText.setInputType(android.text.InputType.TYPE_CLASS_TEXT |
                            android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS |
                            android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                }
                break;
            case INPUT_TYPE_PHONE:
                if (editText != null) {
                    // Replaces all earlier input flags with plain phone input.
                    editText.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Set Item value
     * @param value
     */
    public void setText(String value)  {
        // Writes both views whichever is visible, so a later mode switch shows the same value.
        if (editText != null) {
            editText.setText(value);
        }
        if (infoTextView != null) {
            infoTextView.setText(value);
        }
    }
}
