/*
 * Helpers for the app's private files directory and for cache lookups. Each method that touches
 * disk loosens StrictMode for the calling thread only for the length of the call. It then restores
 * the earlier policy in a finally block, even if the call throws. Cache requests run a
 * StoreFetchTask through the session lifecycle and return whatever the task left in a shared
 * AtomicReference.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

public class StorageUtils {

    public static final String TAG = StorageUtils.class.getSimpleName();

    public static File getPrivateDir(Context context) {
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
        try {
            return context.getFilesDir();
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    public static File getFile(Context context, String name) {
        return new File(getPrivateDir(context), name);
    }

    /**
     * Same as openCache, but passes requireLock as false to the task.
     */
    public static FetchResult openCacheSafe(Context context, SessionState session, String key) {
        return requestStore(context, session, key, false);
    }

    public static FetchResult openCache(Context context, SessionState session, String key) {
        return requestStore(context, session, key, true);
    }

    private static FetchResult requestStore(Context context, SessionState session, String key, boolean requireLock) {
        AtomicReference<FetchResult> result =
                new AtomicReference<FetchResult>();

        // Disk writes are allowed because the task runs within this call; the old policy comes
        // back even if run throws.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            session.getLifecycle().run(
                    new StoreFetchTask(
                            context,
                            key,
                            result,
                            requireLock
                    )
            );
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }

        // Read right after run returns; it is null if the task has not set it by then.
        return result.get();
    }

}
