// Stand-in for the PSPDFKit SDK (not served here): a named (or unnamed) mark on a page.
package com.pspdfkit.bookmarks;

public class Bookmark {
    private final String uuid;
    private final String name;
    private final int pageIndex;

    public Bookmark(String uuid, String name, int pageIndex) {
        this.uuid = uuid;
        this.name = name;
        this.pageIndex = pageIndex;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public int getPageIndex() {
        return pageIndex;
    }
}
