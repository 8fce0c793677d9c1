package com.apptimize;

final class SessionFactory extends ValueSupplier<SessionState> {

    @Override
    public SessionState getValue() {
        final IssueTracker issueTracker = new IssueTracker();
        final SessionState sessionState = new SessionState(issueTracker, new SessionStore(), new Settings(issueTracker));
        ServiceRegistry.init(sessionState);
        return sessionState;
    }
}
