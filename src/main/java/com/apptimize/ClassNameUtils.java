/*
 * Turns binary class names into source form: "a.Outer$Inner" becomes "a.Outer.Inner", and every
 * '$' is replaced.
 */
package com.apptimize;

final class ClassNameUtils {
    private ClassNameUtils() {
    }

    /** A binary class name with nested classes written with dots, as in source. */
    static String normalize(String className) {
        return className.replace('$', '.');
    }
}
