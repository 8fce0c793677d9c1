/*
 * A single no-argument method; each implementer decides what a refresh reloads.
 */
package com.apptimize;

/** What the server channel refreshes when the server asks for it. */
interface Refreshable {
    void refresh();
}
