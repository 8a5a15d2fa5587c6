package com.dalsatix.android.gaiagps.lite.tracks.content;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

/**
 * SQLite content provider of the tracks and track points tables. Every change notifies the
 * directory URI of its table (TracksColumns.CONTENT_URI or TrackPointsColumns.CONTENT_URI). A
 * query may limit its rows with the URI query parameter "limit".
 */
public class MyTracksProvider extends ContentProvider {

    public static final String AUTHORITY = "gaiagps_lite_tracks";

    private static final String DB_NAME = "gaiagps_lite_tracks.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE_TRACKS = "tracks";
    private static final String TABLE_TRACKPOINTS = "trackpoints";

    private static final int TRACKS = 1;
    private static final int TRACKS_ID = 2;
    private static final int TRACKPOINTS = 3;
    private static final int TRACKPOINTS_ID = 4;

    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sURIMatcher.addURI(AUTHORITY, "tracks", TRACKS);
        sURIMatcher.addURI(AUTHORITY, "tracks/#", TRACKS_ID);
        sURIMatcher.addURI(AUTHORITY, "trackpoints", TRACKPOINTS);
        sURIMatcher.addURI(AUTHORITY, "trackpoints/#", TRACKPOINTS_ID);
    }

    private SQLiteOpenHelper mOpenHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_TRACKS + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "name TEXT, description TEXT, "
                    + "starttime INTEGER NOT NULL, stoptime INTEGER, "
                    + "totaldistance REAL NOT NULL DEFAULT 0, "
                    + "totaltime INTEGER, movingtime INTEGER, maxspeed REAL, "
                    + "minelevation REAL, maxelevation REAL, elevationgain REAL, "
                    + "startid INTEGER, stopid INTEGER)");
            db.execSQL("CREATE TABLE " + TABLE_TRACKPOINTS + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "trackid INTEGER NOT NULL, "
                    + "latitude REAL, longitude REAL, time INTEGER, "
                    + "altitude REAL, accuracy REAL, speed REAL, bearing REAL)");
            db.execSQL("CREATE INDEX trackpoints_trackid ON " + TABLE_TRACKPOINTS + " (trackid)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRACKS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRACKPOINTS);
            onCreate(db);
        }
    }

    @Override
    public boolean onCreate() {
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        switch (sURIMatcher.match(uri)) {
            case TRACKS:
                return "vnd.android.cursor.dir/track";
            case TRACKS_ID:
                return "vnd.android.cursor.item/track";
            case TRACKPOINTS:
                return "vnd.android.cursor.dir/trackpoint";
            case TRACKPOINTS_ID:
                return "vnd.android.cursor.item/trackpoint";
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    private static String getTable(int match, Uri uri) {
        switch (match) {
            case TRACKS:
            case TRACKS_ID:
                return TABLE_TRACKS;
            case TRACKPOINTS:
            case TRACKPOINTS_ID:
                return TABLE_TRACKPOINTS;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    private static Uri getDirectoryUri(int match) {
        return (match == TRACKS || match == TRACKS_ID) ? TracksColumns.CONTENT_URI : TrackPointsColumns.CONTENT_URI;
    }

    /** Adds the row id of an item URI to the selection, as the first parameter. */
    private static String getSelection(int match, Uri uri, String selection) {
        if (match == TRACKS_ID || match == TRACKPOINTS_ID) {
            String idSelection = "_id = ?";
            return TextUtils.isEmpty(selection) ? idSelection : idSelection + " AND (" + selection + ")";
        }
        return selection;
    }

    /** The row id of an item URI followed by the caller's selection arguments. */
    private static String[] getSelectionArgs(int match, Uri uri, String[] selectionArgs) {
        if (match == TRACKS_ID || match == TRACKPOINTS_ID) {
            int count = selectionArgs == null ? 0 : selectionArgs.length;
            String[] args = new String[count + 1];
            args[0] = Long.toString(ContentUris.parseId(uri));
            if (count > 0) {
                System.arraycopy(selectionArgs, 0, args, 1, count);
            }
            return args;
        }
        return selectionArgs;
    }


    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = sURIMatcher.match(uri);
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(getTable(match, uri));
        Cursor cursor = qb.query(mOpenHelper.getReadableDatabase(), projection, getSelection(match, uri, selection),
                getSelectionArgs(match, uri, selectionArgs), null, null, sortOrder, uri.getQueryParameter("limit"));
        cursor.setNotificationUri(getContext().getContentResolver(), getDirectoryUri(match));
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = sURIMatcher.match(uri);
        if (match != TRACKS && match != TRACKPOINTS) {
            throw new IllegalArgumentException("Cannot insert into URI: " + uri);
        }
        long rowId = mOpenHelper.getWritableDatabase().insert(getTable(match, uri), null, values);
        if (rowId < 0) {
            throw new android.database.SQLException("Failed to insert row into " + uri);
        }
        getContext().getContentResolver().notifyChange(getDirectoryUri(match), null);
        return Uri.withAppendedPath(getDirectoryUri(match), Long.toString(rowId));
    }

    /** Inserts all rows in one transaction with a single notification. */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int match = sURIMatcher.match(uri);
        if (match != TRACKS && match != TRACKPOINTS) {
            throw new IllegalArgumentException("Cannot insert into URI: " + uri);
        }
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        String table = getTable(match, uri);
        db.beginTransaction();
        try {
            for (ContentValues row : values) {
                if (db.insert(table, null, row) < 0) {
                    throw new android.database.SQLException("Failed to insert row into " + uri);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        getContext().getContentResolver().notifyChange(getDirectoryUri(match), null);
        return values.length;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = sURIMatcher.match(uri);
        int count = mOpenHelper.getWritableDatabase().update(getTable(match, uri), values,
                getSelection(match, uri, selection), getSelectionArgs(match, uri, selectionArgs));
        getContext().getContentResolver().notifyChange(getDirectoryUri(match), null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = sURIMatcher.match(uri);
        int count = mOpenHelper.getWritableDatabase().delete(getTable(match, uri),
                getSelection(match, uri, selection), getSelectionArgs(match, uri, selectionArgs));
        getContext().getContentResolver().notifyChange(getDirectoryUri(match), null);
        return count;
    }
}
