/*
 * Holds entries behind a read-only list view.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

class EntryList {
    private final List<Entry> entries;

    EntryList(final List<Entry> entries) {
        // Wraps without copying: the view blocks writes through getEntries, but changes the caller
        // makes to the list it passed still show through.
        this.entries = Collections.unmodifiableList(entries);
    }

    public List<Entry> getEntries() {
        return entries;
    }
}
