/*
 * One link in a chain of holders: each keeps one host string and a reference to the holder that
 * encloses it.
 */
package com.apptimize;

/**
 * Holder of the host that a {@link ConfigJsonObject} names; the host is read from the enclosing holder.
 */
class ConfigHolder {
    final ConfigHolder outer;
    final String host;

    ConfigHolder(final ConfigHolder outer, final String host) {
        this.outer = outer;
        this.host = host;
    }
}
