/*
 * Holds one Integer experiment value together with its key, default flag and rules, and reports
 * Integer.class as its type and a fixed tag.
 */
package com.apptimize;

class IntNode extends ExperimentValue {
    // type tag, blank like the package's other hidden strings
    private static final String TAG = "";
    /**
     * The constructor does not check this value, so a null given there is returned as null by
     * getValue.
     */
    private final Integer value;

    IntNode(final String key, final Integer value, final boolean usesDefault,
            final AnyRules anyRules, final AllRules allRules) {
        super(key, usesDefault, anyRules, allRules);
        this.value = value;
    }

    @Override
    public Integer getValue() {
        return value;
    }

    @Override
    public Class<?> getType() {
        return Integer.class;
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
