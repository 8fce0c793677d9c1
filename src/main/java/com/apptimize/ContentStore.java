/*
 * Looks up stored content by source key; ConfigFetchTask's implementation returns null for any key
 * but its own.
 */
package com.apptimize;

interface ContentStore {
    ContentRecord find(String sourceKey);
}
