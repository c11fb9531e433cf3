// Stand-in for the PSPDFKit SDK (not served here): the bar shown while annotations are being edited.
package com.pspdfkit.ui.toolbar;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.pspdfkit.R;

public class ContextualToolbar extends TextView {
    public ContextualToolbar(Context context) {
        super(context);
        setText(R.string.pspdf__annotation_editing);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
    }
}
