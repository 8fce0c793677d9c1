/*
 * Builds a new SessionState on each call from one ErrorReporter, which it also passes to Settings,
 * plus a SessionStore. It registers the state through PreferencesStore.init before returning it.
 */
package com.apptimize;

final class SessionFactory extends ValueSupplier<SessionState> {

    @Override
    public SessionState getValue() {
        final ErrorReporter errorReporter = new ErrorReporter();
        final SessionState sessionState = new SessionState(errorReporter, new SessionStore(), new Settings(errorReporter));
        PreferencesStore.init(sessionState);
        return sessionState;
    }
}
