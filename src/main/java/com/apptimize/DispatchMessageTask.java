/*
 * Holds an Android Message and its HubMessageHandler, and when run passes the message to the
 * handler's processMessage.
 */
package com.apptimize;

import android.os.Message;

class DispatchMessageTask extends ApptimizeTask {
    final Message message;
    final HubMessageHandler owner;

    DispatchMessageTask(HubMessageHandler owner, Message message) {
        super ();
        this.owner = owner;
        this.message = message;
    }

    @Override
    public void run() {
        this.owner.processMessage(this.message);
    }
}
