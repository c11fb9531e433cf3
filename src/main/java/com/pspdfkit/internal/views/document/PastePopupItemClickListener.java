/*
 * Handles clicks on the paste popup toolbar for one tap position. The paste item pastes at the
 * stored page index and point if paste is still available, then dismisses the presenter's paste
 * toolbar; every click, paste item or not, is reported as handled.
 */
package com.pspdfkit.internal.views.document;

import android.graphics.PointF;

import com.pspdfkit.R;
import com.pspdfkit.internal.PasteManager;
import com.pspdfkit.ui.PopupToolbar;
import com.pspdfkit.ui.toolbar.popup.PopupToolbarMenuItem;

final class PastePopupItemClickListener implements PopupToolbar.OnPopupToolbarItemClickedListener {
    private final PasteManager pasteManager;
    private final TextSelectionPopupPresenter presenter;
    /**
     * Tap coordinates given to showPastePopupToolbar, used as the paste point.
     */
    private final float x;
    private final float y;
    private final int pageIndex;

    PastePopupItemClickListener(PasteManager pasteManager, TextSelectionPopupPresenter presenter, float x, float y, int pageIndex) {
        this.pasteManager = pasteManager;
        this.presenter = presenter;
        this.x = x;
        this.y = y;
        this.pageIndex = pageIndex;
    }

    @Override
    public final boolean onItemClicked(PopupToolbarMenuItem popupToolbarMenuItem) {
        if (popupToolbarMenuItem.getId() == R.id.pspdf__text_selection_toolbar_item_paste_annotation) {
            // Availability is checked again at click time; if nothing can be pasted any more, the
            // toolbar is still dismissed without pasting.
            if (this.pasteManager.isPasteAvailable()) {
                PointF point = new PointF(this.x, this.y);
                this.pasteManager.paste(this.pageIndex, point).z();
            }
            TextSelectionPopupPresenter.pastePopupToolbarOf(this.presenter).dismiss();
        }
        return true;
    }
}
