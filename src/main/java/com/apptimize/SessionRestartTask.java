/*
 * Checks the client's state and opens the session while holding the client's monitor, so no other
 * code that locks the client can change the state in between. Any state other than CONNECTING
 * leaves the client alone.
 */
package com.apptimize;

/**
 * Runs a little after the client's session stopped: a connection asked for in the meantime starts its session again.
 */
final class SessionRestartTask extends PollTask {
    final WebSocketClient client;

    SessionRestartTask(WebSocketClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        synchronized (client) {
            if (client.state == ConnectionState.CONNECTING) {
                client.openSession();
            }
        }
    }
}
