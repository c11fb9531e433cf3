// Part of the stand-in for the PSPDFKit SDK (not served here): draws a page as a plain placeholder
// (white sheet, grey frame) with its annotations and search hits. The page content is not rendered.
package com.pspdfkit.internal;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.annotations.InkAnnotation;
import com.pspdfkit.annotations.LineAnnotation;
import com.pspdfkit.annotations.TextMarkupAnnotation;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.utils.Size;

import java.util.List;

public final class PagePainter {
    private PagePainter() {
    }

    /**
     * Maps PDF points of the visible rect (top above bottom) onto a width x height area, keeping
     * the proportions and centring.
     */
    public static Matrix pageToView(RectF visible, int width, int height) {
        float vw = Math.abs(visible.width()), vh = Math.abs(visible.top - visible.bottom);
        float scale = Math.min(width / vw, height / vh);
        Matrix matrix = new Matrix();
        matrix.setTranslate(-visible.left, -Math.max(visible.top, visible.bottom));
        matrix.postScale(scale, -scale);
        matrix.postTranslate((width - vw * scale) / 2, (height - vh * scale) / 2);
        return matrix;
    }

    /** Draws the page part in visible; highlights (PDF rects) and label may be null. */
    public static void draw(Canvas canvas, PdfDocument document, int pageIndex, RectF visible, int width, int height,
                            List<RectF> highlights, String label) {
        Matrix matrix = pageToView(visible, width, height);
        Size size = document.getPageSize(pageIndex);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        RectF sheet = map(matrix, new RectF(0, size.height, size.width, 0));
        paint.setColor(Color.WHITE);
        canvas.drawRect(sheet, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.GRAY);
        canvas.drawRect(sheet, paint);
        float scale = matrix.mapRadius(1f);
        for (Annotation annotation : document.getAnnotationProvider().getAnnotationsAsync(pageIndex).blockingFirst()) {
            paint.setColor(annotation.getColor() != 0 ? annotation.getColor() : Color.BLACK);
            paint.setStrokeWidth(Math.max(1f, annotation.getBorderWidth() * scale));
            paint.setStyle(Paint.Style.STROKE);
            AnnotationType type = annotation.getType();
            if (annotation instanceof TextMarkupAnnotation) {
                for (RectF r : ((TextMarkupAnnotation) annotation).getRects()) {
                    RectF v = map(matrix, r);
                    if (type == AnnotationType.HIGHLIGHT) {
                        paint.setStyle(Paint.Style.FILL);
                        canvas.drawRect(v, paint);
                    } else {
                        float y = type == AnnotationType.STRIKEOUT ? v.centerY() : v.bottom;
                        canvas.drawLine(v.left, y, v.right, y, paint);
                    }
                }
            } else if (annotation instanceof InkAnnotation) {
                for (List<PointF> line : ((InkAnnotation) annotation).getLines()) {
                    Path path = new Path();
                    for (int i = 0; i < line.size(); i++) {
                        if (i == 0)
                            path.moveTo(line.get(i).x, line.get(i).y);
                        else
                            path.lineTo(line.get(i).x, line.get(i).y);
                    }
                    path.transform(matrix);
                    canvas.drawPath(path, paint);
                }
            } else if (annotation instanceof LineAnnotation) {
                LineAnnotation lineAnnotation = (LineAnnotation) annotation;
                float[] points = {lineAnnotation.getPoints().first.x, lineAnnotation.getPoints().first.y,
                        lineAnnotation.getPoints().second.x, lineAnnotation.getPoints().second.y};
                matrix.mapPoints(points);
                canvas.drawLine(points[0], points[1], points[2], points[3], paint);
            } else {
                RectF v = map(matrix, annotation.getBoundingBox());
                if (type == AnnotationType.CIRCLE)
                    canvas.drawOval(v, paint);
                else
                    canvas.drawRect(v, paint);
                if (annotation.getContents() != null && type == AnnotationType.FREETEXT) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setTextSize(Math.max(8f, Math.min(v.height() * 0.6f, 12f * scale)));
                    canvas.drawText(annotation.getContents(), v.left + 2, v.bottom - v.height() * 0.3f, paint);
                }
            }
        }
        if (highlights != null) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(90, 255, 200, 0));
            for (RectF r : highlights)
                canvas.drawRect(map(matrix, r), paint);
        }
        if (label != null) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.DKGRAY);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(Math.max(12f, Math.min(width, height) / 20f));
            canvas.drawText(label, sheet.centerX(), sheet.centerY(), paint);
        }
    }

    private static RectF map(Matrix matrix, RectF pdfRect) {
        RectF r = new RectF(pdfRect);
        r.sort();
        matrix.mapRect(r);
        return r;
    }
}
