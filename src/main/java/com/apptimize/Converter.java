/*
 * Two-way mapping between a JSON-side type S and a value type T, which also reports the classes it
 * handles on each side.
 */
package com.apptimize;

import org.json.JSONException;

public interface Converter<S, T> {
    S toJson(T value) throws JSONException;

    T fromJson(S value) throws JSONException;

    Class<S> getSourceClass();

    Class<? extends T> getTargetClass();
}
