/*
 * Keeps six listener collections, for creation mode, creation settings, editing mode, selection,
 * deselection and annotation updates, and sends each event to every listener in the matching
 * collection. Mode and selection notifications are checked with ThreadUtils.ensureUiThread to be
 * on the UI thread. Update events come from the current document's annotation provider: the
 * dispatcher is itself a provider listener, and it adds or removes itself depending on whether any
 * update listeners are registered, checked again on setDocument and through the change callback of
 * the update collection. Provider callbacks that arrive off the UI thread are reposted to a
 * main-looper Handler, and clearListeners empties every collection and drops those pending posts.
 */
package com.pspdfkit.internal.views.document;

import android.os.Handler;
import android.os.Looper;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationProvider;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.internal.AnnotationListenerManager;
import com.pspdfkit.internal.ListenerCollection;
import com.pspdfkit.internal.ThreadUtils;
import com.pspdfkit.ui.special_mode.controller.AnnotationCreationController;
import com.pspdfkit.ui.special_mode.controller.AnnotationEditingController;
import com.pspdfkit.ui.special_mode.controller.AnnotationSelectionController;
import com.pspdfkit.ui.special_mode.manager.AnnotationManager;

import java.util.Iterator;
import java.util.List;

public class AnnotationListenerDispatcher implements AnnotationListenerManager, AnnotationProvider.OnAnnotationUpdatedListener {
    private final ListenerCollection<AnnotationManager.OnAnnotationCreationModeChangeListener> creationModeListeners = new ListenerCollection<>();
    private final ListenerCollection<AnnotationManager.OnAnnotationCreationModeSettingsChangeListener> creationModeSettingsListeners = new ListenerCollection<>();
    private final ListenerCollection<AnnotationManager.OnAnnotationDeselectedListener> deselectedListeners = new ListenerCollection<>();
    private final ListenerCollection<AnnotationManager.OnAnnotationEditingModeChangeListener> editingModeListeners = new ListenerCollection<>();
    private final ListenerCollection<AnnotationManager.OnAnnotationSelectedListener> selectedListeners = new ListenerCollection<>();
    /**
     * Document whose annotation provider this dispatcher may be registered with; null until
     * setDocument is called.
     */
    private PdfDocument document;
    /**
     * Bound to the main looper, so posted runnables run on the UI thread in the order they were
     * posted.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Unlike the other collections, this one is given onUpdatedListenersChanged as its callback,
     * which ties provider registration to whether it holds any listeners.
     */
    private final ListenerCollection<AnnotationProvider.OnAnnotationUpdatedListener> updatedListeners = new ListenerCollection<>(this::onUpdatedListenersChanged);

    @Override
    public void addOnAnnotationCreationModeChangeListener(AnnotationManager.OnAnnotationCreationModeChangeListener annotationCreationModeChangeListener) {
        this.creationModeListeners.addListener(annotationCreationModeChangeListener);
    }

    @Override
    public void addOnAnnotationCreationModeSettingsChangeListener(AnnotationManager.OnAnnotationCreationModeSettingsChangeListener annotationCreationModeSettingsChangeListener) {
        this.creationModeSettingsListeners.addListener(annotationCreationModeSettingsChangeListener);
    }

    @Override
    public void addOnAnnotationDeselectedListener(AnnotationManager.OnAnnotationDeselectedListener onAnnotationDeselectedListener) {
        this.deselectedListeners.addListener(onAnnotationDeselectedListener);
    }

    @Override
    public void addOnAnnotationEditingModeChangeListener(AnnotationManager.OnAnnotationEditingModeChangeListener onAnnotationEditingModeChangeListener) {
        this.editingModeListeners.addListener(onAnnotationEditingModeChangeListener);
    }

    @Override
    public void addOnAnnotationSelectedListener(AnnotationManager.OnAnnotationSelectedListener onAnnotationSelectedListener) {
        this.selectedListeners.addListener(onAnnotationSelectedListener);
    }

    @Override
    public void addOnAnnotationUpdatedListener(AnnotationProvider.OnAnnotationUpdatedListener onAnnotationUpdatedListener) {
        // Through the collection's callback, this can register the dispatcher with the current
        // document's annotation provider.
        this.updatedListeners.addListener(onAnnotationUpdatedListener);
    }

    /**
     * removeCallbacksAndMessages(null) matches every posted item, so update dispatches queued from
     * background threads never reach listeners after clearing.
     */
    public void clearListeners() {
        this.updatedListeners.clear();
        this.creationModeListeners.clear();
        this.creationModeSettingsListeners.clear();
        this.editingModeListeners.clear();
        this.selectedListeners.clear();
        this.deselectedListeners.clear();
        this.mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Like the other notify methods, it checks the UI thread first, then calls listeners in the
     * collection's iteration order with the same arguments.
     */
    public void notifyAnnotationCreationModeSettingsChanged(AnnotationCreationController annotationCreationController) {
        ThreadUtils.ensureUiThread("Annotation listeners touched on non ui thread.");
        Iterator<AnnotationManager.OnAnnotationCreationModeSettingsChangeListener> it = this.creationModeSettingsListeners.iterator();
        while (it.hasNext()) {
            it.next().onAnnotationCreationModeSettingsChange(annotationCreationController);
        }
    }

    public void notifyAnnotationDeselected(Annotation annotation, boolean z) {
        ThreadUtils.ensureUiThread("Annotation listeners touched on non ui thread.");
        Iterator<AnnotationManager.OnAnnotationDeselectedListener> it = this.deselectedListeners.iterator();
        while (it.hasNext()) {
            it.next().onAnnotationDeselected(annotation, z);
        }
    }

    public void notifyAnnotationSelected(Annotation annotation, boolean z) {
        ThreadUtils.ensureUiThread("Annotation listeners touched on non ui thread.");
        Iterator<AnnotationManager.OnAnnotationSelectedListener> it = this.selectedListeners.iterator();
        while (it.hasNext()) {
            it.next().onAnnotationSelected(annotation, z);
        }
    }

    public void notifyChangeAnnotationCreationMode(AnnotationCreationController annotationCreationController) {
        ThreadUtils.ensureUiThread("Annotation listeners touched on non ui thread.");
        Iterator<AnnotationManager.OnAnnotationCreationModeChangeListener> it = this.creationModeListeners.iterator();
        while (it.hasNext()) {
            it.next().onChangeAnnotationCreationMode(annotationCreationController);
        }
    }

    public void notifyChangeAnnotationEditingMode(AnnotationEditingController annotationEditingController) {
        ThreadUtils.ensureUiThread("Annotation listeners touched on non ui thread.");
        Iterator<AnnotationManager.OnAnnotationEditingModeChangeListener> it = this.editingModeListeners.iterator();
        while (it.hasNext()) {
            it.next().onChangeAnnotationEditingMode(annotationEditingController);
        }
    }

    /**
     * Enter, change and exit creation-mode events all share creationModeListeners, each calling a
     * different method on the same listeners.
     */
    public void notifyEnterAnnotationCreationMode(AnnotationCreationController annotationCreationController) {
        ThreadUtils.ensureUiThread("Annotation listeners touched on non ui thread.");
        Iterator<AnnotationManager.OnAnnotationCreationModeChangeListener> it = this.creationModeListeners.iterator();
        while (it.hasNext()) {
            it.next().onEnterAnnotationCreationMode(annotationCreationController);
        }
    }

    /**
     * Enter, change and exit editing-mode events all share editingModeListeners, each calling a
     * different method on the same listeners.
     */
    public void notifyEnterAnnotationEditingMode(AnnotationEditingController annotationEditingController) {
        ThreadUtils.ensureUiThread("Annotation listeners touched on non ui thread.");
        Iterator<AnnotationManager.OnAnnotationEditingModeChangeListener> it = this.editingModeListeners.iterator();
        while (it.hasNext()) {
            it.next().onEnterAnnotationEditingMode(annotationEditingController);
        }
    }

    public void notifyExitAnnotationCreationMode(AnnotationCreationController annotationCreationController) {
        ThreadUtils.ensureUiThread("Annotation listeners touched on non ui thread.");
        Iterator<AnnotationManager.OnAnnotationCreationModeChangeListener> it = this.creationModeListeners.iterator();
        while (it.hasNext()) {
            it.next().onExitAnnotationCreationMode(annotationCreationController);
        }
    }

    public void notifyExitAnnotationEditingMode(AnnotationEditingController annotationEditingController) {
        ThreadUtils.ensureUiThread("Annotation listeners touched on non ui thread.");
        Iterator<AnnotationManager.OnAnnotationEditingModeChangeListener> it = this.editingModeListeners.iterator();
        while (it.hasNext()) {
            it.next().onExitAnnotationEditingMode(annotationEditingController);
        }
    }

    /**
     * Works as a veto chain: the first listener that returns false ends the loop and the result is
     * false, so later listeners are not asked. With no listeners, or all of them returning true,
     * the result is true. Example: listeners that return true, false, true give false, and the
     * third is never called.
     */
    public boolean notifyPrepareAnnotationSelection(AnnotationSelectionController annotationSelectionController, Annotation annotation, boolean z) {
        ThreadUtils.ensureUiThread("Annotation listeners touched on non ui thread.");
        Iterator<AnnotationManager.OnAnnotationSelectedListener> it = this.selectedListeners.iterator();
        while (it.hasNext()) {
            if (!it.next().onPrepareAnnotationSelection(annotationSelectionController, annotation, z)) {
                return false;
            }
        }
        return true;
    }

    /**
     * On the UI thread, listeners are called directly and synchronously. Otherwise the annotation
     * is captured in a runnable posted to the main handler, and the same loop runs later, after
     * this call has returned.
     */
    @Override
    public void onAnnotationCreated(Annotation annotation) {
        if (ThreadUtils.isUiThread()) {
            Iterator<AnnotationProvider.OnAnnotationUpdatedListener> it = this.updatedListeners.iterator();
            while (it.hasNext()) {
                it.next().onAnnotationCreated(annotation);
            }
            return;
        }
        // Re-dispatch on the main thread.
        Handler handler = this.mainHandler;
        // The posted lambda reads updatedListeners only when it runs, so listeners added or
        // removed in the meantime are reflected.
        handler.post(() -> dispatchAnnotationCreated(annotation));
    }

    @Override
    public void onAnnotationRemoved(Annotation annotation) {
        // Same thread rule as onAnnotationCreated: direct on the UI thread, posted otherwise.
        if (ThreadUtils.isUiThread()) {
            Iterator<AnnotationProvider.OnAnnotationUpdatedListener> it = this.updatedListeners.iterator();
            while (it.hasNext()) {
                it.next().onAnnotationRemoved(annotation);
            }
            return;
        }
        Handler handler = this.mainHandler;
        handler.post(() -> dispatchAnnotationRemoved(annotation));
    }

    @Override
    public void onAnnotationUpdated(Annotation annotation) {
        // Same thread rule as onAnnotationCreated: direct on the UI thread, posted otherwise.
        if (ThreadUtils.isUiThread()) {
            Iterator<AnnotationProvider.OnAnnotationUpdatedListener> it = this.updatedListeners.iterator();
            while (it.hasNext()) {
                it.next().onAnnotationUpdated(annotation);
            }
            return;
        }
        Handler handler = this.mainHandler;
        handler.post(() -> dispatchAnnotationUpdated(annotation));
    }

    @Override
    public void onAnnotationZOrderChanged(int pageIndex, List<Annotation> list, List<Annotation> list2) {
        // Same thread rule as the other update callbacks; the posted runnable holds the same two
        // list references and page index it was given here.
        if (ThreadUtils.isUiThread()) {
            Iterator<AnnotationProvider.OnAnnotationUpdatedListener> it = this.updatedListeners.iterator();
            while (it.hasNext()) {
                it.next().onAnnotationZOrderChanged(pageIndex, list, list2);
            }
            return;
        }
        Handler handler = this.mainHandler;
        handler.post(() -> dispatchAnnotationZOrderChanged(pageIndex, list, list2));
    }

    @Override
    public void removeOnAnnotationCreationModeChangeListener(AnnotationManager.OnAnnotationCreationModeChangeListener annotationCreationModeChangeListener) {
        this.creationModeListeners.removeListener(annotationCreationModeChangeListener);
    }

    @Override
    public void removeOnAnnotationCreationModeSettingsChangeListener(AnnotationManager.OnAnnotationCreationModeSettingsChangeListener annotationCreationModeSettingsChangeListener) {
        this.creationModeSettingsListeners.removeListener(annotationCreationModeSettingsChangeListener);
    }

    @Override
    public void removeOnAnnotationDeselectedListener(AnnotationManager.OnAnnotationDeselectedListener onAnnotationDeselectedListener) {
        this.deselectedListeners.removeListener(onAnnotationDeselectedListener);
    }

    @Override
    public void removeOnAnnotationEditingModeChangeListener(AnnotationManager.OnAnnotationEditingModeChangeListener onAnnotationEditingModeChangeListener) {
        this.editingModeListeners.removeListener(onAnnotationEditingModeChangeListener);
    }

    @Override
    public void removeOnAnnotationSelectedListener(AnnotationManager.OnAnnotationSelectedListener onAnnotationSelectedListener) {
        this.selectedListeners.removeListener(onAnnotationSelectedListener);
    }

    @Override
    public void removeOnAnnotationUpdatedListener(AnnotationProvider.OnAnnotationUpdatedListener onAnnotationUpdatedListener) {
        // Through the collection's callback, removing the last update listener can unregister the
        // dispatcher from the provider.
        this.updatedListeners.removeListener(onAnnotationUpdatedListener);
    }

    /**
     * The dispatcher unregisters from the previous provider only when the document actually
     * changes, so setting the same document again just re-runs the registration check. Passing
     * null unregisters from the old document and leaves the dispatcher unattached.
     */
    public void setDocument(PdfDocument pdfDocument) {
        PdfDocument previousDocument = this.document;
        if (previousDocument != null && previousDocument != pdfDocument) {
            previousDocument.getAnnotationProvider().removeOnAnnotationUpdatedListener(this);
        }
        this.document = pdfDocument;
        updateAnnotationProviderListener();
    }

    // Only listens to the document's annotation provider while own update listeners are registered.
    private void updateAnnotationProviderListener() {
        PdfDocument pdfDocument = this.document;
        // With no document set, the decision waits until the next setDocument.
        if (pdfDocument != null) {
            if (this.updatedListeners.isEmpty()) {
                pdfDocument.getAnnotationProvider().removeOnAnnotationUpdatedListener(this);
                return;
            }
            pdfDocument.getAnnotationProvider().addOnAnnotationUpdatedListener(this);
        }
    }

    /**
     * Change callback for updatedListeners; the collection argument is not used, because the
     * current state is read again from the field.
     */
    private void onUpdatedListenersChanged(ListenerCollection listeners) {
        updateAnnotationProviderListener();
    }

    /**
     * Main-thread half of onAnnotationCreated's repost; it runs the same loop as the direct path.
     */
    private void dispatchAnnotationCreated(Annotation annotation) {
        Iterator<AnnotationProvider.OnAnnotationUpdatedListener> it = this.updatedListeners.iterator();
        while (it.hasNext()) {
            it.next().onAnnotationCreated(annotation);
        }
    }

    /**
     * Main-thread half of onAnnotationRemoved's repost.
     */
    private void dispatchAnnotationRemoved(Annotation annotation) {
        Iterator<AnnotationProvider.OnAnnotationUpdatedListener> it = this.updatedListeners.iterator();
        while (it.hasNext()) {
            it.next().onAnnotationRemoved(annotation);
        }
    }

    /**
     * Main-thread half of onAnnotationUpdated's repost.
     */
    private void dispatchAnnotationUpdated(Annotation annotation) {
        Iterator<AnnotationProvider.OnAnnotationUpdatedListener> it = this.updatedListeners.iterator();
        while (it.hasNext()) {
            it.next().onAnnotationUpdated(annotation);
        }
    }

    /**
     * Main-thread half of onAnnotationZOrderChanged's repost; it forwards the page index and both
     * lists unchanged.
     */
    private void dispatchAnnotationZOrderChanged(int pageIndex, List list, List list2) {
        Iterator<AnnotationProvider.OnAnnotationUpdatedListener> it = this.updatedListeners.iterator();
        while (it.hasNext()) {
            it.next().onAnnotationZOrderChanged(pageIndex, list, list2);
        }
    }
}
