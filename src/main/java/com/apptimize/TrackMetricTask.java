/*
 * Forwards the owner's metric name and value to Apptimize.core.trackMetric unless the call guard
 * says to skip. It logs a warning instead when no core exists or the name is null.
 */
package com.apptimize;

class TrackMetricTask extends ApptimizeTask {
    // Log messages are stored XOR-encoded and decoded once when the class loads.
    private static final String[] MESSAGES = {decode(""), decode(""), decode("")};

    final MetricTaskHost owner;
    TrackMetricTask(MetricTaskHost owner) {
        super();
        this.owner = owner;
    }

    /**
     * Decodes by XORing each character with a key selected by its index modulo 5, then interns the
     * result.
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
                    key = 10;
                    break;
                case 2:
                    key = 54;
                    break;
                case 3:
                    key = 62;
                    break;
                default:
                    key = 81;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public void run() {
        // When the guard says to skip, the task ends with no warning and no metric tracked.
        if(Apptimize.callGuard == null || !Apptimize.callGuard.shouldSkip(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, MESSAGES[2])) {
            if(Apptimize.core == null) {
                Logger.warningAlways(Apptimize.logTag, MESSAGES[1]);
            } else {
                // The name is checked only after core, so a missing core is reported first even
                // when the name is also null.
                if(this.owner.metricName == null) {
                    Logger.warningAlways(Apptimize.logTag, MESSAGES[0]);
                    return;
                }

                Apptimize.core.trackMetric(this.owner.metricName, this.owner.value);
            }

        }
    }
}
