/*
 * A Setting carrying a string value; the id is handled by Setting.
 */
package com.apptimize;

class StringSetting extends Setting {
    private final String value;

    StringSetting(final long id, final String value) {
        super(id);
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
