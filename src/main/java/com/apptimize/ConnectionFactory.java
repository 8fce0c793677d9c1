/*
 * Builds a WebSocketConnection from the URI, handler and subprotocols it is given, and does
 * nothing else.
 */
package com.apptimize;

import java.net.URI;
import java.util.List;

/** Makes the socket of a preview connection. */
class ConnectionFactory {
    WebSocketConnection create(URI uri, WebSocketHandler handler, List<String> subprotocols) {
        return new WebSocketConnection(uri, handler, subprotocols);
    }
}
