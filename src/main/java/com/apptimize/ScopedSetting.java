/*
 * A Setting whose value is a string, made by Setting.fromJson when the JSON marks a non-numeric,
 * non-array value as scoped.
 */
package com.apptimize;

class ScopedSetting extends Setting {
    private final String value;

    ScopedSetting(final long id, final String value) {
        super(id);
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
