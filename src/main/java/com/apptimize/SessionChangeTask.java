/*
 * A Runnable carrying a session id to EventRecorder.accessUpdateSessionId, so the update happens
 * on whichever thread runs the task.
 */
package com.apptimize;

final class SessionChangeTask implements Runnable {
    final EventRecorder recorder;
    final String sessionId;

    SessionChangeTask(EventRecorder recorder, String sessionId) {
        this.recorder = recorder;
        this.sessionId = sessionId;
    }

    @Override
    public void run() {
        EventRecorder.accessUpdateSessionId(recorder, sessionId);
    }
}
