/*
 * Two constants passed along with metadata changes to mark them as local edits or server updates.
 */
package com.apptimize;

/**
 * Where a metadata change came from: this process or the server.
 */
enum ChangeOrigin {
    LOCAL,
    REMOTE
}
