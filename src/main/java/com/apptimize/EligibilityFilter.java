/*
 * Keeps a stack of eligibility flags for config nodes, starting from true. Each flag is computed
 * from the current states of a flag evaluator, an ID filter and a range filter. All three must be
 * attached with the static setters before any node is pushed, since convert dereferences them.
 */
package com.apptimize;

class EligibilityFilter extends StackTracker<ConfigSource, Boolean> {
    private FlagEvaluator flagEvaluator;
    private IdFilter idFilter;
    private RangeFilter rangeFilter;
    public EligibilityFilter() {
        super(ConfigSource.class, true);
    }

    @Override
    protected Boolean convert(ConfigSource newItem) {
        // For an Enrollment, when IDs are configured, the ID filter's answer alone decides.
        if (idFilter.hasIds() && newItem instanceof Enrollment) {
            return idFilter.matchesCurrent();
        } else {
            // Otherwise the result starts from the enclosing one. The two true overrides run last,
            // so a match on any flag, or a current ID match, wins over the earlier false results.
            boolean result = getCurrent();

            if (!flagEvaluator.isAllMatched()) {
                result = false;
            }

            if (newItem instanceof Action) {
                if (!rangeFilter.getCurrent()) {
                    result = false;
                }
            }

            if (flagEvaluator.isAnyMatched()) {
                result = true;
            }

            if (idFilter.getCurrent()) {
                result = true;
            }

            return result;
        }
    }

    static RangeFilter setRangeFilter(EligibilityFilter filter, RangeFilter rangeFilter) {
        filter.rangeFilter = rangeFilter;
        return rangeFilter;
    }

    static FlagEvaluator setFlagEvaluator(EligibilityFilter filter, FlagEvaluator flagEvaluator) {
        filter.flagEvaluator = flagEvaluator;
        return flagEvaluator;
    }

    static IdFilter setIdFilter(EligibilityFilter filter, IdFilter idFilter) {
        filter.idFilter = idFilter;
        return idFilter;
    }
}
