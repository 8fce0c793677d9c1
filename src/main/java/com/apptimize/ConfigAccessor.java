/*
 * Resets the RuntimeChecks hook flags when the class loads; callMarkDisabled clears the hooks and
 * marks them failed.
 */
package com.apptimize;

class ConfigAccessor {
    private ConfigAccessor() {
    }

    static {
        RuntimeChecks.hooksPending = false;
        RuntimeChecks.hooksFailed = false;
    }

    private static void markDisabled(String info) {
        RuntimeChecks.clearHooks();
        RuntimeChecks.hooksFailed = true;
    }

    static void callMarkDisabled(String info) {
        markDisabled(info);
    }
}
