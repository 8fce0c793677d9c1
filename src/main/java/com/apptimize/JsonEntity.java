/*
 * Base for drawable values read from JSON. A subclass builds the drawable in resolve and passes it
 * through finish, which applies the optional padding and then hands the result to the callback.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A drawable value read from JSON, with the padding it is shown with.
 */
abstract class JsonEntity {
    private DrawablePadding padding;

    public void setPadding(DrawablePadding padding) {
        this.padding = padding;
    }

    /**
     * Writes only the padding fields; with no padding set, the JSON object is left unchanged.
     */
    public void writeTo(JSONObject json) throws JSONException {
        if (padding != null) {
            padding.toJson(json);
        }
    }

    /** The drawable, padded; the callback (if any) is given it too. */
    public abstract Drawable resolve(DrawableCallback callback);

    protected Drawable finish(Drawable drawable, DrawableCallback callback) {
        // A null drawable skips padding, and the callback still receives it as null.
        final Drawable result = (padding == null || drawable == null) ? drawable : padding.applyPadding(drawable);
        if (callback != null) {
            callback.onDrawable(result);
        }
        return result;
    }
}
