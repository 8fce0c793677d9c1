/*
 * Declares what an endpoint of the cross-process link provides: the Messenger it receives on,
 * handling of an incoming value update, relaying a message to every client, and announcing a key's
 * new checksum. Callers rely only on these four operations.
 */
package com.apptimize;

import android.os.Messenger;
import android.os.Message;

/**
 * One end of the messaging between the processes of the app: the Messenger it receives on, and the updates it
 * takes in and sends out.
 */
abstract class MessengerEndpoint {
    public abstract Messenger getMessenger();

    /**
     * Takes in a call that another process applied, with the state checksum it computed.
     */
    public abstract void handleValueUpdate(Message message);

    /**
     * Sends a bundle of state to the other processes.
     */
    public abstract void broadcastToClients(Message message);

    /**
     * Tells the other processes the new state checksum of a key.
     */
    public abstract void broadcastUpdate(String key, long checksum);
}
