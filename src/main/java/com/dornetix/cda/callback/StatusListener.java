package com.dornetix.cda.callback;

/**
 *
 * <p>
 * This interface is used to be notified of a status and its arguments.
 * </p>
 *
 */
public interface StatusListener {
    /**
     * Called to report a status.
     *
     * @param status status code to report.
     * @param args arguments associated to the status.
     */
    void onStatus(int status, String args);
}
