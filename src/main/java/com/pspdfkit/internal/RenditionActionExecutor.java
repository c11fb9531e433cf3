/*
 * Handles rendition actions by requesting the action's screen annotation from the document view's
 * current document, with the main-thread scheduler, a success consumer and a shared error consumer
 * passed to the returned async result.
 */
package com.pspdfkit.internal;

import com.pspdfkit.annotations.actions.Action;
import com.pspdfkit.annotations.actions.ActionSender;
import com.pspdfkit.annotations.actions.RenditionAction;
import com.pspdfkit.internal.views.document.DocumentView;

import io.reactivex.android.schedulers.AndroidSchedulers;

public final class RenditionActionExecutor implements ActionExecutor {
    private final DocumentView documentView;

    public RenditionActionExecutor(DocumentView documentView) {
        this.documentView = documentView;
    }

    /**
     * Static accessor that lets code outside this class reach the private document view.
     */
    public static final DocumentView getDocumentView(RenditionActionExecutor executor) {
        return executor.documentView;
    }

    @Override
    public boolean executeAction(Action action, ActionSender actionSender) {
        // Any other Action subtype throws ClassCastException here.
        RenditionAction renditionAction = (RenditionAction) action;
        InternalPdfDocument document = this.documentView.getDocument();
        // Without a loaded document there is nothing to look the screen annotation up in, so the
        // action is reported as not handled.
        if (document == null) {
            return false;
        }
        renditionAction.getScreenAnnotationAsync(document).w(AndroidSchedulers.mainThread()).B(new ScreenAnnotationConsumer<>(this, renditionAction), ScreenAnnotationErrorConsumer.INSTANCE);
        // true only means the lookup was started; its outcome goes to the consumers, not to this
        // return value.
        return true;
    }
}
