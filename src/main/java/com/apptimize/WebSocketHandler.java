/*
 * Forwards each socket callback (open, text and binary messages, errors and close) to the one
 * WebSocketClient it holds, keeping no other state.
 */
package com.apptimize;

/** Passes what happens on the socket to its WebSocketClient. */
final class WebSocketHandler {
    final WebSocketClient client;

    private WebSocketHandler(WebSocketClient client) {
        this.client = client;
    }

    WebSocketHandler(WebSocketClient client, WebSocketClientAccess access) {
        this(client);
    }

    void onOpen() {
        client.onOpen();
    }

    void onTextMessage(String payload) {
        client.onTextMessage(payload);
    }

    void onBinaryMessage(byte[] payload) {
        client.onBinaryMessage(payload);
    }

    void onError(Exception error) {
        client.onError(error);
    }

    void onClose(String reason) {
        // A close is not reported as a close: the client is asked to schedule a reconnect, with
        // the close reason passed along.
        client.scheduleReconnect(reason);
    }
}
