/*
 * Handler bound to a given Looper that wraps each delivered Message, together with itself, in a
 * MessageTask and hands it to ThreadRunner.run under MessageCoordinator.TAG.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class MessageHandler extends Handler
{
    final MessageCoordinator coordinator;

    MessageHandler(MessageCoordinator coordinator, Looper looper)
    {
        super(looper);
        this.coordinator = coordinator;
    }

    @Override
    public void handleMessage(Message message)
    {
        ThreadRunner.run(MessageCoordinator.TAG, new MessageTask(this, message));
    }
}
