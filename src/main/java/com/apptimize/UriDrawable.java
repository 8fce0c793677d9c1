package com.apptimize;

import android.graphics.drawable.Drawable;

/**
 * A drawable given by URI, as the DrawableRegistry held it when it was read.
 */
class UriDrawable extends JsonEntity {
    private final Drawable drawable;

    UriDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    @Override
    public Drawable resolve(DrawableCallback callback) {
        return finish(drawable, callback);
    }
}
