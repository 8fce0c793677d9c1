/*
 * An AtomicReference, so setup can replace the config in one atomic step while readers call
 * getConfig from any thread. It starts non-null.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds the SetupConfig in force; before setup, calls use default options and do not wait for metadata.
 */
final class SetupConfigStore extends AtomicReference<SetupConfig> {
    SetupConfigStore() {
        super(new SetupConfig(new ApptimizeOptions(), false));
    }

    SetupConfig getConfig() {
        return get();
    }
}
