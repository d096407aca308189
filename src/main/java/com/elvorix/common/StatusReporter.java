/*
 * Receives a setup step number and its optional arguments.
 */
package com.elvorix.common;

public interface StatusReporter {
    void update(int step, Object... args);
}
