package com.apptimize;

import java.util.TimerTask;

class RefreshTask extends TimerTask {
    final WebSocketClient client;

    RefreshTask(WebSocketClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        ThreadRunner.run(WebSocketClient.TAG, new RefreshRunnable(this));
    }
}
