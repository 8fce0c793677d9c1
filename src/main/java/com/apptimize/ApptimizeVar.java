/*
 * Typed handle for a server-controlled variable. The create* factories build a candidate and
 * return whatever ApptimizeVarFetcher gives back for it. value() asks a new ApptimizeVarValue for
 * the current value, passing the default and the config's options.
 */
package com.apptimize;

/**
 * A variable an app declares once, by name and type, with its default; value() reads the value that this
 * user's variant gives it, or the default.
 */
public class ApptimizeVar<T> {
    final String name;
    final Class<?> type;
    final T defaultValue;
    // the server's string that this variable's value must match, where one is required
    final String stringParameter;

    /**
     * The public factories always pass null for stringParameter.
     */
    ApptimizeVar(final String name, final Class<?> type, final T defaultValue, final String stringParameter) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
        this.stringParameter = stringParameter;
    }

    public static ApptimizeVar<String> createString(final String name, final String defaultValue) {
        return declare(new ApptimizeVar<String>(name, String.class, defaultValue, null));
    }

    public static ApptimizeVar<Integer> createInteger(final String name, final Integer defaultValue) {
        return declare(new ApptimizeVar<Integer>(name, Integer.class, defaultValue, null));
    }

    public static ApptimizeVar<Double> createDouble(final String name, final Double defaultValue) {
        return declare(new ApptimizeVar<Double>(name, Double.class, defaultValue, null));
    }

    // the variable of this name as first declared
    @SuppressWarnings("unchecked")
    private static <T> ApptimizeVar<T> declare(final ApptimizeVar<T> var) {
        // The cast is unchecked because of erasure, so nothing here verifies that the returned
        // variable's type matches T.
        return (ApptimizeVar<T>) new ApptimizeVarFetcher(var).getValue();
    }

    public String name() {
        return name;
    }

    @SuppressWarnings("unchecked")
    public T value() {
        // Builds a new ApptimizeVarValue on every call, with the options current at that moment;
        // the cast to T is unchecked in the same way as in declare.
        return (T) new ApptimizeVarValue(defaultValue, this, Apptimize.getConfig().getOptions()).getValue();
    }
}
