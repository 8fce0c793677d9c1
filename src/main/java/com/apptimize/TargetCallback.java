/*
 * Callback contract with a readiness check, an invocation notice carrying a Method, and a boolean
 * acceptance test.
 */
package com.apptimize;

import java.lang.reflect.Method;

public interface TargetCallback {
    boolean isReady();
    void onInvoke(Method method, int value, boolean flag);
    boolean accept(boolean enabled);
}
