/*
 * Blocks on Apptimize.metaDataLatch for a bounded time when the current config asks to wait for
 * metadata, then logs how the wait ended. The owner supplies the options that hold the timeout and
 * the reason whose message is logged when the latch is still open. Apptimize.branchFlag is read
 * once at the start so that every later branch sees the same value.
 */
package com.apptimize;

import java.util.concurrent.TimeUnit;

class MetaDataWaitTask extends ApptimizeTask {
    // Log messages are stored XOR-encoded and decoded once when the class loads.
    private static final String[] MESSAGES =
           {decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};

    final MetaDataWaitHost owner;
    MetaDataWaitTask(MetaDataWaitHost owner) {
        super();
        this.owner = owner;
    }

    /**
     * XORs each character with a key picked by its index modulo 5 and interns the decoded string.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for(int i = 0; i < chars.length; i++) {
            int key;
            switch(i % 5) {
                case 0:
                    key = 51;
                    break;
                case 1:
                    key = 37;
                    break;
                case 2:
                    key = 10;
                    break;
                case 3:
                    key = 99;
                    break;
                default:
                    key = 63;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public void run() {
        int branchFlag = Apptimize.branchFlag;
        if(Apptimize.configStore.getConfig().waitsForMetaData()) {
            try {
                Long updateMetaDataTimeout = this.owner.options.getUpdateMetaDataTimeout();
                if(updateMetaDataTimeout != null) {
                    // Timeouts outside (0, 5000] ms are replaced by 5000 ms.
                    if(updateMetaDataTimeout.longValue() <= 0 || updateMetaDataTimeout.longValue() > 5000) {
                        Logger.infoAlways(Apptimize.logTag, MESSAGES[7] + updateMetaDataTimeout + MESSAGES[3] + 5000 + "");
                        updateMetaDataTimeout = Long.valueOf(5000);
                    }

                    Logger.debug(Apptimize.logTag, MESSAGES[0] + updateMetaDataTimeout + MESSAGES[5] + System.currentTimeMillis());
                    // await returns without throwing when the time runs out, so an expired wait
                    // shows up only in the latch count checked below.
                    Apptimize.metaDataLatch.await(updateMetaDataTimeout.longValue(), TimeUnit.MILLISECONDS);
                    Logger.debug(Apptimize.logTag, MESSAGES[6] + System.currentTimeMillis());
                    if(branchFlag != 0) {
                        Logger.debug(Apptimize.logTag, MESSAGES[2]);
                    }
                } else {
                    Logger.debug(Apptimize.logTag, MESSAGES[2]);
                }
            }
            catch(InterruptedException e) {
                // Catching InterruptedException clears the thread's interrupt status, so it is
                // restored here for code further up the thread.
                Thread.currentThread().interrupt();
                Logger.errorAlways(Apptimize.logTag, MESSAGES[4], e);
            }

            // A count of zero means the metadata arrived during the wait, so nothing more is
            // logged.
            if(Apptimize.metaDataLatch.getCount() <= 0) {
                return;
            }

            Logger.warningAlways(Apptimize.logTag, this.owner.reason.getMessage());
            if(branchFlag == 0) {
                return;
            }
        }

        // This point is reached when the config asked for no wait, or after the warning when
        // branchFlag is non-zero. The verbose message is logged only if a timeout is set and the
        // latch is still open.
        if(this.owner.options.getUpdateMetaDataTimeout() == null) {
            return;
        }

        if(Apptimize.metaDataLatch.getCount() <= 0) {
            return;
        }

        Logger.verboseAlways(Apptimize.logTag, MESSAGES[1]);
    }
}
