/*
 * String-typed experiment value: key, default flag and both rule sets go to ExperimentValue, the
 * string is kept here, and getType reports String.class to callers checking a variable's type.
 */
package com.apptimize;

class StringNode extends ExperimentValue {
    // type tag, blank like the package's other hidden strings
    private static final String TAG = "";
    private final String value;

    StringNode(final String key, final String value, final boolean usesDefault,
            final AnyRules anyRules, final AllRules allRules) {
        super(key, usesDefault, anyRules, allRules);
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public Class<?> getType() {
        return String.class;
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
