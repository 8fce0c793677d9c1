/*
 * Holds the optional settings an app passes along; both setters return this, so calls can be
 * chained.
 */
package com.apptimize;

/**
 * Options an app passes to setup and to the calls that read tests and variables.
 */
public class ApptimizeOptions {
    public enum LogLevel {
        VERBOSE,
        DEBUG,
        INFO,
        WARNING,
        ERROR;

        /**
         * The tag is the constant's own name, for example "WARNING".
         */
        String getTag() {
            return name();
        }
    }

    /**
     * Both stay null until set, and the getters then return null.
     */
    private Long updateMetaDataTimeout;
    private String deviceName;

    /**
     * How long, in milliseconds, a call waits for the metadata that setup fetches (at most 5000); null: no wait.
     */
    public ApptimizeOptions setUpdateMetaDataTimeout(final Long timeoutMs) {
        this.updateMetaDataTimeout = timeoutMs;
        return this;
    }

    public Long getUpdateMetaDataTimeout() {
        return updateMetaDataTimeout;
    }

    /**
     * The name this device shows in the preview tools; null: the model and part of the install id.
     */
    public ApptimizeOptions setDeviceName(final String deviceName) {
        this.deviceName = deviceName;
        return this;
    }

    public String getDeviceName() {
        return deviceName;
    }
}
