/*
 * Passes each EventListener callback straight to an EventSink, with no filtering or buffering:
 * value reads go to sendValueRead, and events go with their type and metadata to sendEvent.
 */
package com.apptimize;

import java.util.Map;

class ForwardingListener implements EventListener {
    final EventSink serverChannel;

    @Override // com.apptimize.EventListener
    public void onValueRead(long testId) {
        this.serverChannel.sendValueRead(testId);
    }

    @Override // com.apptimize.EventListener
    public void onEvent(String event, EventType type, Map<String, Object> metadata) {
        this.serverChannel.sendEvent(event, type, metadata);
    }

    private ForwardingListener(EventSink serverChannel) {
        this.serverChannel = serverChannel;
    }

    // Entry point for callers that cannot reach the private constructor.
    ForwardingListener(EventSink serverChannel, ServerChannelAccess access) {
        this(serverChannel);
    }
}
