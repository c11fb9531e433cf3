// Stand-in for the PSPDFKit SDK (not served here): the document view of a PdfActivity. It shows the
// current page as a plain placeholder (com.pspdfkit.internal.PagePainter), keeps the page index and
// the visible part of the page (PDF points, top above bottom), and tells the listeners added to it.
// Page changes, zooms and scrolls are reported posted, as after the view has moved. While annotations
// are edited, a stroke drawn on the page becomes an ink annotation (the editing tools' ink pen).
package com.pspdfkit.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.pspdfkit.R;
import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationProvider;
import com.pspdfkit.annotations.InkAnnotation;
import com.pspdfkit.configuration.PdfConfiguration;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.internal.PagePainter;
import com.pspdfkit.listeners.DocumentListener;
import com.pspdfkit.listeners.scrolling.DocumentScrollListener;
import com.pspdfkit.listeners.scrolling.ScrollState;
import com.pspdfkit.ui.search.SearchResultHighlighter;
import com.pspdfkit.utils.Size;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * This stub is a plain class rather than an Android fragment as in the SDK: the host takes its
 * view from getView and drives loading through setDocument and the dispatch methods, and pages are
 * drawn as placeholders instead of being rendered.
 */
public class PdfFragment {
    private final PdfConfiguration configuration;
    private final Handler handler;
    private final PageView view;
    private final Set<DocumentListener> documentListeners = new CopyOnWriteArraySet<>();
    private final Set<AnnotationProvider.OnAnnotationUpdatedListener> annotationListeners = new CopyOnWriteArraySet<>();
    private final Set<DocumentScrollListener> scrollListeners = new CopyOnWriteArraySet<>();
    private final List<SearchResultHighlighter> highlighters = new ArrayList<>();
    private final AnnotationProvider.OnAnnotationUpdatedListener forwarder = new AnnotationProvider.OnAnnotationUpdatedListener() {
        @Override
        public void onAnnotationCreated(Annotation annotation) {
            for (AnnotationProvider.OnAnnotationUpdatedListener l : annotationListeners)
                l.onAnnotationCreated(annotation);
            view.invalidate();
        }

        @Override
        public void onAnnotationUpdated(Annotation annotation) {
            for (AnnotationProvider.OnAnnotationUpdatedListener l : annotationListeners)
                l.onAnnotationUpdated(annotation);
        }

        @Override
        public void onAnnotationRemoved(Annotation annotation) {
            for (AnnotationProvider.OnAnnotationUpdatedListener l : annotationListeners)
                l.onAnnotationRemoved(annotation);
            view.invalidate();
        }

        @Override
        public void onAnnotationZOrderChanged(int pageIndex, List<Annotation> oldOrder, List<Annotation> newOrder) {
            for (AnnotationProvider.OnAnnotationUpdatedListener l : annotationListeners)
                l.onAnnotationZOrderChanged(pageIndex, oldOrder, newOrder);
        }
    };
    private PdfDocument document;
    private int pageIndex;
    private int reportedPage = -1;
    private RectF visible = new RectF();
    private boolean drawing;
    private List<PointF> stroke;

    PdfFragment(Context context, PdfConfiguration configuration, Handler handler) {
        this.configuration = configuration;
        this.handler = handler;
        view = new PageView(context);
    }

    View getView() {
        return view;
    }

    /** A new document (or none): shown from pageIndex, or from its first page when that is past its end. */
    void setDocument(PdfDocument document, int pageIndex) {
        if (this.document != null)
            this.document.getAnnotationProvider().removeOnAnnotationUpdatedListener(forwarder);
        this.document = document;
        this.pageIndex = pageIndex;
        reportedPage = -1;
        if (document == null)
            return;
        document.getAnnotationProvider().addOnAnnotationUpdatedListener(forwarder);
        if (pageIndex < 0 || pageIndex >= document.getPageCount())
            this.pageIndex = 0;
        showWholePage();
    }

    void setDrawing(boolean drawing) {
        this.drawing = drawing;
    }

    void dispatchLoaded() {
        for (DocumentListener l : documentListeners)
            l.onDocumentLoaded(document);
        postPageChange();
    }

    void dispatchLoadFailed(Throwable exception) {
        for (DocumentListener l : documentListeners)
            l.onDocumentLoadFailed(exception);
    }

    /** The document shown, or null before it is loaded. */
    public PdfDocument getDocument() {
        return document;
    }

    public PdfConfiguration getConfiguration() {
        return configuration;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    /** An index outside the document is ignored; before loading it picks the first page shown. */
    public void setPageIndex(int pageIndex) {
        if (document == null) {
            this.pageIndex = pageIndex;
            return;
        }
        if (pageIndex < 0 || pageIndex >= document.getPageCount() || pageIndex == this.pageIndex)
            return;
        this.pageIndex = pageIndex;
        showWholePage();
        postPageChange();
    }

    /**
     * This stub accepts only a SearchResultHighlighter, while the SDK method takes any drawable
     * provider.
     */
    public void addDrawableProvider(SearchResultHighlighter highlighter) {
        highlighters.add(highlighter);
        highlighter.setOnChange(view::invalidate);
        view.invalidate();
    }

    public void notifyAnnotationHasChanged(Annotation annotation) {
        if (document != null)
            document.getAnnotationProvider().notifyAnnotationHasChanged(annotation);
        view.invalidate();
    }

    /** The visible part of the page, or an empty rect for a page not shown. */
    public void getVisiblePdfRect(RectF out, int pageIndex) {
        if (document != null && pageIndex == this.pageIndex)
            out.set(visible);
        else
            out.setEmpty();
    }

    /** Shows rect (PDF points) as large as fits. */
    public void zoomTo(RectF rect, int pageIndex, long duration) {
        if (document == null)
            return;
        setPageIndex(pageIndex);
        Size size = document.getPageSize(this.pageIndex);
        RectF target = new RectF(rect);
        target.sort();
        float scale = Math.min(size.width / Math.max(1f, target.width()), size.height / Math.max(1f, target.height()));
        // The duration argument is ignored here, so the view jumps to the rect at once, whereas
        // the SDK animates the zoom over that many milliseconds.
        show(target.centerX(), target.centerY(), scale);
        postZoom(scale);
    }

    /** Zooms to scale (1 shows the whole page) around the point x, y of the view. */
    public void zoomTo(int x, int y, int pageIndex, float scale, long duration) {
        if (document == null)
            return;
        setPageIndex(pageIndex);
        PointF point = new PointF(x, y);
        convertViewPointToPdfPoint(point, this.pageIndex);
        show(point.x, point.y, scale);
        postZoom(scale);
    }

    /** Moves the visible part, at its size, to centre on rect (PDF points). */
    public void scrollTo(RectF rect, int pageIndex, long duration, boolean zoom) {
        if (document == null)
            return;
        setPageIndex(pageIndex);
        if (zoom) {
            zoomTo(rect, pageIndex, duration);
            return;
        }
        Size size = document.getPageSize(this.pageIndex);
        // As with zoomTo, the duration is ignored here and the view moves at once instead of
        // scrolling animated.
        show(rect.centerX(), rect.centerY(), size.width / Math.max(1f, visible.width()));
        postScroll();
    }

    /** Turns a point of the view into PDF points of the page shown. */
    public void convertViewPointToPdfPoint(PointF point, int pageIndex) {
        if (document == null || view.getWidth() == 0 || view.getHeight() == 0)
            return;
        Matrix inverse = new Matrix();
        // The pageIndex argument is ignored in this stub: the point is always mapped against the
        // visible part of the page currently shown, unlike the SDK, which converts for the page it
        // is given.
        PagePainter.pageToView(visible, view.getWidth(), view.getHeight()).invert(inverse);
        float[] xy = {point.x, point.y};
        inverse.mapPoints(xy);
        point.set(xy[0], xy[1]);
    }

    public void addDocumentListener(DocumentListener listener) {
        documentListeners.add(listener);
    }

    public void removeDocumentListener(DocumentListener listener) {
        documentListeners.remove(listener);
    }

    public void addOnAnnotationUpdatedListener(AnnotationProvider.OnAnnotationUpdatedListener listener) {
        annotationListeners.add(listener);
    }

    public void removeOnAnnotationUpdatedListener(AnnotationProvider.OnAnnotationUpdatedListener listener) {
        annotationListeners.remove(listener);
    }

    public void addDocumentScrollListener(DocumentScrollListener listener) {
        scrollListeners.add(listener);
    }

    public void removeDocumentScrollListener(DocumentScrollListener listener) {
        scrollListeners.remove(listener);
    }

    private void showWholePage() {
        Size size = document.getPageSize(pageIndex);
        visible = new RectF(0, size.height, size.width, 0);
        view.invalidate();
    }

    /** Visible part of scale times less than the page around cx, cy, kept on the page. */
    private void show(float cx, float cy, float scale) {
        Size size = document.getPageSize(pageIndex);
        scale = Math.max(1f, scale);
        float w = size.width / scale, h = size.height / scale;
        float left = Math.max(0, Math.min(cx - w / 2, size.width - w));
        float bottom = Math.max(0, Math.min(cy - h / 2, size.height - h));
        visible = new RectF(left, bottom + h, left + w, bottom);
        view.invalidate();
    }

    /** One onPageChanged per page reached, reported after the call that changed it. */
    private void postPageChange() {
        handler.post(() -> {
            if (document == null || reportedPage == pageIndex)
                return;
            reportedPage = pageIndex;
            for (DocumentListener l : documentListeners)
                l.onPageChanged(document, pageIndex);
        });
        postScroll();
    }

    private void postZoom(float scale) {
        int page = pageIndex;
        handler.post(() -> {
            if (document == null)
                return;
            for (DocumentListener l : documentListeners)
                l.onDocumentZoomed(document, page, scale);
        });
        postScroll();
    }

    private void postScroll() {
        handler.post(() -> {
            if (document == null)
                return;
            Size size = document.getPageSize(pageIndex);
            float scale = view.getWidth() / Math.max(1f, visible.width());
            int x = (int) (visible.left * scale), y = (int) ((size.height - visible.top) * scale);
            int extentX = (int) (visible.width() * scale), extentY = (int) ((visible.top - visible.bottom) * scale);
            for (DocumentScrollListener l : scrollListeners)
                l.onDocumentScrolled(this, x, y, (int) (size.width * scale) - extentX, (int) (size.height * scale) - extentY, extentX, extentY);
            // This stub only ever reports IDLE, right after each move; the SDK also reports the
            // dragging and settling states while the user scrolls.
            for (DocumentScrollListener l : scrollListeners)
                l.onScrollStateChanged(this, ScrollState.IDLE);
        });
    }

    /** The page shown as a plain placeholder; a tap is reported as a page click, else a document click. */
    private class PageView extends View {
        PageView(Context context) {
            super(context);
            setBackgroundColor(Color.LTGRAY);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (document == null || getWidth() == 0 || getHeight() == 0)
                return;
            List<RectF> rects = new ArrayList<>();
            for (SearchResultHighlighter highlighter : highlighters)
                rects.addAll(highlighter.getRects(pageIndex));
            String label = getContext().getString(R.string.pspdf__page_label, pageIndex + 1, document.getPageCount());
            PagePainter.draw(canvas, document, pageIndex, visible, getWidth(), getHeight(), rects, label);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (document == null)
                return false;
            if (drawing) {
                draw(event);
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                PointF point = new PointF(event.getX(), event.getY());
                convertViewPointToPdfPoint(point, pageIndex);
                Annotation clicked = null;
                for (Annotation annotation : document.getAnnotationProvider().getAnnotationsAsync(pageIndex).blockingFirst()) {
                    RectF box = annotation.getBoundingBox();
                    box.sort();
                    if (box.contains(point.x, point.y))
                        clicked = annotation;
                }
                boolean handled = false;
                for (DocumentListener l : documentListeners)
                    if (!handled)
                        handled = l.onPageClick(document, pageIndex, event, point, clicked);
                for (DocumentListener l : documentListeners)
                    if (!handled)
                        handled = l.onDocumentClick();
                performClick();
            }
            return true;
        }

        /** The ink pen: the points of one stroke, in PDF points, make one ink annotation. */
        private void draw(MotionEvent event) {
            PointF point = new PointF(event.getX(), event.getY());
            convertViewPointToPdfPoint(point, pageIndex);
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
                stroke = new ArrayList<>();
            if (stroke == null)
                return;
            stroke.add(point);
            if (event.getActionMasked() != MotionEvent.ACTION_UP)
                return;
            InkAnnotation ink = new InkAnnotation(pageIndex);
            // The colour and line width are fixed in this stub rather than taken from the ink
            // tool's settings as in the SDK.
            ink.setColor(Color.BLUE);
            ink.setLineWidth(2f);
            ink.setLines(Collections.singletonList(stroke));
            stroke = null;
            document.getAnnotationProvider().addAnnotationToPage(ink);
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }
    }
}
