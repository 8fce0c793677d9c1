/*
 * A Setting, known by its id, that carries one Integer value and returns it unchanged.
 */
package com.apptimize;

class IntSetting extends Setting {
    private final Integer value;

    IntSetting(final long id, final Integer value) {
        super(id);
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
