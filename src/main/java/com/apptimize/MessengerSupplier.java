/*
 * Supplies the service Messenger held by the controller. When the controller has none, it logs an
 * error under the service's log tag and still returns null, so callers must check the result.
 */
package com.apptimize;

import android.os.Messenger;

class MessengerSupplier extends ValueSupplier<Messenger> {
    final ApptimizeService service;

    /**
     * Built once by decode when the class is initialized.
     */
    private static final String message = decode("");

    MessengerSupplier(ApptimizeService service) {
        this.service = service;
    }

    @Override public Messenger getValue() {
        Messenger messenger = Apptimize.getController().getServiceMessenger();

        if (messenger == null) {
            Logger.error(ApptimizeService.logTag, message);
        }

        return messenger;
    }

    // Reverses the XOR obfuscation of the message
    private static String decode(String encoded) {
        // Each character is XORed with one of five keys, chosen by its index modulo 5, so the
        // pattern repeats every five characters; the result is interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 38;
                    break;
                case 1:
                    key = 81;
                    break;
                case 2:
                    key = 106;
                    break;
                case 3:
                    key = 7;
                    break;
                default:
                    key = 120;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
