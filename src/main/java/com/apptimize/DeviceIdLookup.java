/*
 * Dispatcher task for DeviceIdValue: it stores the core's device id in the shared reference. When
 * Apptimize.canRun refuses this class's simple name, the reference keeps the value the caller gave
 * it.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads the id this device has in the SDK (Apptimize.getDeviceId).
 */
final class DeviceIdLookup extends ApptimizeTask {
    final DeviceIdValue owner;
    final AtomicReference<String> returnValue;

    DeviceIdLookup(final DeviceIdValue owner, final AtomicReference<String> returnValue) {
        super();
        this.owner = owner;
        this.returnValue = returnValue;
    }

    @Override
    public void run() {
        if (Apptimize.canRun(getClass().getSimpleName())) {
            this.returnValue.set(Apptimize.core.getDeviceId());
        }
    }
}
