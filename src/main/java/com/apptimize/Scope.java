/*
 * An interface with a static factory. defaultScope returns a new anonymous instance on each call,
 * and its resolve answers null for every key.
 */
package com.apptimize;

/**
 * Supplies the attribute values of the thing a {@link Segment} is scored against that its own
 * selector does not carry.
 */
interface Scope {
    /** The value of the attribute, or null if this scope has none. */
    String resolve(String key);

    /** The scope that supplies nothing. */
    static Scope defaultScope() {
        return new Scope() {
            @Override
            public String resolve(String key) {
                return null;
            }
        };
    }
}
