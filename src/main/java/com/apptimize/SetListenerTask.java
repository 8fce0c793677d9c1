/*
 * Registers the owner's experiment-run listener. If the call guard does not ask to skip, the
 * listener is added to Apptimize.core when one exists and is stored in
 * Apptimize.experimentRunListener either way.
 */
package com.apptimize;

class SetListenerTask extends ApptimizeTask {
    // Log message is stored XOR-encoded and decoded once when the class loads.
    private static final String MESSAGE = decode("");

    final ExperimentRunListenerHost owner;
    SetListenerTask(ExperimentRunListenerHost owner) {
        super();
        this.owner = owner;
    }

    /**
     * Each character is XORed with a key chosen by its position modulo 5, and the decoded string
     * is interned.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for(int i = 0; i < chars.length; i++) {
            int key;
            switch(i % 5) {
                case 0:
                    key = 78;
                    break;
                case 1:
                    key = 84;
                    break;
                case 2:
                    key = 117;
                    break;
                case 3:
                    key = 63;
                    break;
                default:
                    key = 73;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public void run() {
        if(Apptimize.callGuard != null && Apptimize.callGuard.shouldSkip(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, MESSAGE)) {
            return;
        }

        if(Apptimize.core != null) {
            Apptimize.core.addExperimentRunListener(this.owner.listener);
        }

        // The listener is assigned even when core is null, so it is kept in the static field
        // without a core.
        Apptimize.experimentRunListener = this.owner.listener;
    }
}
