package com.apptimize;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.extensions.IExtension;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;

/**
 * The preview socket (Java-WebSocket). Each start opens a new socket to the address; only the newest socket's
 * events reach the handler.
 */
class WebSocketConnection {
    private final URI uri;
    private final WebSocketHandler handler;
    private final List<String> subprotocols;
    private Socket socket;

    WebSocketConnection(URI uri, WebSocketHandler handler, List<String> subprotocols) {
        this.uri = uri;
        this.handler = handler;
        this.subprotocols = subprotocols;
    }

    /** Starts opening a new socket; the handler hears when it is open, or why it closed. */
    synchronized void open() {
        if (socket != null) {
            socket.close();
        }
        socket = new Socket(uri, draft());
        socket.connect();
    }

    synchronized void close() {
        if (socket != null) {
            socket.close();
        }
    }

    void write(byte[] data) throws IOException {
        final Socket current;
        synchronized (this) {
            current = socket;
        }
        if (current == null || !current.isOpen()) {
            throw new IOException(String.valueOf(uri));
        }
        try {
            current.send(data);
        } catch (RuntimeException e) {
            throw new IOException(e);
        }
    }

    private synchronized boolean isCurrent(Socket candidate) {
        return candidate == socket;
    }

    private Draft_6455 draft() {
        if (subprotocols.isEmpty()) {
            return new Draft_6455();
        }
        final List<IProtocol> protocols = new ArrayList<>();
        for (String name : subprotocols) {
            protocols.add(new Protocol(name));
        }
        return new Draft_6455(Collections.<IExtension>emptyList(), protocols);
    }

    private final class Socket extends org.java_websocket.client.WebSocketClient {
        Socket(URI address, Draft_6455 draft) {
            super(address, draft);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            if (isCurrent(this)) {
                handler.onOpen();
            }
        }

        @Override
        public void onMessage(String message) {
            if (isCurrent(this)) {
                handler.onTextMessage(message);
            }
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            if (isCurrent(this)) {
                final byte[] payload = new byte[bytes.remaining()];
                bytes.get(payload);
                handler.onBinaryMessage(payload);
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            if (isCurrent(this)) {
                handler.onClose(reason);
            }
        }

        @Override
        public void onError(Exception error) {
            if (isCurrent(this)) {
                handler.onError(error);
            }
        }
    }
}
