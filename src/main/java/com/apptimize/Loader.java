/*
 * An implementation names its entry with getKey, takes loaded data in setValue, gives the form to
 * save from getValue, and says through shouldDelete when the entry should be removed.
 */
package com.apptimize;

import org.json.JSONException;

/**
 * A value that a PersistentStore loads from and saves to the database under a key.
 */
interface Loader<T> {
    String getKey();

    void setValue(T value);

    Object getValue() throws JSONException;

    boolean shouldDelete();
}
