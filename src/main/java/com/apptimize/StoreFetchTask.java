/*
 * Runs once as a lifecycle listener: start finds the file for the key, reads it whole as UTF-8,
 * publishes the text with the file's modification time into the shared reference and deletes the
 * file, while stop does nothing. A missing file or an I/O error leaves the reference unset, errors
 * being only logged, so its reader must treat null as no record.
 */
package com.apptimize;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads a record file from the app's private directory, once, and removes it; with requireLock it holds a lock on
 * the file while it reads.
 */
final class StoreFetchTask implements LifecycleListener {
    private static final String TAG = StoreFetchTask.class.getSimpleName();

    final Context context;
    final String key;
    final AtomicReference<FetchResult> result;
    final boolean requireLock;

    StoreFetchTask(Context context, String key, AtomicReference<FetchResult> result, boolean requireLock) {
        this.context = context;
        this.key = key;
        this.result = result;
        this.requireLock = requireLock;
    }

    @Override
    public void start() {
        final File file = StorageUtils.getFile(context, key);
        if (!file.isFile()) {
            return;
        }
        try {
            final Date timestamp = new Date(file.lastModified());
            // An exclusive channel lock needs a writable channel, so rw is used only when a lock
            // is wanted.
            final RandomAccessFile access = new RandomAccessFile(file, requireLock ? "rw" : "r");
            try {
                final FileLock lock = requireLock ? access.getChannel().lock() : null;
                final ByteArrayOutputStream content = new ByteArrayOutputStream();
                final byte[] buffer = new byte[4096];
                int read;
                while ((read = access.read(buffer)) != -1) {
                    content.write(buffer, 0, read);
                }
                // If reading throws, this release is skipped, but closing the file in finally
                // closes the channel and frees its lock.
                if (lock != null) {
                    lock.release();
                }
                result.set(new FetchResult(timestamp, new String(content.toByteArray(), StandardCharsets.UTF_8)));
            } finally {
                access.close();
            }
            // Reached only after a full read and close, so a failed read keeps the file for
            // another attempt.
            file.delete();
        } catch (IOException e) {
            Logger.warning(TAG, key, e);
        }
    }

    @Override
    public void stop() {
        // a one-time read: nothing stays open between start and stop
    }
}
