// Part of the stand-in for the PSPDFKit SDK (not served here): reads the annotations of the kinds
// the stand-in knows from the pages of a PDF (Apache PDFBox), and writes them back in their place.
// Annotations of other kinds (links, form fields, ...) are kept as they are.
package com.pspdfkit.annotations;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PdfAnnotations {
    private static final List<String> SUBTYPES = Arrays.asList("Text", "Ink", "Highlight", "StrikeOut", "Underline",
            "Squiggly", "Line", "FreeText", "Circle", "Square");
    private static final AnnotationType[] TYPES = {AnnotationType.NOTE, AnnotationType.INK, AnnotationType.HIGHLIGHT,
            AnnotationType.STRIKEOUT, AnnotationType.UNDERLINE, AnnotationType.SQUIGGLY, AnnotationType.LINE,
            AnnotationType.FREETEXT, AnnotationType.CIRCLE, AnnotationType.SQUARE};
    private static final String[] LINE_ENDS = {"None", "Square", "Circle", "Diamond", "OpenArrow", "ClosedArrow", "Butt",
            "ROpenArrow", "RClosedArrow", "Slash"};

    private PdfAnnotations() {
    }

    /** The known annotations of every page, in page order. */
    public static List<Annotation> read(PDDocument pdf) throws IOException {
        List<Annotation> list = new ArrayList<>();
        for (int page = 0; page < pdf.getNumberOfPages(); page++)
            for (PDAnnotation a : pdf.getPage(page).getAnnotations()) {
                int type = SUBTYPES.indexOf(a.getSubtype());
                // Only the ten subtypes in SUBTYPES become Annotation objects here; PSPDFKit also
                // hands out links, form widgets and other kinds, which this stub leaves in the PDF
                // where the provider never sees them.
                if (type >= 0)
                    list.add(fromPdf(page, TYPES[type], a.getCOSObject()));
            }
        return list;
    }

    /** Replaces the known annotations of each page by the given ones. */
    public static void write(PDDocument pdf, List<Annotation> annotations) throws IOException {
        for (int page = 0; page < pdf.getNumberOfPages(); page++) {
            PDPage p = pdf.getPage(page);
            List<PDAnnotation> kept = new ArrayList<>();
            for (PDAnnotation a : p.getAnnotations())
                if (!SUBTYPES.contains(a.getSubtype()))
                    kept.add(a);
            for (Annotation annotation : annotations)
                if (annotation.getPageIndex() == page)
                    kept.add(PDAnnotation.createAnnotation(toPdf(annotation)));
            p.setAnnotations(kept);
        }
    }

    private static Annotation fromPdf(int page, AnnotationType type, COSDictionary d) {
        RectF box = rect(floats(d, COSName.RECT));
        float[] q = floats(d, COSName.getPDFName("QuadPoints"));
        List<RectF> rects = new ArrayList<>();
        for (int i = 0; i + 7 < q.length; i += 8)
            rects.add(rect(new float[]{q[4], q[5], q[2], q[3]}));
        Annotation a;
        switch (type) {
            case INK:
                InkAnnotation ink = new InkAnnotation(page);
                List<List<PointF>> lines = new ArrayList<>();
                COSArray inkList = (COSArray) d.getDictionaryObject(COSName.getPDFName("InkList"));
                for (int i = 0; inkList != null && i < inkList.size(); i++) {
                    float[] xy = ((COSArray) inkList.getObject(i)).toFloatArray();
                    List<PointF> line = new ArrayList<>();
                    for (int n = 0; n + 1 < xy.length; n += 2)
                        line.add(new PointF(xy[n], xy[n + 1]));
                    lines.add(line);
                }
                ink.setLines(lines);
                a = ink;
                break;
            case HIGHLIGHT:
                a = new HighlightAnnotation(page, rects);
                break;
            case STRIKEOUT:
                a = new StrikeOutAnnotation(page, rects);
                break;
            case UNDERLINE:
                a = new UnderlineAnnotation(page, rects);
                break;
            case SQUIGGLY:
                a = new SquigglyAnnotation(page, rects);
                break;
            case LINE:
                float[] l = Arrays.copyOf(floats(d, COSName.L), 4);
                LineAnnotation line = new LineAnnotation(page, new PointF(l[0], l[1]), new PointF(l[2], l[3]));
                COSArray le = (COSArray) d.getDictionaryObject(COSName.LE);
                if (le != null && le.size() == 2)
                    line.setLineEnds(lineEnd(le.getName(0)), lineEnd(le.getName(1)));
                a = line;
                break;
            case NOTE:
                a = new NoteAnnotation(page, box, d.getString(COSName.CONTENTS), d.getNameAsString(COSName.NAME));
                break;
            case FREETEXT:
                FreeTextAnnotation text = new FreeTextAnnotation(page, box, d.getString(COSName.CONTENTS));
                text.setTextStrokeColor(color(floats(d, COSName.getPDFName("TextColor")), 1f));
                a = text;
                break;
            case CIRCLE:
                a = new CircleAnnotation(page, box);
                break;
            default:
                a = new SquareAnnotation(page, box);
        }
        a.setName(d.getString(COSName.NM));
        a.setContents(d.getString(COSName.CONTENTS));
        a.setColor(color(floats(d, COSName.C), d.getFloat(COSName.CA, 1f)));
        a.setBorderColor(color(floats(d, COSName.IC), 1f));
        COSDictionary bs = (COSDictionary) d.getDictionaryObject(COSName.BS);
        if (bs != null)
            a.setBorderWidth(bs.getFloat(COSName.W, 1f));
        a.setBoundingBox(box);
        return a;
    }

    private static COSDictionary toPdf(Annotation a) {
        // No appearance stream (AP) is written, unlike PSPDFKit, which generates one when it saves
        // annotations, so how these annotations are drawn is left to whatever program renders the
        // PDF.
        COSDictionary d = new COSDictionary();
        d.setName(COSName.TYPE, "Annot");
        d.setName(COSName.SUBTYPE, SUBTYPES.get(Arrays.asList(TYPES).indexOf(a.getType())));
        RectF b = a.getBoundingBox();
        b.sort();
        d.setItem(COSName.RECT, new PDRectangle(b.left, b.top, b.width(), b.height()));
        d.setString(COSName.NM, a.getName());
        d.setString(COSName.CONTENTS, a.getContents());
        d.setItem(COSName.C, rgb(a.getColor()));
        d.setFloat(COSName.CA, Color.alpha(a.getColor()) / 255f);
        d.setItem(COSName.IC, rgb(a.getBorderColor()));
        COSDictionary bs = new COSDictionary();
        bs.setFloat(COSName.W, a.getBorderWidth());
        d.setItem(COSName.BS, bs);
        if (a instanceof TextMarkupAnnotation) {
            List<Float> q = new ArrayList<>();
            for (RectF r : ((TextMarkupAnnotation) a).getRects()) {
                r.sort();
                q.addAll(Arrays.asList(r.left, r.bottom, r.right, r.bottom, r.left, r.top, r.right, r.top));
            }
            d.setItem(COSName.getPDFName("QuadPoints"), array(q));
        } else if (a instanceof InkAnnotation) {
            COSArray inkList = new COSArray();
            for (List<PointF> line : ((InkAnnotation) a).getLines()) {
                List<Float> xy = new ArrayList<>();
                for (PointF p : line)
                    xy.addAll(Arrays.asList(p.x, p.y));
                inkList.add(array(xy));
            }
            d.setItem(COSName.getPDFName("InkList"), inkList);
        } else if (a instanceof LineAnnotation) {
            LineAnnotation line = (LineAnnotation) a;
            d.setItem(COSName.L, array(Arrays.asList(line.getPoints().first.x, line.getPoints().first.y,
                    line.getPoints().second.x, line.getPoints().second.y)));
            COSArray le = new COSArray();
            le.add(COSName.getPDFName(LINE_ENDS[line.getLineEnds().first.ordinal()]));
            le.add(COSName.getPDFName(LINE_ENDS[line.getLineEnds().second.ordinal()]));
            d.setItem(COSName.LE, le);
        } else if (a instanceof NoteAnnotation && ((NoteAnnotation) a).iconName != null) {
            d.setName(COSName.NAME, ((NoteAnnotation) a).iconName);
        } else if (a instanceof FreeTextAnnotation) {
            d.setItem(COSName.getPDFName("TextColor"), rgb(((FreeTextAnnotation) a).getTextStrokeColor()));
        }
        return d;
    }

    private static float[] floats(COSDictionary d, COSName key) {
        COSArray a = d.getCOSArray(key);
        return a != null ? a.toFloatArray() : new float[0];
    }

    private static RectF rect(float[] r) {
        if (r.length < 4)
            return new RectF();
        return new RectF(Math.min(r[0], r[2]), Math.max(r[1], r[3]), Math.max(r[0], r[2]), Math.min(r[1], r[3]));
    }

    private static COSArray rgb(int color) {
        return new PDColor(new float[]{Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f},
                PDDeviceRGB.INSTANCE).toCOSArray();
    }

    private static int color(float[] c, float alpha) {
        return c.length >= 3 ? Color.argb(Math.round(alpha * 255), Math.round(c[0] * 255), Math.round(c[1] * 255), Math.round(c[2] * 255)) : 0;
    }

    private static COSArray array(List<Float> values) {
        COSArray a = new COSArray();
        for (Float v : values)
            a.add(new COSFloat(v));
        return a;
    }

    private static LineEndType lineEnd(String name) {
        int i = Arrays.asList(LINE_ENDS).indexOf(name);
        return i >= 0 ? LineEndType.values()[i] : LineEndType.NONE;
    }
}
