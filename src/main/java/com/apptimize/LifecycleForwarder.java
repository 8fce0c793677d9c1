package com.apptimize;

import android.app.Activity;

class LifecycleForwarder implements LifecycleListener {

    final EventSink serverChannel;

    private LifecycleForwarder(EventSink serverChannel)
    {
        this.serverChannel = serverChannel;
    }

    @Override
    public void onForeground() {
        serverChannel.setActive(true);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        serverChannel.setActive(false);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        onActivityStopped(activity);
    }

}
