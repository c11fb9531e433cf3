// Stand-in for the PSPDFKit SDK (not served here): finds text in the text PDFBox extracts from each
// page, ignoring case; each hit carries the rects of its characters in PDF points.
package com.pspdfkit.document.search;

import android.graphics.RectF;
import android.util.Log;

import com.pspdfkit.configuration.PdfConfiguration;
import com.pspdfkit.document.PdfDocument;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TextSearch {
    private final PdfDocument document;

    public TextSearch(PdfDocument document, PdfConfiguration configuration) {
        this.document = document;
    }

    public List<SearchResult> performSearch(String searchString) {
        List<SearchResult> results = new ArrayList<>();
        if (searchString == null || searchString.isEmpty())
            return results;
        String wanted = searchString.toLowerCase(Locale.ROOT);
        try (PDDocument pdf = document.openPdf()) {
            for (int page = 0; page < document.getPageCount(); page++) {
                PageText text = new PageText();
                text.setStartPage(page + 1);
                text.setEndPage(page + 1);
                text.getText(pdf);
                String chars = text.chars.toString().toLowerCase(Locale.ROOT);
                float pageHeight = document.getPageSize(page).height;
                for (int at = chars.indexOf(wanted); at >= 0; at = chars.indexOf(wanted, at + wanted.length())) {
                    List<RectF> rects = new ArrayList<>();
                    for (int i = at; i < at + wanted.length() && i < text.positions.size(); i++) {
                        TextPosition p = text.positions.get(i);
                        if (p != null)
                            rects.add(new RectF(p.getXDirAdj(), pageHeight - p.getYDirAdj() + p.getHeightDir(),
                                    p.getXDirAdj() + p.getWidthDirAdj(), pageHeight - p.getYDirAdj()));
                    }
                    results.add(new SearchResult(page, rects));
                }
            }
        } catch (IOException e) {
            Log.e("TextSearch", "Text search failed", e);
        }
        return results;
    }

    /** The page's characters, each with its position (null for the separators added between words and lines). */
    private static class PageText extends PDFTextStripper {
        final StringBuilder chars = new StringBuilder();
        final List<TextPosition> positions = new ArrayList<>();

        PageText() throws IOException {
        }

        @Override
        protected void writeString(String text, List<TextPosition> textPositions) {
            for (TextPosition position : textPositions) {
                String unicode = position.getUnicode();
                for (int i = 0; i < unicode.length(); i++) {
                    chars.append(unicode.charAt(i));
                    positions.add(position);
                }
            }
        }

        @Override
        protected void writeWordSeparator() {
            chars.append(' ');
            positions.add(null);
        }

        @Override
        protected void writeLineSeparator() {
            chars.append('\n');
            positions.add(null);
        }
    }
}
