/*
 * SQLiteOpenHelper for one database file per DatabaseType, with a key/value table and an
 * event-entry table. A transaction object from beginRead or beginWrite calls begin, then the read
 * and write helpers with the database that begin returned, then commit and close. Entries are read
 * oldest first for sending, newest first for the latest state, and deleted by matching their JSON
 * text.
 */
package com.apptimize;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's own SQLite store: a table of key/value pairs and a table of event entries in the order stored.
 * Each handle it gives out is one transaction on it.
 */
final class ApptimizeDatabase extends SQLiteOpenHelper implements ComponentHost {
    private static final String TAG = ApptimizeDatabase.class.getSimpleName();
    private static final int VERSION = 1;
    private static final String VALUES = "kv";
    private static final String ENTRIES = "entries";

    final DatabaseType dbType;
    final ThreadPoolExecutor threadPoolExecutor;

    ApptimizeDatabase(Context context, DatabaseType dbType, ThreadPoolExecutor threadPoolExecutor) {
        // The file name joins the tag and the type's enum name, so each DatabaseType keeps its own
        // file.
        super(context, TAG + "." + dbType.name(), null, VERSION);
        this.dbType = dbType;
        this.threadPoolExecutor = threadPoolExecutor;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + VALUES + " (key TEXT PRIMARY KEY, value TEXT)");
        // AUTOINCREMENT never reuses an id, so ordering by id gives the order in which entries
        // were stored, even after deletions.
        db.execSQL("CREATE TABLE " + ENTRIES + " (id INTEGER PRIMARY KEY AUTOINCREMENT, json TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops both tables and creates them anew, so stored values and unsent
        // entries are lost.
        db.execSQL("DROP TABLE IF EXISTS " + VALUES);
        db.execSQL("DROP TABLE IF EXISTS " + ENTRIES);
        onCreate(db);
    }

    @Override
    public void open() {
        getWritableDatabase();
    }

    @Override
    public SessionHandle beginRead() {
        // Reads and writes get the same transaction class; both go through begin, commit and
        // close.
        return new DatabaseWriteTransaction(this);
    }

    @Override
    public WriteTransaction beginWrite() {
        return new DatabaseWriteTransaction(this);
    }

    /**
     * Starts a transaction; the handle passes the returned database back as its target.
     */
    SQLiteDatabase begin() {
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        return db;
    }

    void commit(SQLiteDatabase target) {
        target.setTransactionSuccessful();
    }

    void close(SQLiteDatabase target) {
        // endTransaction rolls back unless commit ran first, so a handle closed after an exception
        // leaves both tables unchanged.
        target.endTransaction();
    }

    String get(SQLiteDatabase target, String key) {
        final Cursor cursor = target.query(VALUES, new String[] {"value"}, "key = ?", new String[] {key},
                null, null, null);
        try {
            // Null when the key has no row.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    JSONObject readState(SQLiteDatabase target) {
        // Only the newest entry, by id descending with a limit of 1; null when the table is empty.
        final List<JSONObject> last = readEntries(target, "id DESC", "1");
        return last.isEmpty() ? null : last.get(0);
    }

    int count(SQLiteDatabase target) {
        // The long row count is cast to int.
        return (int) DatabaseUtils.queryNumEntries(target, ENTRIES);
    }

    List<JSONObject> getPendingEvents(SQLiteDatabase target) {
        return readEntries(target, "id", null);
    }

    private List<JSONObject> readEntries(SQLiteDatabase target, String order, String limit) {
        final List<JSONObject> result = new ArrayList<JSONObject>();
        final Cursor cursor = target.query(ENTRIES, new String[] {"json"}, null, null, null, null, order, limit);
        try {
            while (cursor.moveToNext()) {
                try {
                    // An entry that fails to parse is logged and left out; the rest are still
                    // returned.
                    result.add(new JSONObject(cursor.getString(0)));
                } catch (JSONException e) {
                    Logger.warning(TAG, e.getMessage(), e);
                }
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    void putValue(SQLiteDatabase target, String key, String value) {
        final ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        // Since key is the primary key, CONFLICT_REPLACE turns a put on an existing key into an
        // overwrite instead of an error.
        target.insertWithOnConflict(VALUES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    void removeValue(SQLiteDatabase target, String key) {
        target.delete(VALUES, "key = ?", new String[] {key});
    }

    /**
     * Stores the records as event entries, after those already stored.
     */
    void insertRecords(SQLiteDatabase target, List<EventRecord> records) {
        for (EventRecord record : records) {
            try {
                final ContentValues values = new ContentValues();
                // A record whose toJson throws is logged and skipped; the following records are
                // still inserted.
                values.put("json", record.toJson().toString());
                target.insert(ENTRIES, null, values);
            } catch (JSONException e) {
                Logger.warning(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Removes the entries that have been sent.
     */
    void deleteEntries(SQLiteDatabase target, List<JSONObject> entries) {
        for (JSONObject entry : entries) {
            // Matches on the full JSON text, so it removes every stored entry whose text equals
            // the sent one's.
            target.delete(ENTRIES, "json = ?", new String[] {entry.toString()});
        }
    }
}
