/*
 * Paired lock and unlock calls around storage access; either may fail with IOException.
 */
package com.apptimize;

import java.io.IOException;

/**
 * The lock that PreferencesStore holds while it reads or writes its preferences.
 */
interface StorageLock {
    void lock() throws IOException;

    void unlock() throws IOException;
}
