/*
 * Maps drawables to URIs and back, and exposes Resources; DrawableCodec calls getUri before
 * register when encoding.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Gives drawables URIs and finds drawables by URI.
 */
interface DrawableRegistry {
    URI getUri(Drawable drawable) throws URISyntaxException;

    void register(Drawable drawable);

    Drawable getDrawable(URI uri);

    Resources getResources();
}
