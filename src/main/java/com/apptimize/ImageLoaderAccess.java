/*
 * Only this class can create one, so other code can pass just null.
 */
package com.apptimize;

/**
 * Marker argument of DrawableUriResolver's constructor for ImageLoader.
 */
final class ImageLoaderAccess {
    private ImageLoaderAccess() {
    }
}
