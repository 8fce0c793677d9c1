package com.apptimize;

final class SessionFactory extends ValueSupplier<SessionState> {

    @Override
    public SessionState getValue() {
        final ErrorReporter issueTracker = new ErrorReporter();
        final SessionState sessionState = new SessionState(issueTracker, new SessionStore(), new Settings(issueTracker));
        PreferencesStore.init(sessionState);
        return sessionState;
    }
}
