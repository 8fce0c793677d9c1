/*
 * A setting with an id that carries one Double, returned as stored and possibly null.
 */
package com.apptimize;

class DoubleSetting extends Setting {
    private final Double value;

    DoubleSetting(final long id, final Double value) {
        super(id);
        this.value = value;
    }

    public Double getValue() {
        return value;
    }
}
