/*
 * Holds one Session and persists it through a PersistentStore that calls back into this object as
 * its data source and its JSON-array loader. Construction registers this loader and loads at once,
 * and start puts a new session in place when loading produced none. getValue writes the session's
 * JSON array with the test list appended, which setValue reads back from index 3. The session
 * field is only read or written under this object's lock.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Keeps the user's session in the SDK's database, so that a later setup finds it again.
 */
class StateStore implements SyncedStore, Loader<JSONArray>, DataStore {
    private static final String TAG = StateStore.class.getSimpleName();

    private final PersistentStore store;
    private final SessionState state;
    private Session session;

    StateStore(DatabaseProvider provider, SessionState state) {
        this.state = state;
        store = new PersistentStore(this, provider, state);
        store.register(PersistentStore.arrayConverter, this);
        // Must run after register, since loading goes through the loader registered just above.
        start();
    }

    synchronized Session getSession() {
        return session;
    }

    synchronized void saveSession(Session updated) {
        session = updated;
        store.save();
    }

    private static Session newSession() {
        return new Session(System.currentTimeMillis(), new HashSet<Long>(), new HashMap<String, Object>(),
                           new TestList(new ArrayList<Enrollment>(), 0));
    }

    @Override
    public String getKey() {
        return TAG;
    }

    @Override
    public synchronized void setValue(JSONArray value) {
        if (value == null) {
            return;
        }
        try {
            // A malformed array is only logged and leaves the previous session in place.
            session = Session.fromJson(value, TestList.fromJson(value.optJSONArray(3), state));
        } catch (JSONException e) {
            Logger.warning(TAG, e.getMessage(), e);
        }
    }

    @Override
    public synchronized Object getValue() throws JSONException {
        final TestSource tests = session.getTestSource();
        // Only a TestList is appended, so any other test source leaves index 3 absent on reload.
        return tests instanceof TestList ? session.toJson().put(((TestList) tests).toJson()) : session.toJson();
    }

    @Override
    public boolean shouldDelete() {
        return false;
    }

    @Override
    public synchronized long getChecksum() {
        return CryptoUtils.checksumOf(session.toJson().toString());
    }

    @Override
    public void start() {
        store.load();
        synchronized (this) {
            if (session == null) {
                session = newSession();
            }
        }
    }

    @Override
    public void stop() {
        store.flush();
    }

    /**
     * After a save: the other processes are told the saved state's checksum.
     */
    @Override
    public void reset() {
        state.getSettings().broadcast(getClass().getName(), getChecksum());
    }
}
