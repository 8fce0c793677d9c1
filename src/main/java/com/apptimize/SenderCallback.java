/*
 * Routes connection events into an EventSink. Both onConnected and onRetryDone clear the sink's
 * suspended flag. Each message is offered to the sink's handler first and goes to handleCommand
 * only when the handler does not take it.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * The server channel's listener on its connection: image answers go to the channel's handler, commands to the
 * channel; a new or lost connection holds messages back until the server is ready again.
 */
final class SenderCallback implements MessageListener {
    final EventSink sink;

    private SenderCallback(EventSink sink) {
        this.sink = sink;
    }

    SenderCallback(EventSink sink, ServerChannelAccess access) {
        // The access argument serves only to select this constructor; it is not kept.
        this(sink);
    }

    @Override
    public void onConnected() {
        EventSink.accessSetSuspended(sink, false);
    }

    @Override
    public void onMessage(JSONObject message) {
        final CommandHandler handler = sink.handler;
        // The handler is read once into a local, so a change to sink.handler during the call
        // cannot split the null check from the use.
        if (handler != null && handler.takeImage(message)) {
            return;
        }
        sink.handleCommand(message, sink.state);
    }

    @Override
    public void onRetryDone() {
        EventSink.accessSetSuspended(sink, false);
    }
}
