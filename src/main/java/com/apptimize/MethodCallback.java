package com.apptimize;

import java.lang.reflect.Method;

/**
 * The hook on a bound property's setter: tells ViewWatcherFactory that the property was written.
 */
class MethodCallback implements MethodHook {
    private final ViewWatcherFactory listener;
    private final Binding<?, ?, ?> binding;
    private final Method method;

    MethodCallback(ViewWatcherFactory listener, Binding<?, ?, ?> binding, Method method) {
        this.listener = listener;
        this.binding = binding;
        this.method = method;
    }

    @Override
    public Object onInvoke(Object self, Method invoked, Object result, Object[] args) {
        listener.onPropertySet(self, binding, method);
        return result;
    }
}
