/*
 * Returns the app key by running AppKeyLookup through Dispatcher.runSynchronously, or null when
 * the lookup did not run.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class AppKeyValue extends ValueSupplier<String> {
    @Override public String getValue() {

        final AtomicReference<String> resultRef = new AtomicReference<String>(null);

        Dispatcher.runSynchronously(new AppKeyLookup(this, resultRef));

        return resultRef.get();
    }
}
