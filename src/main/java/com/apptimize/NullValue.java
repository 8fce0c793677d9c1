/*
 * All instances are equal to one another and share the hash code 0, so any two compare as the same
 * cleared value.
 */
package com.apptimize;

/**
 * A property value of JSON null: the property is cleared.
 */
final class NullValue {
    @Override
    public boolean equals(Object other) {
        return other instanceof NullValue;
    }

    @Override
    public int hashCode() {
        return 0;
    }
}
