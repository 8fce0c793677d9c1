/*
 * Fetches the core's user identifier into returnValue, unless the call guard skips the call at
 * verbose level; with no core it logs a warning and leaves returnValue as it was.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class GetCustomerUserIdTask extends ApptimizeTask {
    // Log messages are stored XOR-encoded and decoded once when the class loads.
    private static final String[] MESSAGES = {decode(""), decode("")};

    final CustomerUserIdValue owner;
    /**
     * A raw reference, so it takes any object; the caller reads it after run.
     */
    final AtomicReference returnValue;

    GetCustomerUserIdTask(CustomerUserIdValue owner, AtomicReference returnValue) {
        super();
        this.owner = owner;
        this.returnValue = returnValue;
    }

    /**
     * XORs each character with one of five keys chosen by its index mod 5, so characters 0, 5, 10
     * and so on share the first key; the result is interned.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for(int i = 0; i < chars.length; i++) {
            int key;
            switch(i % 5) {
                case 0:
                    key = 121;
                    break;
                case 1:
                    key = 39;
                    break;
                case 2:
                    key = 13;
                    break;
                case 3:
                    key = 41;
                    break;
                default:
                    key = 8;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public void run() {
        // With no guard set, the call always goes ahead.
        if(Apptimize.callGuard == null || !Apptimize.callGuard.shouldSkip(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, MESSAGES[0])) {
            if(Apptimize.core == null) {
                Logger.warningAlways(Apptimize.logTag, MESSAGES[1]);
            } else {
                this.returnValue.set(Apptimize.core.getUserIdentifier());
            }
        }
    }
}
