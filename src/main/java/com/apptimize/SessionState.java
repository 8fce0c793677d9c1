/*
 * Holds services that are fixed once the object exists, some passed to the constructor and a
 * ServiceLifecycle and TimerFactory made here. It also holds evaluation state (status, value
 * source, parameters) that setStatus writes together. Every access to that mutable state
 * synchronizes on the object. Until setStatus runs, the getters fall back to an empty map or
 * ConfigData.DEFAULT, so callers need no null checks.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's session-wide services (error reporting, storage settings, threads, timers) and the state that
 * targeting conditions are evaluated against.
 */
class SessionState {
    static int controlFlag;

    private final ErrorReporter reporter;
    private final SessionStore sessionStore;
    private final Settings settings;
    private final ServiceLifecycle lifecycle = new ServiceLifecycle();
    private final TimerFactory timerFactory = new TimerFactory();

    private StatusInfo status;
    private ValueSource source;
    private Map<String, Object> parameters = Collections.emptyMap();

    SessionState(ErrorReporter reporter, SessionStore sessionStore, Settings settings) {
        this.reporter = reporter;
        this.sessionStore = sessionStore;
        this.settings = settings;
    }

    ErrorReporter getErrorReporter() {
        return reporter;
    }

    SessionStore storageSettings() {
        return sessionStore;
    }

    /**
     * The proxy registry, bound to the thread that runs the SDK's proxied calls.
     */
    Settings getSettings() {
        return settings;
    }

    ServiceLifecycle getLifecycle() {
        return lifecycle;
    }

    TimerFactory getTimerFactory() {
        return timerFactory;
    }

    /**
     * Sets the state that conditions are evaluated against, with the source of the values that identify the user.
     */
    synchronized void setStatus(StatusInfo status, ValueSource source, Map<String, Object> parameters) {
        this.status = status;
        this.source = source;
        // Copied and made unmodifiable, so getParameters can hand it out directly. A null map
        // throws NullPointerException from the HashMap copy.
        this.parameters = Collections.unmodifiableMap(new HashMap<String, Object>(parameters));
    }

    synchronized ValueSource getValueSource() {
        return source;
    }

    synchronized Map<String, Object> getValues() {
        // Reentrant call under the same monitor. A null source gives an empty map, and
        // source.getValues runs while the lock is held.
        final ValueSource source = getValueSource();
        return source == null ? Collections.<String, Object>emptyMap() : source.getValues();
    }

    synchronized Map<String, Object> getAttributes() {
        return status == null ? Collections.<String, Object>emptyMap() : status.getAttributes();
    }

    synchronized Map<String, Object> getParameters() {
        return parameters;
    }

    synchronized int getParameterCount() {
        return parameters.size();
    }

    synchronized ConfigData getConfiguration() {
        // Both a null status and a status without options give ConfigData.DEFAULT.
        return status == null || status.getOptions() == null ? ConfigData.DEFAULT : status.getOptions();
    }
}
