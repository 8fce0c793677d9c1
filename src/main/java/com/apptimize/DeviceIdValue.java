/*
 * Blocks on a synchronous dispatcher run of DeviceIdLookup and returns the id it stored, or null
 * when the lookup did not run.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class DeviceIdValue extends ValueSupplier<String> {
    @Override public String getValue() {

        final AtomicReference<String> resultRef = new AtomicReference<String>(null);

        Dispatcher.runSynchronously(new DeviceIdLookup(this, resultRef));

        return resultRef.get();
    }
}
