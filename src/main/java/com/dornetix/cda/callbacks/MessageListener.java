/*
 * Declares callbacks for message batches, failures and closing, plus an optional no-op task-start
 * hook.
 */
package com.dornetix.cda.callbacks;

public interface MessageListener {
    void onMessages(String... messages);

    void onFailure(String errorMessage);

    void onClosed();

    default void onTaskStart() {}
}
