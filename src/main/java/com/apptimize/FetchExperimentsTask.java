/*
 * Fetches the current experiments into the caller's AtomicReference. Unless the call guard asks to
 * skip, it first waits for metadata through Apptimize.callWaitForMetaData with the owner's
 * options, then stores Apptimize.core.getExperiments().
 */
package com.apptimize;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

class FetchExperimentsTask extends ApptimizeTask {
    // Log messages are stored XOR-encoded and decoded once when the class loads.
    private static final String[] MESSAGES = {decode(""), decode("")};

    final AtomicReference returnValue;
    final TestMapValue owner;

    FetchExperimentsTask(TestMapValue owner, AtomicReference returnValue) {
        super();
        this.owner = owner;
        this.returnValue = returnValue;
    }

    /**
     * Each character is XORed with one of five keys, chosen by its index modulo 5, and the result
     * is interned.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for(int i = 0; i < chars.length; i++) {
            int key;
            switch(i % 5) {
                case 0:
                    key = 64;
                    break;
                case 1:
                    key = 29;
                    break;
                case 2:
                    key = 115;
                    break;
                case 3:
                    key = 30;
                    break;
                default:
                    key = 64;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public void run() {
        if(Apptimize.callGuard == null || !Apptimize.callGuard.shouldSkip(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, MESSAGES[1])) {
            if(Apptimize.core == null) {
                // No value is set on this path, so the reference keeps whatever it held before.
                Logger.warningAlways(Apptimize.logTag, MESSAGES[0]);
            } else {
                // The wait comes first so that the experiments are read only after the metadata
                // has arrived or the wait has ended.
                Apptimize.callWaitForMetaData(this.owner.options, SyncReason.FETCH_EXPERIMENTS);
                this.returnValue.set(Apptimize.core.getExperiments());
            }

        } else {
            // A skipped call still yields an empty map rather than leaving the reference
            // untouched.
            this.returnValue.set(new HashMap());
        }
    }
}
