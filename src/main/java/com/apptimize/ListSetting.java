/*
 * A Setting, known by its id, whose list of groups is exposed only as an unmodifiable view.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

class ListSetting extends Setting {
    private final List<ListItem> groups;

    ListSetting(final long id, final List<ListItem> groups) {
        super(id);
        // The view wraps the caller's list, so later changes to that list still show through; a
        // null list throws.
        this.groups = Collections.unmodifiableList(groups);
    }

    public List<ListItem> getGroups() {
        return groups;
    }
}
