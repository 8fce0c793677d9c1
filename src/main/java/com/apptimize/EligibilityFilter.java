package com.apptimize;

class EligibilityFilter extends StackTracker<ConfigSource, Boolean> {
    private FlagEvaluator config;
    private IdFilter idFilter;
    private RangeFilter rangeFilter;
    public EligibilityFilter() {
        super(ConfigSource.class, true);
    }

    @Override
    protected Boolean convert(ConfigSource newItem) {
        if (idFilter.hasIds() && newItem instanceof Enrollment) {
            return idFilter.matchesCurrent();
        } else {
            boolean result = getCurrent();

            if (!config.isDebugOnly()) {
                result = false;
            }

            if (newItem instanceof Action) {
                if (!rangeFilter.getCurrent()) {
                    result = false;
                }
            }

            if (config.isEnabled()) {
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

    static FlagEvaluator setConfig(EligibilityFilter filter, FlagEvaluator config) {
        filter.config = config;
        return config;
    }

    static IdFilter setIdFilter(EligibilityFilter filter, IdFilter idFilter) {
        filter.idFilter = idFilter;
        return idFilter;
    }
}
