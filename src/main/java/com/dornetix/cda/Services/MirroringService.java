/*
 * Shows a preview presentation on a Cast remote display and exposes its surface and sizing to
 * callers. onCreatePresentation replaces any existing preview with a new PreviewPresentation, and
 * onDismissPresentation drops it. Every public method reads this single preview field.
 * PreviewPresentation inflates a layout, sets a theme background, makes its SurfaceView
 * transparent and on top, and sizes the surface from a capture config computed from the device's
 * default display metrics.
 */
package com.dornetix.cda.Services;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ViewFlipper;

import com.google.android.gms.cast.CastPresentation;
import com.google.android.gms.cast.CastRemoteDisplayLocalService;
import com.dornetix.cda.Activity.DocumentActivity;
import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda3.R;

public class MirroringService extends CastRemoteDisplayLocalService {
    private PreviewPresentation preview;



    /**
     * Dismissing before clearing the field keeps an old presentation from staying visible when a
     * new one is created.
     */
    private void dismissPreview() {
        if (preview != null) {
            preview.dismiss();
            preview = null;
        }
    }

    public SurfaceView getPreviewSurface() {
        // Returns null while no presentation exists; otherwise it switches to the preview page
        // before handing out the surface.
        if(preview == null) { return null; }
        preview.showPreviewPage();
        return preview.getSurface();
    }

    public DocumentActivity.CaptureConfig getPreviewMetrics() {
        // Requires a presentation to exist. The config is derived from the phone's default
        // display, not from the cast display.
        return preview.computePreviewSize();
    }

    /**
     * applySurfaceSize picks the width and height order from DocumentActivity.orientation rather
     * than from this argument.
     */
    public void setOrientation(int currentOrientation) {
        if(preview != null) {
            preview.applySurfaceSize(currentOrientation);
        }
    }

    @Override
    public void onCreatePresentation(Display display) {
        // show preview capture display on the remote cast screen
        dismissPreview();
        preview = new PreviewPresentation(this, display);
        try {
            // A failure to show is only logged, and preview stays assigned.
            preview.show();
        } catch (Exception e) {
            // Couldn't show preview presentation
            Log.d("MirroringService", e.getMessage());
        }
    }

    @Override
    public void onDismissPresentation() {
        dismissPreview();
    }



    public class PreviewPresentation extends CastPresentation {
        private ViewFlipper viewSwitcher;
        private SurfaceView previewSurface;

        public PreviewPresentation(Context context, Display display) {
            super(context, display);

            setContentView(R.layout.presentation_preview_cast);

            // get the presentation's views and apply the background
            viewSwitcher = (ViewFlipper) findViewById(R.id.mirroringservice_viewswitcher_cast);
            previewSurface = (SurfaceView) findViewById(R.id.mirroringservice_preview_presentation);

            View background = findViewById(R.id.mirroringservice_background);
            if(background != null) {
                // The background is loaded from theme content index 1 and skipped when the layout
                // has no such view.
                background.setBackground(Drawable.createFromPath(ThemeStorage.getContentPath(1)));
            }

            // transparent surface on top
            previewSurface.setZOrderOnTop(true);
            // A transparent format with z-order on top lets undrawn pixels show the views beneath
            // the surface.
            previewSurface.getHolder().setFormat(PixelFormat.TRANSPARENT);

            applySurfaceSize(-1);
        }

        private DocumentActivity.CaptureConfig computePreviewSize() {
            DisplayMetrics defaultDisplayMetrics = new DisplayMetrics();
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(defaultDisplayMetrics);

            boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            // Uses the real metrics of the default display, including system decorations, plus the
            // current configuration's landscape flag.
            return DocumentActivity.computeCaptureConfig(defaultDisplayMetrics.widthPixels, defaultDisplayMetrics.heightPixels, defaultDisplayMetrics.densityDpi, isLandscape, -1, -1, 30, 100);
        }

        private void applySurfaceSize(int orientation) {
            DocumentActivity.CaptureConfig config = computePreviewSize();
            int width = config.width;
            int height = config.height;
            // Landscape keeps the config's width by height; any other orientation swaps them, so a
            // 1280x720 config becomes a 720x1280 surface.
            if(DocumentActivity.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                previewSurface.getHolder().setFixedSize(width, height);
            }
            else {
                previewSurface.getHolder().setFixedSize(height, width);
            }

        }

        protected SurfaceView getSurface() {
            return previewSurface;
        }


        protected void showPreviewPage() {
            // Child index 1 is the preview page; until this call the flipper shows its first
            // child.
            viewSwitcher.setDisplayedChild(1);
        }

    }
}
