/*
 * A single-method interface; implementations return the current SessionState.
 */
package com.apptimize;

/**
 * Supplies the current session state, against which targeting conditions are evaluated.
 */
public interface SessionProvider {
    SessionState getSession();
}
