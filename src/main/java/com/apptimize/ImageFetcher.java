/*
 * Loads images off the caller's thread: fetch queues the work, which tries the cache, downloads on
 * a miss, stores the bytes, decodes them and hands the bitmap to the callback. Failures are
 * logged, and the callback is not called for them. getCached answers at once from the cache and
 * never downloads.
 */
package com.apptimize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.concurrent.ExecutorService;

/**
 * Fetches images by URI on an executor, keeps their bytes in the ResourceCache and hands the bitmaps to
 * the BitmapLoadCallback.
 */
class ImageFetcher {
    private final BitmapLoadCallback callback;
    private final ExecutorService executor;
    private final FetcherSettings settings;
    private final ResourceCache cache;

    ImageFetcher(BitmapLoadCallback callback, Context context, ExecutorService executor, FetcherSettings settings,
                ResourceCache cache) {
        this.callback = callback;
        this.executor = executor;
        this.settings = settings;
        this.cache = cache;
    }

    void fetch(final URI uri, final int requestId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                load(uri, requestId);
            }
        });
    }

    /** The bitmap of the bytes already cached for the URI, or null. */
    Bitmap getCached(URI uri) {
        final byte[] bytes = cache.get(uri);
        // Decodes on every call; nothing decoded is kept.
        return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private void load(URI uri, int requestId) {
        try {
            byte[] bytes = cache.get(uri);
            if (bytes == null) {
                bytes = download(uri);
                cache.store(uri, bytes);
            }
            final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            // BitmapFactory gives null for bytes it cannot decode as an image; the failure is
            // logged with the URI only.
            if (bitmap == null) {
                Logger.error(ImageLoader.logTag, uri.toString());
                return;
            }
            callback.onImageLoaded(uri, bitmap, requestId);
        } catch (IOException e) {
            Logger.error(ImageLoader.logTag, uri.toString(), e);
        } catch (IllegalArgumentException e) {
            // URI.toURL throws this when the URI is not absolute.
            Logger.error(ImageLoader.logTag, uri.toString(), e);
        }
    }

    private byte[] download(URI uri) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        if (settings != null) {
            // Without settings, the connection keeps its default timeouts.
            connection.setConnectTimeout(settings.connectTimeout);
            connection.setReadTimeout(settings.readTimeout);
        }
        InputStream in = null;
        // getInputStream throws IOException for HTTP error statuses; load catches and logs it.
        try {
            in = connection.getInputStream();
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads the whole body into memory in 8 KB chunks until read returns -1.
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            // The stream is null if getInputStream threw; the connection is disconnected in every
            // case.
            if (in != null) {
                in.close();
            }
            connection.disconnect();
        }
    }
}
