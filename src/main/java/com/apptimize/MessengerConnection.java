/*
 * Connects an Android service binding to a MessageCoordinator. When the service connects, its
 * binder is wrapped in a Messenger and stored on the coordinator, and then onServiceBound is
 * called. A disconnect logs a warning with the component name and calls onServiceLost.
 */
package com.apptimize;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

class MessengerConnection implements ServiceConnection {
    final MessageCoordinator coordinator;
    private static final String LOG_MESSAGE;

    static {
        LOG_MESSAGE = decode("");
    }

    // Decodes an obfuscated string literal.
    private static String decode(String encoded) {
        // Characters are XORed with five constants in turn, chosen by index mod 5, and the result
        // is interned.
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 52;
                    break;
                case 1:
                    key = 30;
                    break;
                case 2:
                    key = 119;
                    break;
                case 3:
                    key = 76;
                    break;
                default:
                    key = 48;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }

    MessengerConnection(final MessageCoordinator coordinator) {
        super();
        this.coordinator = coordinator;
    }

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service) {
        // The messenger is assigned first, so it is already in place when onServiceBound runs.
        this.coordinator.serviceMessenger = new Messenger(service);
        this.coordinator.onServiceBound();
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
        // serviceMessenger is not reset in this method; only the coordinator callback follows the
        // log line.
        Logger.warningAlways(MessageCoordinator.TAG, MessengerConnection.LOG_MESSAGE + name);
        this.coordinator.onServiceLost();
    }
}
