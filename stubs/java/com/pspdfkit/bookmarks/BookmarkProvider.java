// Stand-in for the PSPDFKit SDK (not served here): the bookmarks of one open document, in memory.
// Listeners hear of every change, with a copy of the whole list, on the thread that made it.
package com.pspdfkit.bookmarks;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class BookmarkProvider {
    private final List<Bookmark> bookmarks = new ArrayList<>();
    private final Set<BookmarkListener> listeners = new CopyOnWriteArraySet<>();

    public interface BookmarkListener {
        void onBookmarksChanged(List<Bookmark> bookmarks);
    }

    public void addBookmarkListener(BookmarkListener listener) {
        listeners.add(listener);
    }

    public void addBookmark(Bookmark bookmark) {
        List<Bookmark> copy;
        synchronized (bookmarks) {
            bookmarks.add(bookmark);
            copy = new ArrayList<>(bookmarks);
        }
        for (BookmarkListener listener : listeners)
            listener.onBookmarksChanged(copy);
    }
}
