package com.apptimize;

import java.util.Map;

class ForwardingListener implements EventListener {
    final EventSink serverChannel;

    @Override // com.apptimize.EventListener
    public void onValueRead(long testId) {
        this.serverChannel.sendValueRead(testId);
    }

    @Override // com.apptimize.EventListener
    public void onEvent(String uuid, EventType kind, Map<String, Object> data) {
        this.serverChannel.sendEvent(uuid, kind, data);
    }

    private ForwardingListener(EventSink serverChannel) {
        this.serverChannel = serverChannel;
    }

    // Entry point for callers that cannot reach the private constructor.
    ForwardingListener(EventSink serverChannel, ServerChannelAccess access) {
        this(serverChannel);
    }
}
