/*
 * A base for value suppliers that records a name from MethodTracer.callerTag when each instance is
 * constructed and exposes it.
 */
package com.apptimize;

public abstract class ValueSupplier<E> implements ValueProvider<E> {
    private String name = MethodTracer.callerTag(this);

    public String getName() {
        return this.name;
    }

    public static boolean initialized;

    public static boolean shortCircuit;
}
