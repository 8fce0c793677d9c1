/*
 * Turns a Drawable into a JSON value of type T, or signals failure with CodecException.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

/**
 * Writes drawables as JSON values of type T.
 */
interface Codec<T> {
    T encode(Drawable drawable) throws CodecException;
}
