/*
 * Passes an object, a reflected method and eight arguments to RuntimeChecks.invokeHook unchanged
 * and in order, and returns whatever it returns.
 */
package com.apptimize;

import java.lang.reflect.Method;

public class ReflectionCaller {
    public static Object invoke(Object object, Method method, Object arg1, Object arg2,
                                Object arg3, Object arg4, Object arg5, Object arg6, Object arg7,
                                Object arg8) {
        return RuntimeChecks.invokeHook(object, method, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8);
    }
}
