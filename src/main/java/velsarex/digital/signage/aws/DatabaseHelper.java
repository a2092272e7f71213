/*
 * Defines the schema of a single SQLite table, reports, and creates it through the Android
 * open-helper lifecycle. Each row combines screen, media, composition and campaign descriptors
 * with a timestamp and a date. Every column is stored as text except the integer id and the media
 * duration. The column constants are public so that code which inserts or queries rows can name
 * columns without repeating the strings. The table is created on first open, and on a version
 * change it is dropped and recreated.
 */
package velsarex.digital.signage.aws;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Name of the database file in the app's private database storage; changing it opens a new,
     * empty database rather than moving the old one over.
     */
    private static final String DATABASE_NAME = "sql_database_lite";
    /**
     * Raising this number makes the helper call onUpgrade on the next open, which here discards
     * every stored report.
     */
    private static final int DATABASE_VERSION = 1;
    public static final String TABLE_NAME = "reports";
    public static final String COLUMN_ID = "id";

    public static final String COLUMN_screenEntityId = "screenEntityId";
    public static final String COLUMN_screenEntityName = "screenEntityName";
    public static final String COLUMN_screenId = "screenId";
    public static final String COLUMN_screenName = "screenName";
    public static final String COLUMN_screenLocation = "screenLocation";
    public static final String COLUMN_screenGeoLocation = "screenGeoLocation";
    public static final String COLUMN_screenTags = "screenTags";
    public static final String COLUMN_screenGroups = "screenGroups";
    public static final String COLUMN_screenCustomFields = "screenCustomFields";

    public static final String COLUMN_mediaId = "mediaId";
    public static final String COLUMN_mediaName = "mediaName";
    public static final String COLUMN_mediaTags = "mediaTags";
    public static final String COLUMN_mediaType = "mediaType";
    public static final String COLUMN_mediaDur = "mediaDur";

    public static final String COLUMN_compositionId = "compositionId";
    public static final String COLUMN_compositionName = "compositionName";

    public static final String COLUMN_campaignID = "campaignId";
    public static final String COLUMN_campaignName = "campaignName";

    public static final String COLUMN_otherData = "otherData";
    public static final String COLUMN_timeStamp = "timeStamp";
    public static final String COLUMN_date = "date";

    /**
     * An INTEGER PRIMARY KEY column aliases SQLite's rowid, so inserts that leave id out get the
     * next row number automatically.
     */
    private static final String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME + " (" +
    COLUMN_ID + " INTEGER PRIMARY KEY, " +
    COLUMN_screenEntityId + " TEXT, " +
    COLUMN_screenEntityName + " TEXT, " +
    COLUMN_screenId + " TEXT, " +
    COLUMN_screenName + " TEXT, " +
    COLUMN_screenLocation + " TEXT, " +
    COLUMN_screenGeoLocation + " TEXT, " +
    COLUMN_screenTags + " TEXT, " +
    COLUMN_screenGroups + " TEXT, " +
    COLUMN_screenCustomFields + " TEXT, " +
    COLUMN_mediaId + " TEXT, " +
    COLUMN_mediaName + " TEXT, " +
    COLUMN_mediaTags + " TEXT, " +
    COLUMN_mediaType + " TEXT, " +
    COLUMN_mediaDur + " INTEGER, " +
    COLUMN_compositionId + " TEXT, " +
    COLUMN_compositionName + " TEXT, " +
    COLUMN_campaignID + " TEXT, " +
    COLUMN_campaignName + " TEXT, " +
    COLUMN_otherData + " TEXT, " +
    COLUMN_timeStamp + " TEXT, " +
    COLUMN_date + " TEXT);";

    public DatabaseHelper(Context context) {
        // The null cursor factory selects the default cursors; the file is not opened or created
        // until a readable or writable database is first requested.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet, so schema edits here reach existing
        // installs only through a version bump.
        db.execSQL(TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping before recreating means no rows survive any version change, whatever the old
        // and new version numbers are.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }
}
