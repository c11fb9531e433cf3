// Stand-in for the PSPDFKit SDK (not served here): what PdfActivity shows. It travels in the intent
// that PdfActivityIntentBuilder builds.
package com.pspdfkit.configuration.activity;

import android.content.Context;

import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.configuration.PdfConfiguration;
import com.pspdfkit.configuration.annotations.AnnotationReplyFeatures;
import com.pspdfkit.configuration.page.PageLayoutMode;
import com.pspdfkit.configuration.page.PageScrollDirection;
import com.pspdfkit.configuration.page.PageScrollMode;
import com.pspdfkit.configuration.sharing.ShareFeatures;
import com.pspdfkit.configuration.theming.ThemeMode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

public class PdfActivityConfiguration implements Serializable {
    private final PdfConfiguration configuration;
    private final int layout;
    private final int page;
    private final boolean restoreLastViewedPage;
    /**
     * None of these options has a getter, so in this stub they change nothing, whereas the SDK's
     * activity shows or hides the matching parts of its UI by them.
     */
    private final boolean thumbnailGrid, navigationButtons, documentTitleOverlay, annotationList, annotationListReordering,
            documentInfoView, search, printing, documentEditor, outline;
    private final EnumSet<ShareFeatures> shareFeatures;
    private final AnnotationReplyFeatures annotationReplyFeatures;

    private PdfActivityConfiguration(Builder b) {
        configuration = new PdfConfiguration(b.scrollDirection, b.scrollMode, b.layoutMode, b.themeMode, b.annotationEditing, b.editableTypes);
        layout = b.layout;
        page = b.page;
        restoreLastViewedPage = b.restoreLastViewedPage;
        thumbnailGrid = b.thumbnailGrid;
        navigationButtons = b.navigationButtons;
        documentTitleOverlay = b.documentTitleOverlay;
        annotationList = b.annotationList;
        annotationListReordering = b.annotationListReordering;
        documentInfoView = b.documentInfoView;
        search = b.search;
        printing = b.printing;
        documentEditor = b.documentEditor;
        outline = b.outline;
        shareFeatures = b.shareFeatures.clone();
        annotationReplyFeatures = b.annotationReplyFeatures;
    }

    public PdfConfiguration getConfiguration() {
        return configuration;
    }

    /** The layout resource PdfActivity shows, or 0 for its own. */
    public int getLayout() {
        return layout;
    }

    public int getPage() {
        return page;
    }

    public boolean isRestoreLastViewedPage() {
        return restoreLastViewedPage;
    }

    public static class Builder {
        private int layout;
        private int page;
        private boolean restoreLastViewedPage = true;
        private PageScrollDirection scrollDirection = PageScrollDirection.HORIZONTAL;
        private PageScrollMode scrollMode = PageScrollMode.PER_PAGE;
        private PageLayoutMode layoutMode = PageLayoutMode.AUTO;
        private ThemeMode themeMode = ThemeMode.DEFAULT;
        private boolean annotationEditing = true;
        private List<AnnotationType> editableTypes = new ArrayList<>(Arrays.asList(AnnotationType.values()));
        private boolean thumbnailGrid = true, navigationButtons = true, documentTitleOverlay = true, annotationList = true,
                annotationListReordering, documentInfoView = true, search = true, printing = true, documentEditor = true, outline = true;
        private EnumSet<ShareFeatures> shareFeatures = EnumSet.allOf(ShareFeatures.class);
        private AnnotationReplyFeatures annotationReplyFeatures = AnnotationReplyFeatures.ENABLED;

        public Builder(Context context) {
        }

        public Builder layout(int layout) {
            this.layout = layout;
            return this;
        }

        public Builder page(int page) {
            this.page = page;
            return this;
        }

        public Builder restoreLastViewedPage(boolean restoreLastViewedPage) {
            this.restoreLastViewedPage = restoreLastViewedPage;
            return this;
        }

        public Builder scrollDirection(PageScrollDirection scrollDirection) {
            this.scrollDirection = scrollDirection;
            return this;
        }

        public Builder scrollMode(PageScrollMode scrollMode) {
            this.scrollMode = scrollMode;
            return this;
        }

        public Builder layoutMode(PageLayoutMode layoutMode) {
            this.layoutMode = layoutMode;
            return this;
        }

        public Builder themeMode(ThemeMode themeMode) {
            this.themeMode = themeMode;
            return this;
        }

        public Builder enableAnnotationEditing() {
            annotationEditing = true;
            return this;
        }

        public Builder disableAnnotationEditing() {
            annotationEditing = false;
            return this;
        }

        public Builder editableAnnotationTypes(List<AnnotationType> types) {
            editableTypes = new ArrayList<>(types);
            return this;
        }

        public Builder setAnnotationListReorderingEnabled(boolean enabled) {
            annotationListReordering = enabled;
            return this;
        }

        public Builder hideThumbnailGrid() {
            thumbnailGrid = false;
            return this;
        }

        public Builder hideNavigationButtons() {
            navigationButtons = false;
            return this;
        }

        public Builder hideDocumentTitleOverlay() {
            documentTitleOverlay = false;
            return this;
        }

        public Builder enableAnnotationList() {
            annotationList = true;
            return this;
        }

        public Builder disableAnnotationList() {
            annotationList = false;
            return this;
        }

        public Builder disableDocumentInfoView() {
            documentInfoView = false;
            return this;
        }

        public Builder enableSearch() {
            search = true;
            return this;
        }

        public Builder disableSearch() {
            search = false;
            return this;
        }

        public Builder disablePrinting() {
            printing = false;
            return this;
        }

        public Builder setEnabledShareFeatures(EnumSet<ShareFeatures> features) {
            shareFeatures = features.clone();
            return this;
        }

        public Builder disableDocumentEditor() {
            documentEditor = false;
            return this;
        }

        public Builder enableOutline() {
            outline = true;
            return this;
        }

        public Builder disableOutline() {
            outline = false;
            return this;
        }

        public Builder annotationReplyFeatures(AnnotationReplyFeatures features) {
            annotationReplyFeatures = features;
            return this;
        }

        public PdfActivityConfiguration build() {
            return new PdfActivityConfiguration(this);
        }
    }
}
