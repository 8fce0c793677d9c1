package com.apptimize;

/**
 * Marker argument of the constructors that WebSocketClient calls in place of a private one.
 */
final class WebSocketClientAccess {
    private WebSocketClientAccess() {
    }
}
