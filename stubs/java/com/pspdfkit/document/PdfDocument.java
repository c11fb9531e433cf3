// Stand-in for the PSPDFKit SDK (not served here): an open PDF. Apache PDFBox reads the page count,
// sizes and annotations from the bytes of its DataProvider; pages are drawn as plain placeholders with
// their annotations (com.pspdfkit.internal.PagePainter). Annotations and bookmarks are kept in memory;
// saving writes the annotations into the PDF and the PDF back to a WritableDataProvider.
package com.pspdfkit.document;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationProvider;
import com.pspdfkit.annotations.PdfAnnotations;
import com.pspdfkit.bookmarks.BookmarkProvider;
import com.pspdfkit.configuration.rendering.PageRenderConfiguration;
import com.pspdfkit.document.providers.DataProvider;
import com.pspdfkit.document.providers.WritableDataProvider;
import com.pspdfkit.internal.PagePainter;
import com.pspdfkit.utils.Size;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PdfDocument {
    private static final int CHUNK = 1 << 20;

    private final DataProvider dataProvider;
    private byte[] bytes;
    private final String password;
    private final List<Size> pageSizes = new ArrayList<>();
    private final AnnotationProvider annotationProvider;
    private final BookmarkProvider bookmarkProvider = new BookmarkProvider();

    /** Reads the whole document from the provider; fails as PDFBox does on bytes that are no PDF. */
    public PdfDocument(DataProvider dataProvider, String password) throws IOException {
        this.dataProvider = dataProvider;
        long size = dataProvider.getSize();
        if (size <= 0 || size > Integer.MAX_VALUE)
            throw new IOException("Document has no readable content");
        bytes = new byte[(int) size];
        for (int offset = 0; offset < size; ) {
            byte[] chunk = dataProvider.read(Math.min(CHUNK, size - offset), offset);
            if (chunk == null || chunk.length == 0)
                throw new IOException("Document ended after " + offset + " of " + size + " bytes");
            System.arraycopy(chunk, 0, bytes, offset, Math.min(chunk.length, (int) size - offset));
            offset += chunk.length;
        }
        this.password = password != null ? password : "";
        List<Annotation> annotations;
        try (PDDocument pdf = openPdf()) {
            for (PDPage page : pdf.getPages()) {
                PDRectangle box = page.getMediaBox();
                boolean turned = page.getRotation() % 180 != 0;
                pageSizes.add(new Size(turned ? box.getHeight() : box.getWidth(), turned ? box.getWidth() : box.getHeight()));
            }
            annotations = PdfAnnotations.read(pdf);
        }
        annotationProvider = new AnnotationProvider(annotations);
    }

    /** The document parsed anew by PDFBox (the stand-in's text search reads it); the caller closes it. */
    public PDDocument openPdf() throws IOException {
        return PDDocument.load(bytes, password);
    }

    public int getPageCount() {
        return pageSizes.size();
    }

    public Size getPageSize(int pageIndex) {
        return pageSizes.get(pageIndex);
    }

    public AnnotationProvider getAnnotationProvider() {
        return annotationProvider;
    }

    public BookmarkProvider getBookmarkProvider() {
        return bookmarkProvider;
    }

    /** Writes the PDF with its annotations to the provider; false when there was nothing to save. */
    public synchronized boolean saveIfModified() throws IOException {
        if (!annotationProvider.hasUnsavedChanges())
            return false;
        if (!(dataProvider instanceof WritableDataProvider) || !((WritableDataProvider) dataProvider).canWrite())
            throw new IOException("The document's data provider cannot be written");
        WritableDataProvider target = (WritableDataProvider) dataProvider;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (PDDocument pdf = openPdf()) {
            PdfAnnotations.write(pdf, annotationProvider.all());
            pdf.save(out);
        }
        if (!target.startWrite(WritableDataProvider.WriteMode.REWRITE_FILE) || !target.write(out.toByteArray()) || !target.finishWrite())
            throw new IOException("The document could not be written");
        bytes = out.toByteArray();
        annotationProvider.markSaved();
        return true;
    }

    /** The page, as a placeholder with its annotations, fitted into a bitmap of the given size. */
    public Bitmap renderPageToBitmap(Context context, int pageIndex, int width, int height, PageRenderConfiguration configuration) {
        Size size = getPageSize(pageIndex);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        PagePainter.draw(new Canvas(bitmap), this, pageIndex, new RectF(0, size.height, size.width, 0), width, height, null, null);
        if (configuration == null || !configuration.toGrayscale)
            return bitmap;
        Bitmap gray = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(gray).drawBitmap(bitmap, 0, 0, paint);
        bitmap.recycle();
        return gray;
    }
}
