package com.apptimize;

/**
 * Reads, for the SDK, what an ApptimizeVar was declared with.
 */
final class VarAccessor {
    private VarAccessor() {
    }

    static <T> T getDefaultValue(final ApptimizeVar<T> var) {
        return var.defaultValue;
    }

    static String getName(final ApptimizeVar<?> var) {
        return var.name;
    }

    static Class<?> getType(final ApptimizeVar<?> var) {
        return var.type;
    }

    static String getStringParameter(final ApptimizeVar<?> var) {
        return var.stringParameter;
    }
}
