/*
 * Tracks whether the innermost Enrollment's test ID is in a fixed ID set, starting from false
 * outside any enrollment.
 */
package com.apptimize;

import java.util.Set;

public class IdFilter extends StackTracker<Enrollment, Boolean> {
    private final Set<Long> ids;

    public IdFilter(Set<Long> ids) {
        super(Enrollment.class, false);
        this.ids = ids;
    }

    public boolean matchesCurrent() {
        return getCurrent();
    }

    public boolean hasIds() {
        // With an empty set, EligibilityFilter does not use the ID answer alone for enrollments.
        return !ids.isEmpty();
    }

    @Override
    protected Boolean convert(Enrollment sourceValue) {
        return ids.contains(sourceValue.getTestId());
    }
}
