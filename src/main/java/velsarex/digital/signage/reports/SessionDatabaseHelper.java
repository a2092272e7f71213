/*
 * Stores sessions in one SQLite table, one row per session holding text start and end times,
 * numeric start and end timestamps, a duration and a validity flag. insertSession adds a row.
 * updateLatestSession fills in the end values on the newest row for a device. The read methods
 * return SessionReport objects, or JSON arrays built from them, newest first. Every method gets
 * the database through the helper and closes it before returning, so each call opens its own
 * connection.
 */
package velsarex.digital.signage.reports;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SessionDatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "SessionDatabaseHelper";
    private static final String DATABASE_NAME = "session_reports.db";
    /**
     * Raising this number triggers onUpgrade, which drops every stored session.
     */
    private static final int DATABASE_VERSION = 1;

    // Table name
    public static final String TABLE_SESSIONS = "sessions";

    // Column names
    private static final String COLUMN_ID = "id";
    /**
     * session_id is UNIQUE in the table, so inserting an id that already exists fails.
     */
    private static final String COLUMN_SESSION_ID = "session_id";
    private static final String COLUMN_DEVICE_ID = "device_id";
    private static final String COLUMN_START_TIME = "start_time";
    private static final String COLUMN_END_TIME = "end_time";
    private static final String COLUMN_DURATION = "duration";
    /**
     * is_valid holds 1 for valid and 0 otherwise, because SQLite has no boolean type.
     */
    private static final String COLUMN_IS_VALID = "is_valid";
    private static final String COLUMN_START_TIMESTAMP = "start_timestamp";
    private static final String COLUMN_END_TIMESTAMP = "end_timestamp";
    /**
     * created_at and updated_at are filled by this class from System.currentTimeMillis, not taken
     * from the session.
     */
    private static final String COLUMN_CREATED_AT = "created_at";
    private static final String COLUMN_UPDATED_AT = "updated_at";

    // Create table SQL statement
    private static final String CREATE_TABLE_SESSIONS =
            "CREATE TABLE " + TABLE_SESSIONS + " (" +
            COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COLUMN_SESSION_ID + " TEXT UNIQUE NOT NULL, " +
            COLUMN_DEVICE_ID + " TEXT NOT NULL, " +
            COLUMN_START_TIME + " TEXT NOT NULL, " +
            COLUMN_END_TIME + " TEXT NOT NULL, " +
            COLUMN_DURATION + " INTEGER NOT NULL, " +
            COLUMN_IS_VALID + " INTEGER NOT NULL, " +
            COLUMN_START_TIMESTAMP + " INTEGER NOT NULL, " +
            COLUMN_END_TIMESTAMP + " INTEGER NOT NULL, " +
            COLUMN_CREATED_AT + " INTEGER NOT NULL, " +
            COLUMN_UPDATED_AT + " INTEGER NOT NULL" +
            ")";

    public SessionDatabaseHelper(Context context) {
        // The database file is created on the first getWritableDatabase or getReadableDatabase
        // call, which is when onCreate runs.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_SESSIONS);
        Log.d(TAG, "Session database created");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Simple upgrade strategy - drop and recreate
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SESSIONS);
        // Recreating through onCreate keeps the schema defined in one place; all rows are lost on
        // any version change.
        onCreate(db);
    }

    /**
     * Insert a new session record
     */
    public long insertSession(SessionReport session) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(COLUMN_SESSION_ID, session.getSessionId());
        values.put(COLUMN_DEVICE_ID, session.getDeviceId());
        values.put(COLUMN_START_TIME, session.getStartTime());
        values.put(COLUMN_END_TIME, session.getEndTime());
        values.put(COLUMN_DURATION, session.getDuration());
        values.put(COLUMN_IS_VALID, session.isValid() ? 1 : 0);
        values.put(COLUMN_START_TIMESTAMP, session.getStartTimestamp());
        values.put(COLUMN_END_TIMESTAMP, session.getEndTimestamp());
        values.put(COLUMN_CREATED_AT, System.currentTimeMillis());
        values.put(COLUMN_UPDATED_AT, System.currentTimeMillis());

        // insert returns -1 instead of throwing when a constraint fails, e.g. a duplicate
        // session_id or a null in a NOT NULL column such as end_time.
        long id = db.insert(TABLE_SESSIONS, null, values);
        db.close();

        Log.d(TAG, "Session inserted with ID: " + id);
        return id;
    }

    /**
     * Update the last session record with end time and duration
     */
    public int updateLatestSession(String deviceId, String endTime, long duration, long endTimestamp) {
        // Only end_time, duration, end_timestamp and updated_at change; the start fields and
        // is_valid keep their inserted values. deviceId is bound twice, once for the outer filter
        // and once in the subquery that picks the highest id for that device. For example, with
        // ids 4 and 9 for one device, row 9 is updated. With no rows for the device, 0 is
        // returned.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(COLUMN_END_TIME, endTime);
        values.put(COLUMN_DURATION, duration);
        values.put(COLUMN_END_TIMESTAMP, endTimestamp);
        values.put(COLUMN_UPDATED_AT, System.currentTimeMillis());

        // Update the latest session for the device
        int rowsAffected = db.update(TABLE_SESSIONS, values,
                COLUMN_DEVICE_ID + " = ? AND " + COLUMN_ID + " = (SELECT MAX(" + COLUMN_ID + ") FROM " + TABLE_SESSIONS + " WHERE " + COLUMN_DEVICE_ID + " = ?)",
                new String[]{deviceId, deviceId});

        db.close();

        Log.d(TAG, "Latest session updated. Rows affected: " + rowsAffected);
        return rowsAffected;
    }

    /**
     * Get the latest session for a device
     */
    public SessionReport getLatestSession(String deviceId) {
        SQLiteDatabase db = this.getReadableDatabase();

        String selectQuery = "SELECT * FROM " + TABLE_SESSIONS +
                " WHERE " + COLUMN_DEVICE_ID + " = ? " +
                " ORDER BY " + COLUMN_ID + " DESC LIMIT 1";

        // Sorting by id in descending order with LIMIT 1 gives the most recently inserted row; the
        // result is null when the device has none.
        Cursor cursor = db.rawQuery(selectQuery, new String[]{deviceId});

        SessionReport session = null;
        if (cursor.moveToFirst()) {
            session = cursorToSession(cursor);
        }

        cursor.close();
        db.close();

        return session;
    }

    /**
     * Get all sessions for a device
     */
    public List<SessionReport> getAllSessions(String deviceId) {
        // Newest first by id; the result is an empty list, not null, when the device has no
        // sessions.
        List<SessionReport> sessions = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();

        String selectQuery = "SELECT * FROM " + TABLE_SESSIONS +
                " WHERE " + COLUMN_DEVICE_ID + " = ? " +
                " ORDER BY " + COLUMN_ID  + " DESC";

        Cursor cursor = db.rawQuery(selectQuery, new String[]{deviceId});

        // moveToFirst guards the do-while, so an empty result adds nothing.
        if (cursor.moveToFirst()) {
            do {
                sessions.add(cursorToSession(cursor));
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return sessions;
    }

    /**
     * Get all sessions
     */
    public List<SessionReport> getAllSessions() {
        List<SessionReport> sessions = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();

        // Same as the per-device query, but across every device.
        String selectQuery = "SELECT * FROM " + TABLE_SESSIONS + " ORDER BY " + COLUMN_ID  + " DESC";
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                sessions.add(cursorToSession(cursor));
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return sessions;
    }

    /**
     * Get all sessions as JSON array
     */
    public JSONArray getAllSessionsAsJSON() throws JSONException {
        JSONArray sessionsArray = new JSONArray();
        // Built from getAllSessions, which opens and closes the database itself; the order stays
        // newest first.
        List<SessionReport> sessions = getAllSessions();

        for (SessionReport session : sessions) {
            sessionsArray.put(session.toJSON());
        }

        return sessionsArray;
    }

    /**
     * Get device sessions as JSON array
     */
    public JSONArray getDeviceSessionsAsJSON(String deviceId) throws JSONException {
        JSONArray sessionsArray = new JSONArray();
        // Same as above, but limited to one device through getAllSessions(deviceId).
        List<SessionReport> sessions = getAllSessions(deviceId);

        for (SessionReport session : sessions) {
            sessionsArray.put(session.toJSON());
        }

        return sessionsArray;
    }

    /**
     * Delete old sessions (keep only the latest N sessions per device)
     */
    public int deleteOldSessions(String deviceId, int keepCount) {
        SQLiteDatabase db = this.getWritableDatabase();

        // Delete sessions older than the latest N sessions
        String whereClause = COLUMN_DEVICE_ID + " = ? AND " + COLUMN_ID + " NOT IN (" +
                "SELECT " + COLUMN_ID + " FROM " + TABLE_SESSIONS +
                " WHERE " + COLUMN_DEVICE_ID + " = ?" +
                " ORDER BY " + COLUMN_ID + " DESC LIMIT ?)";

        // The subquery lists the keepCount highest ids for the device, and every other row of that
        // device is deleted. For example, ids 1 to 10 with keepCount 3 keep 8, 9 and 10 and delete
        // 7 rows. keepCount 0 empties the subquery and deletes all of the device's rows, while a
        // negative value means no limit in SQLite and deletes none.
        int rowsAffected = db.delete(TABLE_SESSIONS, whereClause,
                new String[]{deviceId, deviceId, String.valueOf(keepCount)});

        db.close();

        Log.d(TAG, "Deleted " + rowsAffected + " old sessions");
        return rowsAffected;
    }

    /**
     * Clear all sessions (use with caution)
     */
    public int clearAllSessions() {
        SQLiteDatabase db = this.getWritableDatabase();
        // A null where clause deletes every row for every device; the return value is how many
        // rows were removed.
        int rowsAffected = db.delete(TABLE_SESSIONS, null, null);
        db.close();

        Log.d(TAG, "Cleared all sessions. Rows affected: " + rowsAffected);
        return rowsAffected;
    }

    /**
     * Get session count for a device
     */
    public int getSessionCount(String deviceId) {
        SQLiteDatabase db = this.getReadableDatabase();

        String countQuery = "SELECT COUNT(*) FROM " + TABLE_SESSIONS +
                " WHERE " + COLUMN_DEVICE_ID + " = ?";

        Cursor cursor = db.rawQuery(countQuery, new String[]{deviceId});
        int count = 0;

        // COUNT(*) always yields one row, so count is 0 rather than missing when the device has no
        // sessions.
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }

        cursor.close();
        db.close();

        return count;
    }

    /**
     * Convert cursor to SessionReport object
     */
    private SessionReport cursorToSession(Cursor cursor) {
        // Columns are looked up by name, so their order in the table does not matter; the device
        // id goes through the constructor and the rest through setters. is_valid maps 1 to true
        // and any other value to false.
        SessionReport session = new SessionReport(cursor.getString(cursor.getColumnIndex(COLUMN_DEVICE_ID)));

        session.setSessionId(cursor.getString(cursor.getColumnIndex(COLUMN_SESSION_ID)));
        session.setStartTime(cursor.getString(cursor.getColumnIndex(COLUMN_START_TIME)));
        session.setEndTime(cursor.getString(cursor.getColumnIndex(COLUMN_END_TIME)));
        session.setDuration(cursor.getLong(cursor.getColumnIndex(COLUMN_DURATION)));
        session.setValid(cursor.getInt(cursor.getColumnIndex(COLUMN_IS_VALID)) == 1);
        session.setStartTimestamp(cursor.getLong(cursor.getColumnIndex(COLUMN_START_TIMESTAMP)));
        session.setEndTimestamp(cursor.getLong(cursor.getColumnIndex(COLUMN_END_TIMESTAMP)));

        return session;
    }
}
