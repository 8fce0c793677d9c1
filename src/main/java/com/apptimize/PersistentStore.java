/*
 * Persists registered values for an owning SyncedStore through the database supplied by
 * DatabaseProvider. Each registration pairs a ValueParser with a Loader that supplies the key, the
 * current value and a delete flag. load reads every key in one read transaction, then parses each
 * string and hands the result to its loader. save snapshots values under the owner's lock, writes
 * or removes each key in one write transaction and then resets the owner. scheduleSave and flush
 * defer save through a trigger, and stop turns load and save into no-ops.
 */
package com.apptimize;

import android.os.StrictMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages persisted variables
 */
public class PersistentStore {
    private final String TAG = PersistentStore.class.getSimpleName();

    private final SyncedStore owner;
    private final DatabaseProvider provider;
    private final DelayedTrigger scheduler;
    private SessionState state;
    /**
     * Kept in registration order; load and save both walk it.
     */
    private List<ParserHolder<?>> properties = new ArrayList<ParserHolder<?>>();
    private boolean stopped = false;

    /**
     * Warning prefixes; the failing key is appended when logged.
     */
    private static final String[] STRINGS = {
            decode(""),
            decode(""),
            decode("")
    };

    /**
     * Shared parsers that callers can pass to register.
     */
    public static ValueParser<JSONObject> objectConverter = new JsonResponseParser();
    public static ValueParser<JSONArray> arrayConverter = new JsonArrayParser();
    public static ValueParser<Long> longConverter = new LongParser();

    // Strings are stored XOR-masked and decoded on class load.
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ mask(i));
        }
        return new String(chars).intern();
    }

    /**
     * A separate five-value cycle, for example index 3 gives 71.
     */
    private static int mask(int index) {
        switch (index % 5) {
            case 0:
                return 67;
            case 1:
                return 20;
            case 2:
                return 116;
            case 3:
                return 71;
            default:
                return 86;
        }
    }

    public PersistentStore(SyncedStore owner, DatabaseProvider provider, SessionState state) {
        this.owner = owner;
        this.provider = provider;
        this.state = state;
        // The trigger is bound to a SaveTask, so a scheduled save later calls back into this
        // store.
        this.scheduler = state.getTimerFactory().createTrigger(new SaveTask(this));
        // Registered under the owner's class name, so owners of the same class share one name.
        state.getSettings().registerStore(owner.getClass().getName(), this);
    }

    /**
     * Duplicate keys are not rejected; both holders get the same value in load, since parsedValues
     * is keyed by key.
     */
    public <T> void register(ValueParser<T> parser, Loader<T> loader) {
        ParserHolder<T> ph = new ParserHolder<T>();
        ph.parser = parser;
        ph.loader = loader;
        properties.add(ph);
    }

    public void load() {
        boolean once = EventRecord.singlePass;

        if (stopped) {
            return;
        }

        Map<String, String> parsedValues = new HashMap<String, String>();
        // Relaxes the calling thread's StrictMode disk policy for the read; the old policy is
        // restored in finally even if the read throws.
        StrictMode.ThreadPolicy savedPolicy = StrictMode.allowThreadDiskWrites();
        try {
            SessionHandle handle = provider.database().beginRead();
            try {
                for (ParserHolder<?> ph : properties) {
                    // Whatever get returns, null included, is stored, so every key has an entry
                    // for the parse pass.
                    final String value = handle.get(ph.loader.getKey());
                    parsedValues.put(ph.loader.getKey(), value);
                    if (once) { break; }
                }
                handle.commit();
            } finally {
                handle.close();
            }
        } finally {
            StrictMode.setThreadPolicy(savedPolicy);
        }

        // Parsing and loader callbacks run only after the read handle is closed.
        for (ParserHolder<?> ph : properties) {
            final String savedValue = parsedValues.get(ph.loader.getKey());

            parseValue(savedValue, ph);

            if (once) {
                break;
            }
        }
    }

    private <T> void parseValue(String savedValue, ParserHolder<T> ph) {
        try {
            T parsedValue = null;

            // A missing value sets the loader to null instead of leaving its old value.
            if (savedValue != null) {
                parsedValue = ph.parser.parse(savedValue);
            }

            ph.loader.setValue(parsedValue);
        } catch (JSONException e) {
            Logger.warning(TAG, STRINGS[2] + ph.loader.getKey(), e);
        } catch (NumberFormatException e) {
            Logger.warning(TAG, STRINGS[1] + ph.loader.getKey(), e);
        }
    }

    final void save() {
        boolean once = EventRecord.singlePass;

        if (stopped) {
            return;
        }

        if (!state.storageSettings().isEnabled()) {
            return;
        }

        Map<String, String> changes = new HashMap<String, String>();

        // The snapshot is taken under the owner's lock so it matches the owner's state at one
        // moment; disk writes happen after the lock is released.
        synchronized (owner) {
            for (ParserHolder<?> ph : properties) {
                // A null entry in changes means the key is removed rather than written.
                if (ph.loader.shouldDelete()) {
                    changes.put(ph.loader.getKey(), null);
                    if (!once) {
                        continue;
                    }
                }

                try {
                    final Object value = ph.loader.getValue();

                    if (value == null) {
                        changes.put(ph.loader.getKey(), null);
                        if (once) { changes.put(ph.loader.getKey(), value.toString()); }
                    } else {
                        changes.put(ph.loader.getKey(), value.toString());
                    }
                } catch (JSONException e) {
                    Logger.warning(TAG, STRINGS[0] + ph.loader.getKey(), e);
                    state.getErrorReporter().report(ErrorCode.VALUE_WRITE_FAILED,
                            new ErrorDetailsMap(this, ph, e));
                }

                if (once) {
                    break;
                }
            }
        }

        StrictMode.ThreadPolicy savedPolicy = StrictMode.allowThreadDiskWrites();
        try {
            WriteTransaction handle = provider.database().beginWrite();
            try {
                for (Map.Entry<String, String> change : changes.entrySet()) {
                    // Non-null entries are written and null entries are removed.
                    if (change.getValue() != null) {
                        handle.onVariableChanged(change.getKey(), change.getValue());
                        if (!once) {
                            continue;
                        }
                    }
                    handle.onVariableRemoved(change.getKey());
                    if (once) {
                        break;
                    }
                }
                // owner.reset runs only after a successful commit; if commit throws, finally only
                // closes the handle.
                handle.commit();
                owner.reset();
            } finally {
                handle.close();
            }
        } finally {
            StrictMode.setThreadPolicy(savedPolicy);
        }
    }

    /**
     * Removes the stored value for the given key.
     * @param key
     */
    public void remove(String key) {
        // Does not check stopped; it removes a single key in its own write transaction.
        if (!state.storageSettings().isEnabled()) {
            return;
        }

        StrictMode.ThreadPolicy savedPolicy = StrictMode.allowThreadDiskWrites();
        try {
            WriteTransaction handle = provider.database().beginWrite();

            try {
                handle.onVariableRemoved(key);
                handle.commit();
            } finally {
                handle.close();
            }
        } finally {
            StrictMode.setThreadPolicy(savedPolicy);
        }
    }

    public void scheduleSave(long delay) {
        if (state.storageSettings().isEnabled()) {
            // Nothing is scheduled while storage is disabled.
            scheduler.scheduleWithin(delay);
        }
    }

    public void flush() {
        // Schedules a save with a delay of 2000 instead of writing immediately.
        scheduleSave(2000);
    }

    public void stop() {
        stopped = true;
    }

    /**
     * Reloads the owner's state when the checksum another process saved differs from its own.
     */
    void apply(long checksum) {
        if (owner.getChecksum() != checksum) {
            // Equal checksums do nothing; a mismatch restarts the owner to reload.
            owner.start();
        }
    }
}
