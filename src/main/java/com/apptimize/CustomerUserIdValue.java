/*
 * Gets the customer user id by running a task synchronously on the dispatcher and returning what
 * it stored, or null if it stored nothing.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

@SuppressWarnings({"UnnecessaryLocalVariable", "FieldCanBeLocal"})
final class CustomerUserIdValue extends ValueSupplier<String> {
    @Override
    public String getValue() {
        final AtomicReference<String> result = new AtomicReference<String>(null);
        Dispatcher.runSynchronously(new GetCustomerUserIdTask(this, result));
        return result.get();
    }
}
