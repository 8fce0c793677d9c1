/*
 * Keeps the deprecated multi-process open mode in one constant, with the deprecation warning
 * suppressed on that field alone.
 */
package com.apptimize;

import android.content.Context;

/**
 * Modes for opening the SDK's preferences.
 */
final class PreferenceModes {
    @SuppressWarnings("deprecation")
    static final int multiProcess = Context.MODE_MULTI_PROCESS;

    private PreferenceModes() {
    }
}
