/*
 * An experiment value holding a Double: it passes the key, default flag and rule sets to
 * ExperimentValue, and reports Double as its type and TAG as its tag.
 */
package com.apptimize;

class DoubleNode extends ExperimentValue {
    // type tag, blank like the package's other hidden strings
    private static final String TAG = "";
    /**
     * May be null; getValue returns it exactly as given.
     */
    private final Double value;

    DoubleNode(final String key, final Double value, final boolean usesDefault,
            final AnyRules anyRules, final AllRules allRules) {
        super(key, usesDefault, anyRules, allRules);
        this.value = value;
    }

    @Override
    public Double getValue() {
        return value;
    }

    @Override
    public Class<?> getType() {
        return Double.class;
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
