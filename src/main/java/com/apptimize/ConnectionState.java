/*
 * Names the states of the preview connection; nothing in the enum enforces which transitions
 * between them are allowed.
 */
package com.apptimize;

/**
 * States of the preview connection: asked for (CONNECTING), waiting for the next try (WAITING_RETRY), opening a
 * socket (RECONNECTING), open (CONNECTED), closing on request (CLOSING), and DISCONNECTED.
 */
enum ConnectionState {
    DISCONNECTED,
    CONNECTING,
    WAITING_RETRY,
    RECONNECTING,
    CONNECTED,
    CLOSING
}
