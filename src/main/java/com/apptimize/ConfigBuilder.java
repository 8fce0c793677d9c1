/*
 * Builds a ConfigData from a starting ConfigData, then layers more ConfigData on top with merge
 * and can add one extra entry with putExtra. Each field holds its value until a later merge
 * supplies a non-null one, so the last non-null value wins. build then packs the current values
 * into a new ConfigData.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigBuilder {
    private Long timeoutMs;
    private Long retryDelayMs;
    private Long intervalMs;
    private Long limitBytes;
    private List<String> allowList;
    private List<String> denyList;
    private List<String> tags;
    private List<String> hosts;
    private Map<String, String> extras;
    /**
     * Key under which putExtra stores its value; decode restores it once, when the class loads.
     */
    private static final String extrasKey = decode("");

    /* strings are stored XOR-masked; this restores one of them */
    private static String decode(String encoded) {
        // Each character is XORed with a key chosen by its position modulo 5, so the five keys
        // repeat; index 7, for example, falls to case 2. Interning makes equal results share one
        // String instance.
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 39;
                    break;
                case 1:
                    key = 103;
                    break;
                case 2:
                    key = 33;
                    break;
                case 3:
                    key = 93;
                    break;
                default:
                    key = 30;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }

    /**
     * Only references are copied, so the lists and the extras map stay shared with the given
     * config, including ConfigData.DEFAULT when defaults() is used.
     */
    public ConfigBuilder(ConfigData config) {
        timeoutMs = config.timeoutMs;
        retryDelayMs = config.retryDelayMs;
        intervalMs = config.intervalMs;
        limitBytes = config.limitBytes;
        allowList = config.allowList;
        denyList = config.denyList;
        tags = config.tags;
        hosts = config.hosts;
        extras = config.extras;
    }

    public static ConfigBuilder defaults() {
        return new ConfigBuilder(ConfigData.DEFAULT);
    }

    /**
     * A null config leaves the builder as it is, and only non-null fields overwrite. For example,
     * merging {timeoutMs=5000, rest null} into a builder with timeoutMs 1000 and retryDelayMs 200
     * gives 5000 and 200.
     */
    public ConfigBuilder merge(ConfigData config) {
        if (config == null) {
            return this;
        }

        if (config.timeoutMs != null) {
            timeoutMs = config.timeoutMs;
        }

        if (config.retryDelayMs != null) {
            retryDelayMs = config.retryDelayMs;
        }

        if (config.intervalMs != null) {
            intervalMs = config.intervalMs;
        }

        if (config.limitBytes != null) {
            limitBytes = config.limitBytes;
        }

        if (config.allowList != null) {
            allowList = config.allowList;
        }

        if (config.denyList != null) {
            denyList = config.denyList;
        }

        if (config.tags != null) {
            tags = config.tags;
        }

        if (config.hosts != null) {
            hosts = config.hosts;
        }

        if (config.extras != null) {
            extras = config.extras;
        }

        return this;
    }

    public ConfigBuilder putExtra(String value) {
        if (value != null) {
            // The current map is copied and then replaced rather than written to, because it may
            // be shared with the ConfigData it came from.
            final Map<String, String> newExtras = new HashMap<String, String>(this.extras);
            newExtras.put(extrasKey, value);
            this.extras = newExtras;
        }
        return this;
    }

    /**
     * Every field of the new ConfigData takes the builder's current reference; lists and maps are
     * passed through without copying.
     */
    public ConfigData build() {
        return new ConfigData(
            timeoutMs,
            retryDelayMs,
            intervalMs,
            limitBytes,
            allowList,
            denyList,
            tags,
            hosts,
            extras
        );
    }
}
