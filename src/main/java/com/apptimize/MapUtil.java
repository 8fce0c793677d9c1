/*
 * Stateless helpers plus one volatile field: initialize stores the app's package and version, and
 * userAgentSuffix reads them back from any thread.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Small helpers for values, maps and files shared across the SDK.
 */
final class MapUtil {
    private static final String TAG = MapUtil.class.getSimpleName();
    /**
     * Keeps its initial value until initialize runs; volatile lets other threads see the new
     * value.
     */
    private static volatile String userAgentSuffix = "";

    private MapUtil() {
    }

    static boolean isEqual(Object a, Object b) {
        // Two nulls count as equal; a null and a non-null never do.
        return a == null ? b == null : a.equals(b);
    }

    static <T> Map<String, T> castValues(Map<String, Object> map, Class<T> type) {
        final Map<String, T> result = new HashMap<String, T>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            // Throws ClassCastException at the first value that is not of the given type; null
            // values are kept.
            result.put(entry.getKey(), type.cast(entry.getValue()));
        }
        return result;
    }

    /**
     * For example, countNonNull("a", null, 3) returns 2.
     */
    static int countNonNull(Object... values) {
        int count = 0;
        for (Object value : values) {
            if (value != null) {
                count++;
            }
        }
        return count;
    }

    /** Returns the file's text, or null when it cannot be read. */
    static String readFile(File file) {
        // A directory or a missing path returns null without any attempt to open it.
        if (!file.isFile()) {
            return null;
        }
        try {
            // The bytes are decoded as UTF-8.
            return new String(CryptoUtils.readAllBytes(new FileInputStream(file)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A read failure is logged at debug level with the path and then turned into null.
            Logger.debug(TAG, file.getPath(), e);
            return null;
        }
    }

    /** Records the app's package and version for the user agent. */
    static void initialize(Context context) {
        userAgentSuffix = context.getPackageName() + " " + AppUtils.getVersionName(context);
    }

    static String userAgentSuffix() {
        return userAgentSuffix;
    }
}
