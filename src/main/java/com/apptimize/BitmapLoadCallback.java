/*
 * Passes each finished image load, with its URI, bitmap and request id, straight to the owning
 * ImageLoader's deliverBitmap.
 */
package com.apptimize;

import android.graphics.Bitmap;

import java.net.URI;

public class BitmapLoadCallback {
    final ImageLoader imageLoader;

    BitmapLoadCallback(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public void onImageLoaded(URI uri, Bitmap bitmap, int requestId) {
        imageLoader.deliverBitmap(uri, bitmap, requestId);
    }
}
