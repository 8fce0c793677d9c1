/*
 * Supplies a string variable's value by running a StringVariableLookup synchronously through the
 * Dispatcher with this holder and a result reference.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class StringVariableValue extends ValueSupplier<String> {
    final String varName;
    final String defaultValue;
    final ApptimizeOptions options;

    StringVariableValue(String defaultValue, String varName, ApptimizeOptions options) {
        this.defaultValue = defaultValue;
        this.varName = varName;
        this.options = options;
    }

    @Override public String getValue() {
        // The reference starts at defaultValue, which is returned if the lookup leaves it unset.
        final AtomicReference<String> resultRef = new AtomicReference<String>(defaultValue);

        Dispatcher.runSynchronously(new StringVariableLookup(this, resultRef));

        return resultRef.get();
    }
}
