/*
 * Reacts to lifecycle events of a WebSocket client. start adjusts the connection while holding the
 * client's lock, and stop asks the client's restart trigger to schedule within 5.
 */
package com.apptimize;

class ServiceStateListener implements LifecycleListener {
    final WebSocketClient client;

    ServiceStateListener(WebSocketClient client) {
        this.client = client;
    }
    
    @Override
    public void start() {
        // Holding the client's monitor keeps each state check and the change that follows it
        // together, relative to other code that locks the client.
        synchronized (client) {
            // A connection still in progress is marked as waiting to retry and then reconnected.
            if (client.state == ConnectionState.CONNECTING) {
                client.state = ConnectionState.WAITING_RETRY;
                client.reconnect();
                if (!EventSink.debugEnabled) {
                    return;
                }
            }
            // An open connection has its session closed.
            if (client.state == ConnectionState.CONNECTED) {
                client.closeSession();
            }
        }
    }

    @Override
    public void stop() {
        client.restartTrigger.scheduleWithin(5L);
    }
}
