/*
 * Tags handed to the metadata wait, one per kind of calling operation.
 */
package com.apptimize;

/**
 * Why a call waits for the metadata that setup fetches; named in the warning when the wait times out.
 */
enum SyncReason {
    RUN_TEST,
    GET_VARIABLE,
    GET_TEST_INFO,
    FETCH_EXPERIMENTS;

    // a hidden message, blank like the package's others
    String getMessage() {
        return "";
    }
}
