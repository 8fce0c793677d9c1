/*
 * An ExperimentValue whose value is a method name. getName, getStringValue and getValue all return
 * the same string, while getType names the test class rather than String.
 */
package com.apptimize;

/**
 * A code block: the name of the method of the app's {@link ApptimizeTest} that a variant runs.
 */
class ScopedNode extends ExperimentValue implements TestRunRequest, ExperimentStringValue {
    // type tag, blank like the package's other hidden strings
    private static final String TAG = "";
    private final String methodName;

    ScopedNode(final String key, final String methodName, final boolean usesDefault,
               final AnyRules anyRules, final AllRules allRules) {
        // ExperimentValue handles the key, the default flag and both rule sets; this class adds
        // only the method name.
        super(key, usesDefault, anyRules, allRules);
        this.methodName = methodName;
    }

    public String getName() {
        return methodName;
    }

    @Override
    public String getStringValue() {
        return methodName;
    }

    @Override
    public Object getValue() {
        return methodName;
    }

    @Override
    public Class<?> getType() {
        return ApptimizeTest.class;
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
