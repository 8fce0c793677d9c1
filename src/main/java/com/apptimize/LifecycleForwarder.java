/*
 * Passes app lifecycle changes to an EventSink. Going to the background sets its background flag
 * to true, and coming to the foreground clears it.
 */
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
        serverChannel.setInBackground(true);
    }

    public void enterForeground(Activity activity) {
        serverChannel.setInBackground(false);
    }

    @Override
    public void onForeground(Activity activity) {
        // Sends the foreground change through enterForeground, so both entry points clear the same
        // flag.
        enterForeground(activity);
    }

}
