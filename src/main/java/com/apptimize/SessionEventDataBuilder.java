/*
 * Builder base for SessionEventData that adds session ids and page events to Event's fields. The
 * self-typed T lets the setters chain on the concrete subclass. build passes the builder itself to
 * SessionEventData, which reads the collections through the static getters.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

abstract class SessionEventDataBuilder<T extends SessionEventDataBuilder<T>> extends Event<T, SessionEventData> {
    /**
     * Both collections start empty, so build works even if neither setter is called.
     */
    private Set<Long> sessionIds = Collections.emptySet();
    private List<TimedEntry> pageEvents = Collections.emptyList();

    protected SessionEventDataBuilder(EventType type) {
        super(type);
    }

    T setSessionIds(Set<Long> sessionIds) {
        // Copies the argument, so later changes to the caller's set never reach the built data.
        this.sessionIds = new HashSet<>(sessionIds);
        return self();
    }

    T setPageEvents(List<TimedEntry> pageEvents) {
        this.pageEvents = new ArrayList<>(pageEvents);
        return self();
    }

    static Collection<Long> getSessionIds(SessionEventDataBuilder<?> builder) {
        // Returns the builder's own collection, not a copy.
        return builder.sessionIds;
    }

    static Collection<TimedEntry> getPageEvents(SessionEventDataBuilder<?> builder) {
        return builder.pageEvents;
    }

    @Override
    SessionEventData build() {
        return new SessionEventData(this);
    }
}
