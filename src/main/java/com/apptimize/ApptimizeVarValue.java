/*
 * Supplies a variable's value by running an ApptimizeVarLookup synchronously through the
 * Dispatcher, handing it this holder and a reference that already holds the default.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class ApptimizeVarValue extends ValueSupplier {
    final Object defaultValue;
    final ApptimizeVar apptimizeVar;
    final ApptimizeOptions options;

    ApptimizeVarValue(Object defaultValue, ApptimizeVar apptimizeVar, ApptimizeOptions options) {
        this.defaultValue = defaultValue;
        this.apptimizeVar = apptimizeVar;
        this.options = options;
    }

    @Override public Object getValue() {
        // The reference starts at defaultValue, so if the lookup never sets it, the default is
        // returned.
        final AtomicReference<Object> resultRef = new AtomicReference<Object>(defaultValue);

        Dispatcher.runSynchronously(new ApptimizeVarLookup(this, resultRef));

        return resultRef.get();
    }
}
