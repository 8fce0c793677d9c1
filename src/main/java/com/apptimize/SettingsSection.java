/*
 * An immutable holder of one root of any type; callers test its type before use.
 */
package com.apptimize;

/**
 * A section of server settings; its root is an {@link EntryList} when it holds named settings.
 */
class SettingsSection {
    private final Object root;

    SettingsSection(final Object root) {
        this.root = root;
    }

    public Object getRoot() {
        return root;
    }
}
