/*
 * Gives each Drawable a numbered URI and finds Drawables again by that URI, keeping both maps
 * inside a shared ImageLoader. Every map access locks on that ImageLoader, so all resolvers over
 * the same loader share one numbering. register assigns or reuses a URI through getUri and records
 * the Drawable under it. getDrawable only reads, so it finds nothing for a URI that was never
 * registered.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.net.URI;
import java.net.URISyntaxException;

class DrawableUriResolver implements DrawableRegistry {
    /**
     * Owns uriByDrawable and bitmapsByUri, serves as the monitor that guards them, and also
     * supplies Resources.
     */
    final ImageLoader imageLoader;
    private static final String[] messages;

    private DrawableUriResolver(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    /**
     * Returns the stored URI for a known Drawable. Otherwise the next number is the current map
     * size, so the first Drawable gets 0 and the second gets 1, and repeated calls for one
     * Drawable keep its number. The URI takes messages[0] as its scheme, the number as its
     * scheme-specific part, and no fragment.
     */
    @Override // com.apptimize.DrawableRegistry
    public URI getUri(Drawable drawable) throws URISyntaxException {
        synchronized (this.imageLoader) {
            if (this.imageLoader.uriByDrawable.containsKey(drawable)) {
                return this.imageLoader.uriByDrawable.get(drawable);
            }
            int nextUri = this.imageLoader.uriByDrawable.size();
            URI uri = new URI(messages[0], Integer.toString(nextUri), null);
            this.imageLoader.uriByDrawable.put(drawable, uri);
            return uri;
        }
    }

    /**
     * Takes the ImageLoader monitor and then calls getUri, which takes it again. Java monitors are
     * reentrant, so this nests instead of blocking, and lookup plus insert form one atomic step. A
     * URISyntaxException is logged under ImageLoader.logTag and rethrown unchecked.
     */
    @Override // com.apptimize.DrawableRegistry
    public void register(Drawable drawable) {
        synchronized (this.imageLoader) {
            try {
                this.imageLoader.bitmapsByUri.put(getUri(drawable), drawable);
            } catch (URISyntaxException e) {
                Logger.error(ImageLoader.logTag, messages[1]);
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Holds the lock only for the map read and returns outside it.
     */
    @Override // com.apptimize.DrawableRegistry
    public Drawable getDrawable(URI uri) {
        Drawable drawable;
        synchronized (this.imageLoader) {
            drawable = this.imageLoader.bitmapsByUri.get(uri);
        }
        return drawable;
    }

    @Override // com.apptimize.DrawableRegistry
    public Resources getResources() {
        return this.imageLoader.getResources();
    }

    // Entry point for callers that cannot reach the private constructor.
    DrawableUriResolver(ImageLoader imageLoader, ImageLoaderAccess access) {
        this(imageLoader);
    }

    // Decodes the obfuscated string constants.
    static {
        // Fills messages index 0 and then index 1. Each character is XORed with a key chosen by
        // its position modulo 5, and each result is interned before the array is published.
        String[] decoded = new String[2];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int nextStep = -1;
        outer:
        while (true) {
            int step = nextStep;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int position = 0;
            int end = length;
            char[] buffer = chars;
            int state;
            if (length == 1) {
                state = 0;
            } else {
                state = 1;
            }
            while (true) {
                if (state == 0) {
                    char[] work = buffer;
                    int at = position;
                    while (true) {
                        char ch = work[at];
                        int key;
                        switch (position % 5) {
                            case 0:
                                key = 92;
                                break;
                            case 1:
                                key = 33;
                                break;
                            case 2:
                                key = 4;
                                break;
                            case 3:
                                key = 61;
                                break;
                            default:
                                key = 104;
                                break;
                        }
                        work[at] = (char) (ch ^ key);
                        position++;
                        if (end != 0) {
                            break;
                        }
                        work = buffer;
                        at = end;
                    }
                    state = 1;
                    continue;
                }
                if (end <= position) {
                    String value = new String(buffer).intern();
                    switch (step) {
                        case 0:
                            target[index] = value;
                            messages = decoded;
                            break outer;
                        default:
                            target[index] = value;
                            target = decoded;
                            index = 1;
                            encoded = "";
                            nextStep = 0;
                            continue outer;
                    }
                }
                state = 0;
            }
        }
    }
}
