/*
 * Experiment value node holding a Boolean. The key, the default flag and both rule sets go to
 * ExperimentValue, and getType reports Boolean.class for it.
 */
package com.apptimize;

/**
 * A feature flag: a variable that a variant turns on or off.
 */
class BooleanNode extends ExperimentValue {
    // type tag, blank like the package's other hidden strings
    private static final String TAG = "";
    /**
     * Boxed, so it is null when the constructor is given null.
     */
    private final Boolean value;

    BooleanNode(final String key, final Boolean value, final boolean usesDefault,
            final AnyRules anyRules, final AllRules allRules) {
        super(key, usesDefault, anyRules, allRules);
        this.value = value;
    }

    @Override
    public Boolean getValue() {
        return value;
    }

    @Override
    public Class<?> getType() {
        return Boolean.class;
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
