/*
 * Describes a View property by its class and accessor names, and finds the getter and setter by
 * reflection each time they are asked for rather than holding Method objects.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * The View property behind a Binding: the View class, its value class and its accessor names.
 */
final class PropertySpec {
    private final Class<?> type;
    private final Class<?> valueClass;
    private final String getterName;
    private final String setterName;

    PropertySpec(Class<?> type, Class<?> valueClass, String getterName, String setterName) {
        this.type = type;
        this.valueClass = valueClass;
        this.getterName = getterName;
        this.setterName = setterName;
    }

    /** The View class that has the property. */
    Class<?> getType() {
        return type;
    }

    /** The class of the property's values. */
    Class<?> getValueClass() {
        return valueClass;
    }

    /** The setter, the method that is hooked. */
    Method getSetter() throws NoSuchMethodException {
        // getMethod finds only public methods, declared or inherited, whose single parameter type
        // is exactly valueClass, so a setter taking int does not match Integer.class.
        return type.getMethod(setterName, valueClass);
    }

    Method getGetter() throws NoSuchMethodException {
        // The getter must be public and take no parameters; its return type is never checked
        // against valueClass.
        return type.getMethod(getterName);
    }
}
