/*
 * A Timer callback that does no socket work itself: it hands a ReconnectRunnable to ThreadRunner
 * under WebSocketClient's tag.
 */
package com.apptimize;

import java.util.TimerTask;

class ReconnectTask extends TimerTask {
    final WebSocketClient client;

    ReconnectTask(WebSocketClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        ThreadRunner.run(WebSocketClient.TAG, new ReconnectRunnable(this));
    }
}
