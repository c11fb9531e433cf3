/*
 * Callbacks for a task's start, progress text with data, finish and error.
 */
package com.dornetix.cda.callbacks;

public interface SyncCallback {
    void onTaskStart();
    void onProgress(String text, String data);

    void onFinish();

    void onError(Exception e);
}
