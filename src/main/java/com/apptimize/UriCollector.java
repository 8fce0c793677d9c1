package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * The DrawableRegistry that ImageLoader reads values through to learn which URIs they need.
 */
class UriCollector implements DrawableRegistry {
    private final DrawableRegistry resolver;
    private final List<URI> uris = new ArrayList<URI>();

    UriCollector(ImageLoader imageLoader) {
        this.resolver = imageLoader.newResolver();
    }

    synchronized void clear() {
        uris.clear();
    }

    synchronized List<URI> getUris() {
        return new ArrayList<URI>(uris);
    }

    @Override
    public synchronized Drawable getDrawable(URI uri) {
        if (!uris.contains(uri)) {
            uris.add(uri);
        }
        return resolver.getDrawable(uri);
    }

    @Override
    public URI getUri(Drawable drawable) throws URISyntaxException {
        return resolver.getUri(drawable);
    }

    @Override
    public void register(Drawable drawable) {
        resolver.register(drawable);
    }

    @Override
    public Resources getResources() {
        return resolver.getResources();
    }
}
