/*
 * Uninstantiable holder of one mutable static flag readable across the package.
 */
package com.apptimize;

final class StringUtil {
    static boolean controlFlag;

    private StringUtil() {
    }
}
