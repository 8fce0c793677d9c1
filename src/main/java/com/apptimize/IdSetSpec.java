/*
 * Builder for an IdSetRecord: the setters return self() for chaining, and build hands this spec to
 * the record, which reads it through the static getters.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

abstract class IdSetSpec<T extends IdSetSpec<T>> extends Event<T, IdSetRecord> {
    private int maxCount;
    /**
     * The defaults are a zero count and empty immutable collections until a setter replaces them.
     */
    private Set<Long> ids = Collections.emptySet();
    private List<TimedEntry> timeGated = Collections.emptyList();

    protected IdSetSpec(EventType type) {
        super(type);
    }

    T setMaxCount(int maxCount) {
        this.maxCount = maxCount;
        return self();
    }

    T setIds(Set<Long> ids) {
        // Copied, so later changes to the caller's set do not alter the spec; a null argument
        // throws.
        this.ids = new HashSet<>(ids);
        return self();
    }

    T setTimeGated(List<TimedEntry> timeGated) {
        this.timeGated = new ArrayList<>(timeGated);
        return self();
    }

    static int getMaxCount(IdSetSpec<?> spec) {
        return spec.maxCount;
    }

    static Collection<Long> getIds(IdSetSpec<?> spec) {
        return spec.ids;
    }

    static Collection<TimedEntry> getTimeGated(IdSetSpec<?> spec) {
        return spec.timeGated;
    }

    @Override
    IdSetRecord build() {
        return new IdSetRecord(this);
    }
}
