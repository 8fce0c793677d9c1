package com.apptimize;

final class UserIdTask implements Runnable {
    final EventRecorder recorder;
    final String sessionId;

    UserIdTask(EventRecorder recorder, String sessionId) {
        this.recorder = recorder;
        this.sessionId = sessionId;
    }

    @Override
    public void run() {
        EventRecorder.accessUpdateSessionId(recorder, sessionId);
    }
}
