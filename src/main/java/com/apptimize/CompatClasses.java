/*
 * Holds Class constants for newer API types in one place; callers must check the API level before
 * touching this class.
 */
package com.apptimize;

import android.os.TransactionTooLargeException;

/**
 * Classes of newer API levels; read only after the caller has checked the level.
 */
final class CompatClasses {
    // the binder buffer was full for a moment: the send may succeed when tried again
    static final Class<?> retryableException = TransactionTooLargeException.class;

    private CompatClasses() {
    }
}
