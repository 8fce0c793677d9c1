/*
 * Task that passes one hub message to the coordinator reached through the handler, where
 * processMessage acts on the message's code.
 */
package com.apptimize;

import android.os.Message;

/**
 * Hands a message from the hub to the coordinator of this process.
 */
class MessageTask extends ApptimizeTask {
    final MessageHandler handler;
    final Message message;

    MessageTask(MessageHandler handler, Message message) {
        this.handler = handler;
        this.message = message;
    }

    @Override
    public void run() {
        this.handler.coordinator.processMessage(this.message);
    }
}
