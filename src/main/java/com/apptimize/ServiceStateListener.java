package com.apptimize;

class ServiceStateListener implements LifecycleListener2 {
    final WebSocketClient client;

    ServiceStateListener(WebSocketClient client) {
        this.client = client;
    }
    
    @Override
    public void start() {
        synchronized (client) {
            if (client.state == ConnectionState.DISCONNECT_REQUESTED) {
                client.state = ConnectionState.DISCONNECTING;
                client.startDisconnect();
                if (!EventSink.debugEnabled) {
                    return;
                }
            }
            if (client.state == ConnectionState.CONNECTED) {
                client.closeSession();
            }
        }
    }

    @Override
    public void stop() {
        client.subscription.scheduleWithin(5L);
    }
}
