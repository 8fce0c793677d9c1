/*
 * Receives messages on the given Looper, wraps each in a DispatchMessageTask and passes it to
 * ThreadRunner under the hub's tag; processMessage then routes each one by message.what to the
 * hub.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * The hub's Handler: runs each message that a process sends to the hub as a task, and hands it by its
 * code to the hub.
 */
class HubMessageHandler extends Handler {
    final ProcessMessengerHub hub;

    HubMessageHandler(ProcessMessengerHub hub, Looper looper) {
        super(looper);
        this.hub = hub;
    }

    @Override
    public void handleMessage(Message message) {
        ThreadRunner.run(ProcessMessengerHub.tag, new DispatchMessageTask(this, message));
    }

    // a request carries the code of the hub's reply to it
    void processMessage(Message message) {
        // Codes 1, 2, 3, 4 and 6 have handlers; any other code, 5 included, is only logged as a
        // warning with its number.
        switch (message.what) {
            case 1:
                hub.handleValueUpdate(message);
                break;
            case 2:
                hub.broadcastToClients(message);
                break;
            case 3:
                hub.handleForegroundRequest(message);
                break;
            case 4:
                hub.handleRegister(message);
                break;
            case 6:
                hub.handleForegroundRelease(message);
                break;
            default:
                Logger.warning(ProcessMessengerHub.tag, String.valueOf(message.what));
                break;
        }
    }
}
