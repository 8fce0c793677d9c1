package com.apptimize;

import android.app.Activity;

class LifecycleForwarder implements AppStateListener {

    final EventSink serverChannel;

    private LifecycleForwarder(EventSink serverChannel)
    {
        this.serverChannel = serverChannel;
    }

    LifecycleForwarder(EventSink serverChannel, ServerChannelAccess access) {
        this(serverChannel);
    }

    @Override
    public void onBackground() {
        serverChannel.setActive(true);
    }

    public void onActivityStopped(Activity activity) {
        serverChannel.setActive(false);
    }

    @Override
    public void onForeground(Activity activity) {
        onActivityStopped(activity);
    }

}
