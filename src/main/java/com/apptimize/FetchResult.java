/*
 * Keeps the write time and the text unchanged; the Date is stored and returned as the same object,
 * so mutating it alters this record.
 */
package com.apptimize;

import java.util.Date;

/**
 * A stored record read back from the app's private directory: when it was written and what it says.
 */
final class FetchResult {
    private final Date timestamp;
    private final String detail;

    FetchResult(Date timestamp, String detail) {
        this.timestamp = timestamp;
        this.detail = detail;
    }

    Date getTimestamp() {
        return timestamp;
    }

    String getDetail() {
        return detail;
    }
}
