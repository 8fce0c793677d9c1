package com.apptimize;

import org.json.JSONException;

/**
 * Turns a stored string back into a value.
 */
interface ValueParser<T> {
    T parse(String value) throws JSONException;
}
