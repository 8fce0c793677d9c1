/*
 * Wraps one source's stored JSON content behind a single getter.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Stored content of one source, as kept by the content store.
 */
interface ContentRecord {
    JSONObject getContent();
}
