/*
 * Decides, per device and per process, whether diagnostic logging is forced on and whether the
 * device is blocked. The constructor first fixes processName, because every file name is built
 * from it. It then loads two stored config records, reads and deletes an id file, and checks
 * device-id lists kept in PreferencesStore. Later, applyConfig updates those lists from new app
 * info, shouldSkip sends log lines through Logger's always-variants while enabled, and reportState
 * passes the findings to the session's error reporter. The flags enabled and optedIn are shared
 * between these paths, and the methods that change enabled synchronize on the instance.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigCache {
    private static final String logTag = ConfigCache.class.getSimpleName();

    /**
     * Null when the constructor returns early, which turns readStoredId, saveToFile and
     * deleteCache into no-ops.
     */
    private final File cacheFile;
    private final boolean blocked;
    /**
     * Chooses which of two prefixes shouldSkip adds when the device is not opted in.
     */
    private final boolean primary;
    /**
     * Stays empty unless useProcessName is set and the current pid is found; empty selects the
     * file names without a process suffix.
     */
    private String processName = "";


    /**
     * Every file name, preference key and log text in the class is read from this table, so it
     * needs at least 40 entries, since the highest index used is 39.
     */
    private static final String strings[];

    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", ""
        };
        // The decoded table has the same length as the encoded one, so each index refers to the
        // same entry in both.
        strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            strings[index] = decode(encoded[index]);
        }
    }

    // Strings are stored XOR-masked with a rotating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            // The mask cycles every five characters, so the character at index 6 is masked like
            // the one at index 1.
            switch (index % 5) {
                case 0:
                    mask = 52;
                    break;
                case 1:
                    mask = 120;
                    break;
                case 2:
                    mask = 127;
                    break;
                case 3:
                    mask = 75;
                    break;
                default:
                    mask = 61;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        // Interning returns the canonical instance, so repeated texts share one object.
        return new String(chars).intern();
    }

    /**
     * Loaded through openCacheSafe. reportState reports it once and then clears it.
     */
    FetchResult latestConfig = null;
    FetchResult cachedConfig = null;

    private String getCacheFileName() {
        // Inserting processName gives each process its own cache file, and the device id is
        // appended in both forms.
        return processName.equals("") ? strings[8] + Telemetry.getDeviceId()
                : strings[7] + processName + "" + Telemetry.getDeviceId();
    }

    private String getConfigFileName() {
        return processName.equals("") ? strings[22] : strings[21] + processName;
    }

    private String getFallbackFileName() {
        return processName.equals("") ? strings[10] : strings[9] + processName;
    }

    private static String getDefaultFileName() {
        return strings[36];
    }

    // Absolute paths of the stored files
    public String getConfigFilePath(Context context) {
        return StorageUtils.getFile(context, getConfigFileName()).getAbsolutePath();
    }

    public String getCachePath(Context context) {
        // ExternalCacheMode.active moves the file to the external data directory; this name never
        // depends on processName.
        File cachePath = ExternalCacheMode.active
            ? new File(AppUtils.getExternalDataDir(), getDefaultFileName())
            : StorageUtils.getFile(context, getDefaultFileName());
        return cachePath.getAbsolutePath();
    }

    /**
     * Filled from the cache file or set to a marker entry; a non-empty value makes reportState
     * send DEVICE_DISABLED with it.
     */
    private String storedId = null;
    /**
     * True on both early-return paths; otherwise it comes from the id list read at the end of the
     * constructor.
     */
    boolean enabled = false;
    private boolean optedIn = false;

    private final Context context;

    public ConfigCache(Context context, SessionState sessionState, boolean useProcessName,
                       boolean primary) {
        // Keeping the application context means this object does not hold a shorter-lived context
        // alive.
        this.context = context.getApplicationContext();

        this.primary = primary;

        // A secondary cache that does not use a process name reads no files and starts with
        // logging enabled.
        if (!primary && !useProcessName) {
            cacheFile = null;
            blocked = false;
            storedId = null;
            optedIn = false;
            enabled = true;
            return;
        }

        // Before ICE_CREAM_SANDWICH the cache uses the same defaults and also logs an error.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            cacheFile = null;
            blocked = false;
            storedId = null;
            optedIn = false;
            enabled = true;
            Apptimize.logError(strings[29]);
            return;
        }

        // Any exception, or no matching pid, leaves processName empty, so the default file names
        // are used.
        if (useProcessName) {
            try {
                int currentPid = android.os.Process.myPid();
                ActivityManager manager = (ActivityManager)context.getSystemService(strings[34]);

                for (ActivityManager.RunningAppProcessInfo processInfo :
                        manager.getRunningAppProcesses()) {
                    if (processInfo.pid == currentPid) {
                        processName = processInfo.processName;
                        break;
                    }
                }
            } catch (Exception ignored) {
            }
        }

        // This must run after processName is set, since getConfigFileName depends on it.
        latestConfig = StorageUtils.openCacheSafe(context, sessionState, getConfigFileName());
        if (latestConfig != null) {
            Logger.debugConsole(logTag, strings[28] + latestConfig.getTimestamp().getTime() + " " + latestConfig.getTimestamp() + strings[23] + latestConfig.getDetail());
        }

        cachedConfig = StorageUtils.openCache(context, sessionState, getFallbackFileName());
        if (cachedConfig != null) {
            Logger.debugConsole(logTag, strings[27] + cachedConfig.getTimestamp().getTime() + " " + cachedConfig.getTimestamp());
        }

        // StrictMode is relaxed only for this read; the finally block restores the old policy even
        // if the read throws.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
        try {
            cacheFile = new File(context.getCacheDir(), getCacheFileName());
            storedId = readStoredId();
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }

        // When an id is found, it is recorded and the file is deleted, so the next launch will not
        // find the same id.
        if (storedId != null) {
            recordCurrentId();
            cacheFile.delete();
        }


        if (latestConfig != null && latestConfig.getDetail() != null &&
                latestConfig.getDetail().length() > 0) {
            String[] parts = latestConfig.getDetail().split("");
            if (parts.length > 0 && parts[0].equals(strings[25])) {
                storedId = strings[30];
                recordCurrentId();
            }
        }


        // Latest record is less than a minute newer than the fallback one
        if (storedId == null && latestConfig != null && cachedConfig != null) {
            // Example: a latest timestamp of 1,000,030,000 ms against a fallback of 1,000,000,000
            // ms is 30,000 ms newer, which is below the 60,000 limit, so the marker is set. This
            // only happens if no earlier step set storedId.
            if (latestConfig.getTimestamp().getTime() < cachedConfig.getTimestamp().getTime() + 60 * 1000) {
                storedId = strings[31];
                recordCurrentId();
            }
        }

        Set<String> blacklist = loadIdSet(strings[26]);
        blocked = blacklist.contains(Telemetry.getDeviceId());
        Logger.debugConsole(logTag, strings[24] + blocked + strings[33] + blacklist);

        Set<String> whitelist = loadIdSet(strings[32]);
        // optedIn and enabled both come from the same list here.
        enabled = optedIn = whitelist.contains(Telemetry.getDeviceId());
    }

    /**
     * Reads the file from its start up to the first delimiter match. It returns null when the file
     * is missing, and also when any exception is thrown, such as next() on an empty file; the
     * exception is logged and the scanner is always closed.
     */
    public String readStoredId() {
        if (cacheFile == null || !cacheFile.exists())
            return null;

        Scanner scanner = null;
        try {
            scanner = new Scanner(cacheFile, strings[1]);
            return scanner.useDelimiter(strings[2]).next();
        } catch(Exception e) {
            Logger.debugConsole(logTag, strings[0] + e);
        } finally {
            if(scanner != null)
                scanner.close();
        }

        return null;
    }

    /**
     * The ids are kept in a set, so recording the same device twice leaves the stored list
     * unchanged.
     */
    private void recordCurrentId() {
        String currentId = Telemetry.getDeviceId();

        Logger.warning(logTag, strings[17] + storedId);

        Set<String> idsCache = loadIdSet(strings[16]);
        idsCache.add(currentId);

        storeValue(strings[18], new JSONArray(idsCache).toString());
    }

    // Parse device id lists from new App Info: one is stored, the other turns logging on for this device.
    public void applyConfig(JSONObject appInfo) {
        // The logging list is parsed before the try block, so the finally block can still check it
        // if storing the other list throws.
        Set<String> loggingIds = parseIdSet(appInfo, strings[13]);
        try {
            Set<String> storedIds = parseIdSet(appInfo, strings[15]);
            storeValue(strings[14], new JSONArray(storedIds).toString());
        } finally {
            if (loggingIds.contains(Telemetry.getDeviceId())) {
                boolean needStart;

                // needStart is taken in the same locked block that sets enabled, so only a call
                // that changes enabled from false fires onLoggingEnabled. That call runs outside
                // the lock.
                synchronized (this) {
                    needStart = !enabled;

                    enabled = true;
                    optedIn = true;
                }

                if (needStart) {
                    Apptimize.onLoggingEnabled();
                }
            }
        }
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns false while disabled, so the caller logs as usual. Otherwise it adds a prefix, with
     * the device id when opted in, writes through the matching always-variant, and returns true
     * for every level, including ones not listed.
     */
    public boolean shouldSkip(ApptimizeOptions.LogLevel level, String tag, String message) {
        if (!isEnabled())
            return false;

        message = (optedIn ? strings[3] + Telemetry.getDeviceId() + strings[6] :
                (primary ? strings[5] : strings[4])) + message;

        switch(level) {
            case DEBUG:
                Logger.debugAlways(tag, message);
                return true;
            case INFO:
                Logger.infoAlways(tag, message);
                return true;
            case ERROR:
                Logger.errorAlways(tag, message);
                return true;
            case VERBOSE:
                Logger.verboseAlways(tag, message);
                return true;
            case WARNING:
                Logger.warningAlways(tag, message);
                return true;
        }

        return true;
    }

    /**
     * Returns false when there is no cache file, when a write throws IOException, or when closing
     * fails. A failed close returns false even after a successful write and flush.
     */
    public synchronized boolean saveToFile(String appInfo) {
        boolean saved = false;
        if (cacheFile == null) {
            return false;
        }

        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            FileOutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(cacheFile);
                byte[] bytes = appInfo.getBytes(strings[35]);
                outputStream.write(bytes, 0, bytes.length);
                outputStream.flush();
                saved = true;
            } catch (IOException ignored) {
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        return false;
                    }
                }
            }

            return saved;
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    public synchronized void deleteCache() {
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            if (cacheFile != null) {
                cacheFile.delete();
            }
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    /**
     * True only when the device is neither blocked nor enabled; for example, an id on the enabled
     * list gives false.
     */
    public synchronized boolean isAllowed() {
        return !blocked && !enabled;
    }

    // load stored list of ids
    private synchronized Set<String> loadIdSet(String keyName) {
        Set<String> result = new HashSet<String>();
        String pref = PreferencesStore.getInstance().getString(context, keyName, null);
        if (pref != null) {
            try {
                JSONArray array = new JSONArray(pref);
                for (int i = 0; i < array.length(); i++) {
                    result.add(array.getString(i));
                }

            } catch (JSONException e) {
                Logger.error(logTag, strings[11], e);
            }
        }

        return result;
    }

    private synchronized void storeValue(String keyName, String value) {
        PreferencesStore.getInstance().putString(context, keyName, value);
    }

    /**
     * A missing or non-array field gives an empty set. A bad element is logged and skipped on its
     * own, without stopping the loop.
     */
    private static Set<String> parseIdSet(JSONObject appInfo, String fieldName) {
        Set<String> result = new HashSet<String>();

        JSONArray array = appInfo.optJSONArray(fieldName);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    result.add(array.getString(i));
                } catch (JSONException e) {
                    Logger.error(logTag, strings[12], e);
                }
            }
        }

        return result;
    }

    public void reportState(SessionState sessionState) {
        // latestConfig is cleared after reporting, so a second call does not report it again. The
        // storedId and blocked reports below repeat on every call.
        if (latestConfig != null) {
            Map<String, Object> data = new HashMap<String, Object>();

            // The detail is added only when it is non-empty, so an empty detail sends an empty
            // map.
            if (latestConfig.getDetail() != null && latestConfig.getDetail().length() > 0) {
                data.put(strings[20], latestConfig.getDetail());
            }

            sessionState.getErrorReporter().report(ErrorCode.LATEST_CONFIG, data);

            latestConfig = null;
        }

        if (storedId != null && storedId.length() != 0) {
            Map<String, Object> data = new HashMap<String, Object>();
            data.put(strings[19], storedId);
            sessionState.getErrorReporter().report(ErrorCode.DEVICE_DISABLED, data);
        } else if (blocked) {
            sessionState.getErrorReporter().report(ErrorCode.DEVICE_DISABLED);
        }
    }

    /**
     * Each private file whose name starts with one of three prefixes is opened through
     * openCacheSafe, and the result is discarded. A null listing is skipped.
     */
    public static void cleanStaleFiles(Context context, SessionState sessionState) {
        File[] children = StorageUtils.getPrivateDir(context).listFiles();
        if (children != null && children.length > 0) {
            for (File file : children) {
                if (file.getName().startsWith(strings[39]) ||
                        file.getName().startsWith(strings[38]) ||
                        file.getName().startsWith(strings[37])) {
                    StorageUtils.openCacheSafe(context, sessionState, file.getName());
                }
            }
        }
    }
}
