// Stand-in for the PSPDFKit SDK (not served here): the annotations of one document, kept in memory
// from the ones its PDF holds; PdfDocument.saveIfModified writes them into the PDF. Rule for
// updates: setters on an attached annotation only mark it changed; notifyAnnotationHasChanged then
// reports it once with onAnnotationUpdated. Changes made while onAnnotationCreated is delivered
// belong to the creation.
package com.pspdfkit.annotations;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import io.reactivex.Observable;

public class AnnotationProvider {
    private final List<Annotation> annotations = new ArrayList<>();
    private final Set<OnAnnotationUpdatedListener> listeners = new CopyOnWriteArraySet<>();
    volatile boolean modified;

    /** The provider of a document starts with the annotations read from it. */
    public AnnotationProvider(List<Annotation> saved) {
        annotations.addAll(saved);
        for (Annotation annotation : annotations)
            annotation.provider = this;
    }

    public interface OnAnnotationUpdatedListener {
        void onAnnotationCreated(Annotation annotation);

        void onAnnotationUpdated(Annotation annotation);

        void onAnnotationRemoved(Annotation annotation);

        void onAnnotationZOrderChanged(int pageIndex, List<Annotation> oldOrder, List<Annotation> newOrder);
    }

    public void addOnAnnotationUpdatedListener(OnAnnotationUpdatedListener listener) {
        listeners.add(listener);
    }

    public void removeOnAnnotationUpdatedListener(OnAnnotationUpdatedListener listener) {
        listeners.remove(listener);
    }

    public void addAnnotationToPage(Annotation annotation) {
        if (annotation.provider != null)
            throw new IllegalStateException("Annotation is already attached to a document");
        synchronized (annotations) {
            annotations.add(annotation);
        }
        annotation.provider = this;
        modified = true;
        for (OnAnnotationUpdatedListener listener : listeners)
            listener.onAnnotationCreated(annotation);
        annotation.changed = false;
    }

    public void removeAnnotationFromPage(Annotation annotation) {
        boolean removed;
        synchronized (annotations) {
            removed = annotation.provider == this && annotations.remove(annotation);
        }
        if (!removed)
            return;
        annotation.provider = null;
        modified = true;
        for (OnAnnotationUpdatedListener listener : listeners)
            listener.onAnnotationRemoved(annotation);
    }

    /** Emits a new list of the page's annotations to each subscriber. */
    public Observable<List<Annotation>> getAnnotationsAsync(int pageIndex) {
        return Observable.fromCallable(() -> {
            List<Annotation> list = new ArrayList<>();
            synchronized (annotations) {
                for (Annotation annotation : annotations)
                    if (annotation.getPageIndex() == pageIndex)
                        list.add(annotation);
            }
            return list;
        });
    }

    public boolean hasUnsavedChanges() {
        return modified;
    }

    /** Reports an attached annotation changed since it was added or last reported. */
    public void notifyAnnotationHasChanged(Annotation annotation) {
        if (annotation.provider != this || !annotation.changed)
            return;
        annotation.changed = false;
        for (OnAnnotationUpdatedListener listener : listeners)
            listener.onAnnotationUpdated(annotation);
    }

    /** All the annotations, for writing them into the document. */
    public List<Annotation> all() {
        synchronized (annotations) {
            return new ArrayList<>(annotations);
        }
    }

    /** The document was written with all() of the annotations. */
    public void markSaved() {
        modified = false;
    }
}
