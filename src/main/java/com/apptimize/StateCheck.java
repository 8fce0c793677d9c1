/*
 * Two independent boolean queries, so callers can test readiness and enablement separately.
 */
package com.apptimize;

interface StateCheck {
    boolean isReady();

    boolean isEnabled();
}
