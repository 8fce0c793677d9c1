/*
 * A process-wide store for the SDK's small persisted values, backed by Android SharedPreferences.
 * Each getter or setter is synchronized on the store and switches to the application context. It
 * then wraps its work in a PollTask, which runLocked runs between storage.lock and storage.unlock;
 * all writes pass through edit and are committed by PreferencesEditTask. init must run before
 * getInstance returns anything but null, and open later replaces the InProcessLock that the
 * constructor starts with.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Key/value storage whose reads and writes run while the storage lock is held.
 */
public class PreferencesStore {

    private static final String TAG = PreferencesStore.class.getSimpleName();

    /**
     * Stays null until init runs, so getInstance called before init returns null.
     */
    private static PreferencesStore instance = null;

    /**
     * STRINGS[0] is the log message for lock failures, STRINGS[1] is the prefix of the preferences
     * name, and STRINGS[2] is the lock file's name.
     */
    private static final String[] STRINGS = {
            decode(""),
            decode(""),
            decode("")
    };

    // Strings are stored XOR-masked and decoded on class load.
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ mask(i));
        }
        // Interned, so equal decoded strings share one instance.
        return new String(chars).intern();
    }

    /**
     * The mask repeats every five characters, so index 7 gets the same value as index 2, which is
     * 85.
     */
    private static int mask(int index) {
        switch (index % 5) {
            case 0:
                return 26;
            case 1:
                return 119;
            case 2:
                return 85;
            case 3:
                return 108;
            default:
                return 111;
        }
    }

    /**
     * Only the first call builds the store; later calls, whatever state they pass, leave the
     * existing instance as it is.
     */
    public static void init(SessionState state) {
        if (instance == null) {
            instance = new PreferencesStore(state);
        }
    }

    public static PreferencesStore getInstance() {
        return instance;
    }

    private SessionState state = null;
    private StorageLock storage;

    private PreferencesStore(SessionState state) {
        this.state = state;
        this.storage = new InProcessLock();
    }

    /**
     * Each app gets its own preferences file, because the name is STRINGS[1] followed by the
     * package name; callers usually reach this from inside runLocked.
     */
    final SharedPreferences getPrefs(Context context) {
        int mode = 0;
        // The multi-process flag is added only from Honeycomb on; older releases open with mode 0,
        // which is MODE_PRIVATE.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            mode |= PreferenceModes.multiProcess;
        }
        // Opening can read the file from disk, so StrictMode's disk-read check is lifted for this
        // call only; the finally restores the previous policy even if opening throws.
        StrictMode.ThreadPolicy savedPolicy = StrictMode.allowThreadDiskReads();
        try {
            return context.getSharedPreferences(
                    STRINGS[1] + context.getPackageName(),
                    mode);
        } finally {
            StrictMode.setThreadPolicy(savedPolicy);
        }
    }

    /**
     * Synchronized on the store, so calls within this process take turns before the storage lock
     * is even tried.
     */
    public synchronized boolean getBoolean(Context context, String key, boolean defValue) {
        Context appContext = context.getApplicationContext();
        // The reference is preset to defValue. If lock throws IOException, the task never runs and
        // the caller still gets defValue.
        final AtomicReference<Boolean> resultRef = new AtomicReference<Boolean>(defValue);
        runLocked(new GetBooleanTask(this, resultRef, appContext, key, defValue));
        return resultRef.get();
    }

    /**
     * Every put wraps a one-key writer and passes it to edit, so each put is its own locked,
     * committed edit.
     */
    public synchronized void putBoolean(Context context, String key, boolean value) {
        final Context appContext = context.getApplicationContext();
        edit(appContext, new BooleanPrefWriter(this, key, value));
    }

    public synchronized long getLong(Context context, String key, long defValue) {
        Context appContext = context.getApplicationContext();
        final AtomicReference<Long> resultRef = new AtomicReference<Long>(defValue);
        // Follows the same pattern as getBoolean: defValue comes back whenever the lock cannot be
        // taken.
        runLocked(new GetLongTask(this, resultRef, appContext, key, defValue));
        return resultRef.get();
    }

    public synchronized void putLong(Context context, final String key, final long value) {
        final Context appContext = context.getApplicationContext();
        edit(appContext, new LongPrefWriter(this, key, value));
    }

    public synchronized String getString(Context context, String key, String defValue) {
        Context appContext = context.getApplicationContext();
        final AtomicReference<String> resultRef = new AtomicReference<String>(defValue);
        runLocked(new GetStringTask(this, resultRef, appContext, key, defValue));
        return resultRef.get();
    }

    public synchronized void putString(Context context, String key, String value) {
        Context appContext = context.getApplicationContext();
        edit(appContext, new StringPrefWriter(this, key, value));
    }

    /**
     * Every write path ends here. The migrator reads and edits inside the lock, and the edit is
     * committed before the lock is released.
     */
    public synchronized void edit(Context context, SharedPreferencesMigrator migrator) {
        final Context appContext = context.getApplicationContext();
        runLocked(new PreferencesEditTask(this, appContext, migrator));
    }

    /**
     * ClearTask goes through edit like the writers do, so its change is committed under the lock
     * as well.
     */
    public synchronized void clear(Context context) {
        final Context appContext = context.getApplicationContext();
        edit(appContext, new ClearTask(this));
    }

    /**
     * Switches the lock to a file lock in the app's files directory.
     * @param context
     */
    public void open(final Context context) {
        // Creating the file lock may write to disk, so StrictMode disk writes are allowed for this
        // step only and the old policy is put back afterwards.
        final StrictMode.ThreadPolicy savedPolicy = StrictMode.allowThreadDiskWrites();
        try {
            // From here on, runLocked takes this lock in place of the InProcessLock set in the
            // constructor.
            storage = new SharedFileLock(new File(context.getFilesDir(), STRINGS[2]));
        } finally {
            StrictMode.setThreadPolicy(savedPolicy);
        }
    }

    /**
     * Run runnable in lock
     * @param task
     */
    private void runLocked(PollTask task) {
        // unlock runs in finally even when the task throws. An IOException from lock skips the
        // task entirely, while one from unlock arrives after the task ran; either way it is only
        // logged, so callers never see it.
        try {
            storage.lock();
            try {
                task.run();
            } finally {
                storage.unlock();
            }
        } catch (IOException e) {
            Logger.error(TAG, STRINGS[0], e);
        }
    }
}
