package com.dornetix.cda.callback;

/**
 * <p>
 * Interface used to be notified of the actions performed on documents
 * like open, close, rename, delete, save and move.
 * </p>
 *
 */
public interface DocumentEventListener {
    /**
     * Called when a document is opened.
     * @param path the path to the opened document
     */
    void onOpened(String path);
    /**
     * Called when a document is closed.
     * @param path the path to the closed document
     */
    void onClosed(String path);
    /**
     * Called when a document is renamed.
     * @param oldName the old name of the document
     * @param newName the new name of the document
     */
    void onRenamed(String oldName, String newName);
    /**
     * Called when a document is deleted.
     * @param path the path to the deleted document
     */
    void onDeleted(String path);
    /**
     * Called when a document is saved.
     * @param path the path to the saved document
     */
    void onSaved(String path);
    /**
     * Called when a document is moved.
     * @param from the path of the file before the move operation
     * @param to the path of the file after the move operation
     */
    void onMoved(String from, String to);
}
