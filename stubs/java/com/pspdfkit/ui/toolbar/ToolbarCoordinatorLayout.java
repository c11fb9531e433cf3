// Stand-in for the PSPDFKit SDK (not served here): holds the main toolbar and, while annotations are
// edited, a contextual toolbar above it (position TOP) or below it (BOTTOM, unless a listener moves it).
package com.pspdfkit.ui.toolbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * This stub is a vertical LinearLayout, so the contextual toolbar can only sit above or below the
 * main toolbar, whereas the SDK's layout also allows side positions.
 */
public class ToolbarCoordinatorLayout extends LinearLayout {
    private OnContextualToolbarLifecycleListener listener;

    public ToolbarCoordinatorLayout(Context context) {
        this(context, null);
    }

    public ToolbarCoordinatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public interface OnContextualToolbarLifecycleListener {
        void onPrepareContextualToolbar(ContextualToolbar toolbar);

        void onDisplayContextualToolbar(ContextualToolbar toolbar);

        void onRemoveContextualToolbar(ContextualToolbar toolbar);
    }

    public void setOnContextualToolbarLifecycleListener(OnContextualToolbarLifecycleListener listener) {
        this.listener = listener;
    }

    public void displayContextualToolbar(ContextualToolbar toolbar) {
        toolbar.setLayoutParams(new LayoutParams(LayoutParams.Position.BOTTOM));
        if (listener != null)
            listener.onPrepareContextualToolbar(toolbar);
        LayoutParams params = (LayoutParams) toolbar.getLayoutParams();
        addView(toolbar, params.position == LayoutParams.Position.TOP ? 0 : getChildCount(), params);
        if (listener != null)
            listener.onDisplayContextualToolbar(toolbar);
    }

    public void removeContextualToolbar(ContextualToolbar toolbar) {
        removeView(toolbar);
        if (listener != null)
            listener.onRemoveContextualToolbar(toolbar);
    }

    public static class LayoutParams extends LinearLayout.LayoutParams {
        public enum Position {
            TOP, BOTTOM
        }

        public Position position;

        public LayoutParams(Position position) {
            super(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            this.position = position;
        }
    }
}
