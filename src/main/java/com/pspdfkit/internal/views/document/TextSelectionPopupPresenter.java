package com.pspdfkit.internal.views.document;

import com.pspdfkit.R;
import com.pspdfkit.configuration.PdfConfiguration;
import com.pspdfkit.internal.PasteManager;
import com.pspdfkit.internal.PdfFragmentInternal;
import com.pspdfkit.internal.RxUtils;
import com.pspdfkit.internal.TextSelectionHandles;
import com.pspdfkit.internal.TextSelectionSpecialModeHandler;
import com.pspdfkit.listeners.OnPreparePopupToolbarListener;
import com.pspdfkit.ui.PdfFragment;
import com.pspdfkit.ui.PopupToolbar;
import com.pspdfkit.ui.toolbar.popup.PdfTextSelectionPopupToolbar;
import com.pspdfkit.ui.toolbar.popup.PopupToolbarMenuItem;

import java.util.concurrent.TimeUnit;

import io.reactivex.disposables.Disposable;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Decides which popup toolbar the fragment shows: a paste toolbar at a tapped point, or the text
 * selection toolbar for the current selection. The toolbar on screen is tracked in popupToolbar,
 * and both toolbars are built lazily on first use; the text selection one stays null when the
 * configuration disables it. Handle drags hide the text selection toolbar and record the drag
 * status, and showTextSelectionToolbar shows it only when no drag is in progress.
 * scheduleToolbarRedisplay builds an Rx task from redisplayToolbar with a 150 ms argument and
 * keeps its Disposable, which is disposed before each new task and in dismissCurrentToolbar.
 */
public final class TextSelectionPopupPresenter implements TextSelectionHandles.HandleDragListener {
    /**
     * Handle for the redisplay task; disposed before rescheduling and in dismissCurrentToolbar,
     * but not in hideToolbar.
     */
    private Disposable disposable;
    /**
     * Last drag state reported by the selection handles; starts as NO_DRAG.
     */
    private TextSelectionHandles.HandleDragStatus dragStatus;
    /**
     * Toolbar last shown: the paste toolbar, the text selection toolbar, or null.
     */
    private PopupToolbar popupToolbar;
    private OnPreparePopupToolbarListener preparePopupToolbarListener;
    private final PdfFragment pdfFragment;
    private final Lazy<PopupToolbar> pastePopupToolbarLazy;
    /**
     * Its value may be null when the toolbar is disabled, and both places that read it check for
     * that.
     */
    private final Lazy<PdfTextSelectionPopupToolbar> textSelectionPopupToolbarLazy;

    public TextSelectionPopupPresenter(PdfFragment fragment) {
        this.pdfFragment = fragment;
        this.pastePopupToolbarLazy = LazyKt.lazy(this::createPastePopupToolbar);
        this.textSelectionPopupToolbarLazy = LazyKt.lazy(this::createTextSelectionPopupToolbar);
        this.dragStatus = TextSelectionHandles.HandleDragStatus.NO_DRAG;
    }

    public static final PdfFragment fragmentOf(TextSelectionPopupPresenter presenter) {
        return presenter.pdfFragment;
    }

    /**
     * Used by PastePopupItemClickListener to dismiss the paste toolbar after a click; it builds
     * the toolbar if it does not exist yet.
     */
    public static final PopupToolbar pastePopupToolbarOf(TextSelectionPopupPresenter presenter) {
        return presenter.getPastePopupToolbar();
    }

    public static final PopupToolbar currentToolbarOf(TextSelectionPopupPresenter presenter) {
        return presenter.popupToolbar;
    }

    private PopupToolbar createPastePopupToolbar() {
        PopupToolbar toolbar = new PopupToolbar(this.pdfFragment);
        // A single menu item whose id is the one PastePopupItemClickListener checks for.
        toolbar.setMenuItems(CollectionsKt.listOf(new PopupToolbarMenuItem(R.id.pspdf__text_selection_toolbar_item_paste_annotation, R.string.pspdf__paste)));
        return toolbar;
    }

    // Returns null when the text selection popup toolbar is disabled in the configuration.
    private PdfTextSelectionPopupToolbar createTextSelectionPopupToolbar() {
        PdfConfiguration configuration = this.pdfFragment.getConfiguration();
        if (!configuration.isTextSelectionPopupToolbarEnabled()) {
            return null;
        }
        return new PdfTextSelectionPopupToolbar(this.pdfFragment);
    }

    private final PopupToolbar getPastePopupToolbar() {
        return this.pastePopupToolbarLazy.getValue();
    }

    /**
     * The text selection toolbar is re-placed for the current selection with showForSelectedText,
     * and any other toolbar uses showAgain; with no current toolbar, nothing happens.
     */
    private void redisplayToolbar() throws Exception {
        PopupToolbar currentToolbar = this.popupToolbar;
        if (currentToolbar != null) {
            if (currentToolbar instanceof PdfTextSelectionPopupToolbar) {
                ((PdfTextSelectionPopupToolbar) currentToolbar).showForSelectedText();
            } else {
                currentToolbar.showAgain();
            }
        }
    }

    /**
     * Only the paste toolbar is forgotten after dismissal; the text selection toolbar stays in
     * popupToolbar, so redisplayToolbar can still re-show it.
     */
    public final void dismissCurrentToolbar() {
        RxUtils.safelyDispose(this.disposable, null, 1);
        PopupToolbar currentToolbar = this.popupToolbar;
        if (currentToolbar != null) {
            currentToolbar.dismiss();
            // Comparing with getPastePopupToolbar() builds the paste toolbar if it was never
            // created.
            if (Intrinsics.areEqual(currentToolbar, getPastePopupToolbar())) {
                this.popupToolbar = null;
            }
        }
    }

    /**
     * Unlike dismissCurrentToolbar, this always clears popupToolbar and leaves any redisplay task
     * in place; if that task runs later, it finds null and does nothing.
     */
    public final void hideToolbar() {
        PopupToolbar currentToolbar = this.popupToolbar;
        if (currentToolbar != null) {
            currentToolbar.dismiss();
        }
        this.popupToolbar = null;
    }

    /**
     * Maps by ordinal: ordinal 1 dismisses the toolbar and records DRAGGING_LEFT, ordinal 2
     * dismisses it and records DRAGGING_RIGHT, and any other ordinal re-shows it for the selection
     * and records NO_DRAG. When the text selection toolbar is disabled, dragStatus is never
     * changed here. The re-show does not update popupToolbar.
     */
    public void onDragStatusChanged(TextSelectionHandles.HandleDragStatus handleDragStatus) {
        PdfTextSelectionPopupToolbar value = this.textSelectionPopupToolbarLazy.getValue();
        if (value != null) {
            int ordinal = handleDragStatus.ordinal();
            if (ordinal == 1) {
                value.dismiss();
                this.dragStatus = TextSelectionHandles.HandleDragStatus.DRAGGING_LEFT;
            } else if (ordinal != 2) {
                value.showForSelectedText();
                this.dragStatus = TextSelectionHandles.HandleDragStatus.NO_DRAG;
            } else {
                value.dismiss();
                this.dragStatus = TextSelectionHandles.HandleDragStatus.DRAGGING_RIGHT;
            }
        }
    }

    /**
     * Disposing the earlier task first means repeated calls keep only the latest one.
     */
    public final void scheduleToolbarRedisplay() {
        RxUtils.safelyDispose(this.disposable, null, 1);
        this.disposable = io.reactivex.c_2.w(this::redisplayToolbar).m(150L, TimeUnit.MILLISECONDS).D();
    }

    public final void setPreparePopupToolbarListener(OnPreparePopupToolbarListener onPreparePopupToolbarListener) {
        this.preparePopupToolbarListener = onPreparePopupToolbarListener;
    }

    /**
     * Shows nothing unless a paste manager exists, it has something to paste, and copy-paste is
     * enabled in the configuration. A new click listener is set on every call, so it carries this
     * tap's page and point.
     */
    public final void showPastePopupToolbar(int pageIndex, float x, float y) {
        PdfFragmentInternal internal = this.pdfFragment.getInternal();
        PasteManager pasteManager = internal.getPasteManager();
        if (pasteManager != null && pasteManager.isPasteAvailable()) {
            PdfConfiguration configuration = this.pdfFragment.getConfiguration();
            if (configuration.isCopyPasteEnabled()) {
                getPastePopupToolbar().setOnPopupToolbarItemClickedListener(new PastePopupItemClickListener(pasteManager, this, x, y, pageIndex));
                PopupToolbar currentToolbar = this.popupToolbar;
                if (currentToolbar != null) {
                    // Dismisses whichever toolbar is current, including the paste toolbar itself,
                    // before it is shown again at the new point and recorded.
                    currentToolbar.dismiss();
                }
                getPastePopupToolbar().show(pageIndex, x, y);
                this.popupToolbar = getPastePopupToolbar();
            }
        }
    }

    /**
     * The prepare listener receives the toolbar after it is bound to the controller and before it
     * is shown. The previous toolbar is dismissed even during a drag, but the new one is shown and
     * recorded only when dragStatus is NO_DRAG; during a drag, popupToolbar still refers to the
     * toolbar that was just dismissed.
     */
    public final void showTextSelectionToolbar(TextSelectionSpecialModeHandler textSelectionSpecialModeHandler) {
        PdfTextSelectionPopupToolbar value = this.textSelectionPopupToolbarLazy.getValue();
        if (value != null) {
            value.bindController(textSelectionSpecialModeHandler);
            OnPreparePopupToolbarListener onPreparePopupToolbarListener = this.preparePopupToolbarListener;
            if (onPreparePopupToolbarListener != null) {
                onPreparePopupToolbarListener.onPrepareTextSelectionPopupToolbar(value);
            }
            PopupToolbar currentToolbar = this.popupToolbar;
            if (currentToolbar != null) {
                currentToolbar.dismiss();
            }
            if (this.dragStatus == TextSelectionHandles.HandleDragStatus.NO_DRAG) {
                value.showForSelectedText();
                this.popupToolbar = value;
            }
        }
    }
}
