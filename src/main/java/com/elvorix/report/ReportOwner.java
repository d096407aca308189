/*
 * A stop flag marked volatile, so a change made on one thread is seen by the tailing thread.
 */
package com.elvorix.report;

/** The owner of a logcat tail: it keeps running while this is set. */
public class ReportOwner {
    public volatile boolean running;
}
