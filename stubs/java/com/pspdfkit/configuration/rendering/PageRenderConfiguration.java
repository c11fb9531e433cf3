// Stand-in for the PSPDFKit SDK (not served here): how PdfDocument.renderPageToBitmap draws a page.
package com.pspdfkit.configuration.rendering;

public class PageRenderConfiguration {
    public final boolean toGrayscale;

    private PageRenderConfiguration(boolean toGrayscale) {
        this.toGrayscale = toGrayscale;
    }

    public static class Builder {
        private boolean toGrayscale;

        public Builder toGrayscale(boolean toGrayscale) {
            this.toGrayscale = toGrayscale;
            return this;
        }

        public PageRenderConfiguration build() {
            return new PageRenderConfiguration(toGrayscale);
        }
    }
}
