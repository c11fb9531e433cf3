/*
 * Opens annotation editors for a fragment, either for a given annotation or restored from saved
 * editor state, and gives each editor it gets a dismiss listener. On dismissal the listener looks
 * up the editor's annotation in the view's current document and sends it to onAnnotationLoaded, or
 * the error to logAnnotationNotFound. When the dismissal flag is set, a note annotation is
 * recorded as a removal edit and deleted from its page, while any other type only has its contents
 * cleared. Either way the annotation is then synced to its native object if attached, and the view
 * is asked to update it.
 */
package com.pspdfkit.internal.views.document;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.internal.AnnotationEditFactory;
import com.pspdfkit.internal.AnnotationEditRecorder;
import com.pspdfkit.internal.PageLayout;
import com.pspdfkit.ui.PdfFragment;
import com.pspdfkit.ui.editor.AnnotationEditor;
import com.pspdfkit.utils.PdfLog;

import java.util.Collections;

class AnnotationEditorLauncher implements AnnotationEditorHandler {
    private final DocumentView documentView;
    /**
     * Passed to every editor created or restored here, and also receives the removal edits for
     * deleted notes.
     */
    private final AnnotationEditRecorder editorState;
    private final PdfFragment pdfFragment;

    private class EditorDismissListener implements AnnotationEditor.OnDismissedListener {
        private EditorDismissListener() {
        }

        private void logAnnotationNotFound(Throwable th) throws Exception {
            PdfLog.d("PSPDFKit.AnnotationEditor", th, "Annotation to remove was not found!");
        }

        @Override
        public void onAnnotationEditorDismissed(AnnotationEditor annotationEditor, boolean z) {
            PdfDocument document = AnnotationEditorLauncher.this.documentView.getDocument();
            // With no document there is nothing to find the annotation in, so the dismissal is
            // ignored.
            if (document != null) {
                annotationEditor.getAnnotation(document).B(annotation -> onAnnotationLoaded(z, document, annotation), this::logAnnotationNotFound);
            }
        }

        // A note annotation is removed entirely; any other annotation only loses its contents.
        private void onAnnotationLoaded(boolean z, PdfDocument pdfDocument, Annotation annotation) throws Exception {
            if (z) {
                if (annotation.getType() == AnnotationType.NOTE) {
                    // The removal is recorded in editorState before the annotation is taken off
                    // its page.
                    AnnotationEditorLauncher.this.editorState.record(AnnotationEditFactory.createRemovalEdit(annotation));
                    pdfDocument.getAnnotationProvider().removeAnnotationFromPage(annotation);
                    PageLayout pageLayout = AnnotationEditorLauncher.this.documentView.getPageLayout(annotation.getPageIndex());
                    // A null layout skips the refresh; the annotation is still removed.
                    if (pageLayout != null) {
                        pageLayout.getPageEditor().refresh();
                    }
                } else {
                    annotation.setContents(null);
                }
            }
            // Runs whether or not z is set, so an attached annotation is always synced after the
            // editor closes.
            if (annotation.isAttached()) {
                annotation.getInternal().synchronizeToNativeObjectIfAttached();
            }
            AnnotationEditorLauncher.this.documentView.updateAnnotations(Collections.singletonList(annotation));
        }
    }

    AnnotationEditorLauncher(DocumentView documentView, PdfFragment pdfFragment, AnnotationEditRecorder editorState) {
        this.documentView = documentView;
        this.pdfFragment = pdfFragment;
        this.editorState = editorState;
    }

    /**
     * Re-creates an editor from the saved editor state and re-attaches the dismiss listener; it is
     * not shown from here, and a null result does nothing.
     */
    public void restoreEditor() {
        AnnotationEditor restoreFromState = AnnotationEditor.restoreFromState(this.pdfFragment, this.editorState);
        if (restoreFromState != null) {
            restoreFromState.setOnDismissedListener(new EditorDismissListener());
        }
    }

    @Override
    public void showAnnotationEditor(Annotation annotation, boolean z) {
        // If forAnnotation returns null, nothing is shown and z is not used.
        AnnotationEditor forAnnotation = AnnotationEditor.forAnnotation(annotation, this.pdfFragment, this.editorState);
        if (forAnnotation != null) {
            forAnnotation.setOnDismissedListener(new EditorDismissListener());
            forAnnotation.show(z);
        }
    }
}
