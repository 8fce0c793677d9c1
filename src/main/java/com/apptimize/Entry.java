/*
 * Immutable pairing of a name with its Setting; the constructor accepts any values, null included,
 * and the getters return them unchanged.
 */
package com.apptimize;

/**
 * A named server setting.
 */
class Entry {
    private final String name;
    private final Setting setting;

    Entry(final String name, final Setting setting) {
        this.name = name;
        this.setting = setting;
    }

    public String getName() {
        return name;
    }

    public Setting getSetting() {
        return setting;
    }
}
