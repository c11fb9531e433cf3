// Stand-in for the PSPDFKit SDK (not served here): how the document view shows and edits a document.
// Built by PdfActivityConfiguration.Builder.
package com.pspdfkit.configuration;

import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.configuration.page.PageLayoutMode;
import com.pspdfkit.configuration.page.PageScrollDirection;
import com.pspdfkit.configuration.page.PageScrollMode;
import com.pspdfkit.configuration.theming.ThemeMode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the SDK, where a PdfConfiguration is made only through its Builder, this stub has a
 * public constructor that takes every setting at once.
 */
public class PdfConfiguration implements Serializable {
    private final PageScrollDirection scrollDirection;
    private final PageScrollMode scrollMode;
    private final PageLayoutMode layoutMode;
    private final ThemeMode themeMode;
    private final boolean annotationEditingEnabled;
    private final ArrayList<AnnotationType> editableAnnotationTypes;

    public PdfConfiguration(PageScrollDirection scrollDirection, PageScrollMode scrollMode, PageLayoutMode layoutMode,
                            ThemeMode themeMode, boolean annotationEditingEnabled, List<AnnotationType> editableAnnotationTypes) {
        this.scrollDirection = scrollDirection;
        this.scrollMode = scrollMode;
        this.layoutMode = layoutMode;
        this.themeMode = themeMode;
        this.annotationEditingEnabled = annotationEditingEnabled;
        this.editableAnnotationTypes = new ArrayList<>(editableAnnotationTypes);
    }

    public PageScrollDirection getScrollDirection() {
        return scrollDirection;
    }

    public PageScrollMode getScrollMode() {
        return scrollMode;
    }

    public PageLayoutMode getLayoutMode() {
        return layoutMode;
    }

    public ThemeMode getThemeMode() {
        return themeMode;
    }

    /** Editing is on and at least one annotation type may be edited. */
    public boolean isAnnotationEditingEnabled() {
        return annotationEditingEnabled && !editableAnnotationTypes.isEmpty();
    }
}
