/*
 * Drag item that, when a list row starts dragging, copies the row's text into the floating drag
 * view and paints the drag view's background view with a grey color resource. Both views are
 * looked up by the ids given at construction, so the drag layout and each row must contain them.
 */
package com.dornetix.cda.CustomView;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.woxthebox.draglistview.DragItem;
import com.dornetix.cda3.R;

/**
 * Drag Item for Draglist view (CDA_List)
 *
 */

public class TextDragItem extends DragItem {

    private int backgroundViewId;
    private int textViewId;

    public TextDragItem(Context context, int layoutId, int backgroundViewId, int textViewId) {
        super(context, layoutId);
        this.backgroundViewId = backgroundViewId;
        this.textViewId = textViewId;
    }

    @Override
    public void onBindDragView(View clickedView, View dragView) {
        // Both the clicked row and the drag view must hold a TextView under textViewId for these
        // casts to work.
        CharSequence text = ((TextView) clickedView.findViewById(textViewId)).getText();
        ((TextView) dragView.findViewById(textViewId)).setText(text);
        dragView.findViewById(backgroundViewId).setBackgroundColor(ContextCompat.getColor(dragView.getContext(), R.color.transparentGreyC));
    }
}
