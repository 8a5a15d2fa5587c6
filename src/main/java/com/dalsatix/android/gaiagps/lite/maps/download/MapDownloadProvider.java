/*
 * Stores map downloads in a SQLite database and serves them through a ContentProvider, using a
 * downloads table with one row per download and a download_params table with one row per zoom
 * level, linked by download_id. Insert takes one ContentValues that holds both the download's
 * fields and "<zoom>_<column>" keys for each zoom level. It writes the parent row and its
 * parameter rows in one transaction, then starts MapDownloadService unless the status is
 * completed. Query, update and delete dispatch on the URI matcher, and queries come back in a
 * wrapper whose row-editing calls throw. DatabaseHelper builds the schema on first open and
 * upgrades it in place or by dropping and recreating both tables.
 */
package com.dalsatix.android.gaiagps.lite.maps.download;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.CrossProcessCursor;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.CursorWrapper;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Binder;
import android.provider.BaseColumns;
import android.util.Log;

import com.dalsatix.android.gaiagps.lite.livefolder.LiveFolderActivity;
import com.dalsatix.android.gaiagps.lite.maps.download.util.MapDownloadConstants;
import com.dalsatix.android.gaiagps.lite.util.ApplicationGlobals;

import java.util.HashSet;

public class MapDownloadProvider extends ContentProvider {

    public final static String DB_NAME = "gaiagps_lite_download.db";
    
    // database parameters
    private static final int DB_VERSION = 2;
    /**
     * Parent table; its _id becomes download_id in every row of the params table.
     */
    private static final String DB_TABLE_DOWNLOADS = "downloads";
    private static final String DB_TABLE_DOWNLOAD_PARAMS = "download_params";

    // constants
    private static final String DOWNLOAD_TYPE = "vnd.android.cursor.item/download";
    private static final String DOWNLOAD_LIST_TYPE = "vnd.android.cursor.dir/download";
    private static final String DOWNLOAD_PARAM_TYPE = "vnd.android.cursor.item/download_param";

    /**
     * Paths under the gaiagps_lite_downloads authority; "#" matches only digits, so the id segment
     * of a matched URI is numeric.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int DOWNLOADS = 1;
    private static final int DOWNLOADS_ID = 2;
    private static final int DOWNLOADS_PARAM_ID = 3;
    static {
        sURIMatcher.addURI("gaiagps_lite_downloads", "download", DOWNLOADS);
        sURIMatcher.addURI("gaiagps_lite_downloads", "download/#", DOWNLOADS_ID);
        sURIMatcher.addURI("gaiagps_lite_downloads", "download_param/#", DOWNLOADS_PARAM_ID);
    }

    /**
     * Downloads column names, in the order createTable declares them.
     */
    public static final String[] sDownloadReadableColumnsArray = new String[] {
            "_id", "title", "description",
            "destination_path", "resource_type",
            "source_type", "lat", "lon",
            "map_zoom", "start_zoom", "end_zoom",
            "created_time", "modified_time",
            "status", "notification_updated",
            };
    /**
     * Same names as the array, built once by the static block below for membership checks.
     */
    private static HashSet<String> sDownloadReadableColumnsSet;
    static {
        sDownloadReadableColumnsSet = new HashSet<String>();
        for (int i=0; i<sDownloadReadableColumnsArray.length; i++) {
            sDownloadReadableColumnsSet.add(sDownloadReadableColumnsArray[i]);
        }
    }
    
    /**
     * Params column names in createTable order; the thread_3 and thread_4 counts come last,
     * matching the order in which the version 2 upgrade appends them.
     */
    public static final String[] sParamReadableColumnsArray = new String[] {
            "_id", "download_id", "start_x",
            "start_y", "end_x", "end_y",
            "zoom", "total_file_count",
            "thread_1_downloaded_count", "thread_2_downloaded_count",
            "created_time", "modified_time",
            "thread_3_downloaded_count", "thread_4_downloaded_count",
            };
    private static HashSet<String> sParamReadableColumnsSet;
    static {
        sParamReadableColumnsSet = new HashSet<String>();
        for (int i=0; i<sParamReadableColumnsArray.length; i++) {
            sParamReadableColumnsSet.add(sParamReadableColumnsArray[i]);
        }
    }
    
    /**
     * Set in onCreate; every CRUD method opens the database through it, so none may run before
     * onCreate.
     */
    private SQLiteOpenHelper mOpenHelper = null;

    @Override
    public boolean onCreate() {
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        String ret = null;
        // Unmatched URIs throw rather than return null, so a returned type is never null.
        switch(sURIMatcher.match(uri)) {
        case DOWNLOADS:
            ret = DOWNLOAD_LIST_TYPE;
            break;
        case DOWNLOADS_ID:
            ret = DOWNLOAD_TYPE;
            break;
        case DOWNLOADS_PARAM_ID:
            ret = DOWNLOAD_PARAM_TYPE;
            break;
        default:
        	if (ApplicationGlobals.sLogV) Log.v("GaiaGPS", "calling getType on an unknown URI: " + uri);
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return ret;
    }

    /**
     * Every column is NOT NULL with no default, so an insert that lacks any column fails and
     * db.insert returns -1. SQLException is logged and rethrown so the open helper sees the
     * failure.
     */
    private void createTable(SQLiteDatabase db) {
        try {
            StringBuilder buff = new StringBuilder();
            buff.append("CREATE TABLE ");
            buff.append(DB_TABLE_DOWNLOADS);
            buff.append("(");
            buff.append("_id");
            buff.append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
            buff.append("title");
            buff.append(" TEXT NOT NULL, ");
            buff.append("description");
            buff.append(" TEXT NOT NULL, ");
            buff.append("destination_path");
            buff.append(" TEXT NOT NULL, ");
            buff.append("resource_type");
            buff.append(" INTEGER NOT NULL, ");
            buff.append("source_type");
            buff.append(" INTEGER NOT NULL, ");
            buff.append("lat");
            buff.append(" NUMERIC NOT NULL, ");
            buff.append("lon");
            buff.append(" NUMERIC NOT NULL, ");
            buff.append("map_zoom");
            buff.append(" INTEGER NOT NULL, ");
            buff.append("start_zoom");
            buff.append(" INTEGER NOT NULL, ");
            buff.append("end_zoom");
            buff.append(" INTEGER NOT NULL, ");
            buff.append("created_time");
            buff.append(" BIGINT NOT NULL, ");
            buff.append("modified_time");
            buff.append(" BIGINT NOT NULL, ");
            buff.append("status");
            buff.append(" INTEGER NOT NULL, ");
            buff.append("notification_updated");
            buff.append(" INTEGER NOT NULL ");
            buff.append(");");
            db.execSQL(buff.toString());
            
            // Empties the builder so it can be reused for the second statement.
            buff.setLength(0);
            buff.append("CREATE TABLE ");
            buff.append(DB_TABLE_DOWNLOAD_PARAMS);
            buff.append("(");
            buff.append("_id");
            buff.append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
            buff.append("download_id");
            buff.append(" INTEGER NOT NULL, ");
            buff.append("start_x");
            buff.append(" INTEGER NOT NULL, ");
            buff.append("start_y");
            buff.append(" INTEGER NOT NULL, ");
            buff.append("end_x");
            buff.append(" INTEGER NOT NULL, ");
            buff.append("end_y");
            buff.append(" INTEGER NOT NULL, ");
            buff.append("zoom");
            buff.append(" INTEGER NOT NULL, ");
            buff.append("total_file_count");
            buff.append(" INTEGER NOT NULL, ");
            buff.append("thread_1_downloaded_count");
            buff.append(" INTEGER NOT NULL, ");
            buff.append("thread_2_downloaded_count");
            buff.append(" INTEGER NOT NULL, ");
            buff.append("created_time");
            buff.append(" BIGINT NOT NULL, ");
            buff.append("modified_time");
            buff.append(" BIGINT NOT NULL, ");
            buff.append("thread_3_downloaded_count");
            buff.append(" INTEGER NOT NULL, ");
            buff.append("thread_4_downloaded_count");
            buff.append(" INTEGER NOT NULL ");
            buff.append(");");
            db.execSQL(buff.toString());
        } catch(SQLException ex) {
            Log.e("GaiaGPS", "couldn't create tables in downloads database");
            throw ex;
        }
    }
    
    private void dropTable(SQLiteDatabase db) {
        try {
            // IF EXISTS lets this run even when one or both tables are absent.
            db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_DOWNLOAD_PARAMS);
            db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_DOWNLOADS);
        } catch(SQLException ex) {
            Log.e("GaiaGPS", "couldn't drop tables in downloads database");
            throw ex;
        }
    }
    
    /**
     * Migrates version 1 to 2 without losing rows. DEFAULT 0 gives existing params rows a value
     * for the new NOT NULL columns.
     */
    private void updateTable(SQLiteDatabase db) {
        try {
            StringBuilder buff = new StringBuilder();
            buff.append("ALTER TABLE ");
            buff.append(DB_TABLE_DOWNLOAD_PARAMS);
            buff.append(" ADD ");
            buff.append("thread_3_downloaded_count");
            buff.append(" INTEGER NOT NULL DEFAULT 0");
            db.execSQL(buff.toString());
            
            buff.setLength(0);
            buff.append("ALTER TABLE ");
            buff.append(DB_TABLE_DOWNLOAD_PARAMS);
            buff.append(" ADD ");
            buff.append("thread_4_downloaded_count");
            buff.append(" INTEGER NOT NULL DEFAULT 0");
            db.execSQL(buff.toString());            
        } catch(SQLException ex) {
            Log.e("GaiaGPS", "couldn't drop tables in downloads database");
            throw ex;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        long rowID;
        Uri ret = null;
        // Only the list URI accepts inserts; inserting by id or into params throws.
        if (sURIMatcher.match(uri) != DOWNLOADS) {
            Log.d("GaiaGPS", "calling insert on an unknown/invalid URI: "+ uri);
            throw new IllegalArgumentException("Unknown/Invalid URI " + uri);
        }
        // Only the keys copied below reach the downloads table, so per-zoom keys and anything else
        // the caller sends are left out. A missing key is skipped, and the NOT NULL columns then
        // make the insert return -1.
        ContentValues filteredValues = new ContentValues();

        copyString("title", values, filteredValues);
        copyString("description", values, filteredValues);
        copyString("destination_path", values, filteredValues);
        copyInteger("resource_type", values, filteredValues);
        copyInteger("source_type", values, filteredValues);
        copyDouble("lat", values, filteredValues);
        copyDouble("lon", values, filteredValues);
        copyInteger("map_zoom", values, filteredValues);
        copyInteger("start_zoom", values, filteredValues);
        copyInteger("end_zoom", values, filteredValues);
        // Timestamps come from the provider; caller values for them are never copied.
        filteredValues.put("created_time", System.currentTimeMillis());
        filteredValues.put("modified_time", System.currentTimeMillis());
        copyInteger("status", values, filteredValues);
        copyInteger("notification_updated", values, filteredValues);
        
        if (ApplicationGlobals.sLogV) Log.v("GaiaGPS", "initiating download with title " + filteredValues.getAsString("title"));
        
        // Parent and param rows commit together, but a failed param insert is only logged and the
        // others still commit.
        db.beginTransaction();
        rowID = db.insert(DB_TABLE_DOWNLOADS, null, filteredValues);
        if (rowID != -1L) {
            // Reached only after the parent insert succeeded, which needs start_zoom and end_zoom
            // present, so neither value is null here.
            int startZoom = values.getAsInteger("start_zoom").intValue();
            int endZoom = values.getAsInteger("end_zoom").intValue();
            // one parameter row per zoom level, read from "<zoom>_<column>" keys
            for(int i=startZoom; i<=endZoom; i++) {
                // Example: start_zoom 10 and end_zoom 12 give three rows, read from keys such as
                // "10_start_x", "11_start_x" and "12_start_x". If end_zoom is below start_zoom, no
                // param rows are written.
                ContentValues paramValues = new ContentValues();
                paramValues.put("download_id", rowID);
                paramValues.put("start_x", values.getAsInteger(i + "_" + "start_x"));
                paramValues.put("start_y", values.getAsInteger(i + "_" + "start_y"));
                paramValues.put("end_x", values.getAsInteger(i + "_" + "end_x"));
                paramValues.put("end_y", values.getAsInteger(i + "_" + "end_y"));
                paramValues.put("zoom", values.getAsInteger(i + "_" + "zoom"));
                paramValues.put("total_file_count", values.getAsInteger(i + "_" + "total_file_count"));
                paramValues.put("thread_1_downloaded_count", values.getAsInteger(i + "_" + "thread_1_downloaded_count"));
                paramValues.put("thread_2_downloaded_count", values.getAsInteger(i + "_" + "thread_2_downloaded_count"));
                paramValues.put("created_time", System.currentTimeMillis());
                paramValues.put("modified_time", System.currentTimeMillis());
                paramValues.put("thread_3_downloaded_count", values.getAsInteger(i + "_" + "thread_3_downloaded_count"));
                paramValues.put("thread_4_downloaded_count", values.getAsInteger(i + "_" + "thread_4_downloaded_count"));
                // A missing per-zoom key puts null into a NOT NULL column, so that row's insert
                // returns -1.
                if (db.insert(DB_TABLE_DOWNLOAD_PARAMS, null, paramValues) == -1L) {
                    Log.d("GaiaGPS", "couldn't insert into downloads param database");
                }
            }
            // Marking success before endTransaction is what commits. Without it, endTransaction
            // would roll back.
            db.setTransactionSuccessful();
            db.endTransaction();
            
            int status = values.getAsInteger("status").intValue();
            // A download already recorded as completed neither starts the service nor notifies
            // observers.
            if (status != MapDownloadConstants.STATUS_COMPLETED) {
                Context context = getContext();
                context.startService(new Intent(context, MapDownloadService.class));
            }
            // Example: row 7 gives CONTENT_URI_DOWNLOAD + "/7".
            ret = Uri.parse(MapDownloadConstants.CONTENT_URI_DOWNLOAD + "/" + rowID);
            if (status != MapDownloadConstants.STATUS_COMPLETED) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
        } else {
            // Ending without setTransactionSuccessful rolls back, and the method returns null.
            db.endTransaction();
            Log.d("GaiaGPS", "couldn't insert into downloads database");
        }
        return ret;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sort) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        Cursor ret = null;

        // The live folder URI is checked by string equality before the matcher. It returns _id,
        // title as name, and description for completed, pending or running downloads, sorted by
        // title, and ignores the caller's projection, selection and sort.
        if (LiveFolderActivity.CONTENT_URI.toString().equals(uri.toString())) {        
            qb.setTables(DB_TABLE_DOWNLOADS);
            ret = qb.query(db,
                    new String[] { BaseColumns._ID, "title" + " AS " + "name", "description" + " AS " + "description" },
                    "status" + " IN (?,?,?) ",
                    new String[] { Integer.toString(MapDownloadConstants.STATUS_COMPLETED), Integer.toString(MapDownloadConstants.STATUS_PENDING), Integer.toString(MapDownloadConstants.STATUS_RUNNING) },
                    null, null, "title" + " ASC");
            if (ret != null) {
                // SQLiteQueryBuilder returns a SQLiteCursor, which implements CrossProcessCursor,
                // so the wrapper's cast holds.
                ret = new ReadOnlyCursorWrapper(ret);
            }
            if (ret != null) {
                // Observers registered on this URI are told to re-query when insert, update or
                // delete calls notifyChange on it.
                ret.setNotificationUri(getContext().getContentResolver(), uri);
            } else {
                if (ApplicationGlobals.sLogV) Log.v("GaiaGPS", "query failed in downloads database");
            }
        } else {
            switch (sURIMatcher.match(uri)) {
            case DOWNLOADS:
                qb.setTables(DB_TABLE_DOWNLOADS);
                break;
            case DOWNLOADS_ID:
                qb.setTables(DB_TABLE_DOWNLOADS);
                // appendWhere adds "_id=<segment>", which the builder ANDs with the caller's
                // selection.
                qb.appendWhere(BaseColumns._ID + "=");
                qb.appendWhere(uri.getPathSegments().get(1));
                break;
            case DOWNLOADS_PARAM_ID:
                qb.setTables(DB_TABLE_DOWNLOAD_PARAMS);
                // Selects by download_id, so download_param/7 returns every zoom row of download 7
                // rather than the param row with _id 7.
                qb.appendWhere("download_id" + "=");
                qb.appendWhere(uri.getPathSegments().get(1));
                break;
            default:
            	if (ApplicationGlobals.sLogV) Log.v("GaiaGPS", "querying unknown URI: " + uri);
                throw new IllegalArgumentException("Unknown URI: " + uri);
            }
            ret = qb.query(db, projection, selection, selectionArgs, null, null, sort);
            if (ret != null) {
                ret = new ReadOnlyCursorWrapper(ret);
            }
            if (ret != null) {
                ret.setNotificationUri(getContext().getContentResolver(), uri);
                // Logs the calling process id, which shows which process owns the open cursor.
                if (ApplicationGlobals.sLogV) Log.v("GaiaGPS", "created cursor " + ret + " on behalf of " + Binder.getCallingPid());
            } else {
                if (ApplicationGlobals.sLogV) Log.v("GaiaGPS", "query failed in downloads database");
            }
        }
        return ret;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        long rowId = -1;
        String segment = "";
        int match = sURIMatcher.match(uri);
        switch (match) {
        case DOWNLOADS:
        case DOWNLOADS_ID: {
            String myWhere;
            // For the list URI the caller's clause stands alone. For a single download a trailing
            // AND joins it to the id clause, e.g. where "status = ?" on download/5 gives "( status
            // = ? ) AND  ( _id = 5 ) ".
            if (where != null)
                myWhere = match == DOWNLOADS ? "( " + where + " )" : "( " + where + " ) AND ";
            else
                myWhere = "";

            if (match == DOWNLOADS_ID) {
                segment = uri.getPathSegments().get(1);
                // A number beyond long range makes parseLong throw NumberFormatException.
                rowId = Long.parseLong(segment);
                myWhere += " ( " + BaseColumns._ID + " = " + rowId + " ) ";
            }

            // With no values no rows are touched and the count is 0, but observers are still
            // notified below.
            if (values.size() > 0)
                count = db.update(DB_TABLE_DOWNLOADS, values, myWhere, whereArgs);
            else
                count = 0;
            break;
        }

        // Here the number is matched against the param row's own _id, while query and delete match
        // it against download_id.
        case DOWNLOADS_PARAM_ID: {
            String myWhere;
            if (where != null)
                myWhere = "( " + where + " ) AND ";
            else
                myWhere = "";

            segment = uri.getPathSegments().get(1);
            rowId = Long.parseLong(segment);
            myWhere += " ( " + BaseColumns._ID + " = " + rowId + " ) ";

            if (values.size() > 0)
                count = db.update(DB_TABLE_DOWNLOAD_PARAMS, values, myWhere, whereArgs);
            else
                count = 0;
            break;
        }

        default:
            Log.d("GaiaGPS", "updating unknown/invalid URI: " + uri);
            throw new UnsupportedOperationException("Cannot update URI: " + uri);
        }

        // Runs for every matched URI, even when no rows changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        long rowId = 0;
        int match = sURIMatcher.match(uri);
        switch (match) {
        case DOWNLOADS:
        case DOWNLOADS_ID: {
            String myWhere;
            String segment;
            if (where != null)
                myWhere = match == DOWNLOADS ? "( " + where + " )" : "( " + where + " ) AND ";
            else
                myWhere = "";

            if (match == DOWNLOADS_ID) {
                segment = uri.getPathSegments().get(1);
                rowId = Long.parseLong(segment);
                myWhere += " ( " + BaseColumns._ID + " = " + rowId + " ) ";
            }
            // Parent rows go first so the params cleanup below can tell which download ids remain.
            count = db.delete(DB_TABLE_DOWNLOADS, myWhere, whereArgs);

            // By id, that download's param rows go. For the list URI, every param row whose
            // download_id no longer exists in downloads is removed, and the caller's where does
            // not apply to this step.
            if (match == DOWNLOADS_ID) {
                segment = uri.getPathSegments().get(1);
                rowId = Long.parseLong(segment);
                myWhere = " ( " + "download_id" + " = " + rowId + " ) ";
            } else {
                myWhere = " ( " + "download_id" + " NOT IN ( SELECT " + BaseColumns._ID + " FROM " + DB_TABLE_DOWNLOADS + " ) ) ";
            }
            // The returned count covers downloads rows only; removed param rows are not counted.
            db.delete(DB_TABLE_DOWNLOAD_PARAMS, myWhere, null);
            break;
        }

        case DOWNLOADS_PARAM_ID: {
            String segment;
            String myWhere;
            if (where != null)
                myWhere = "( " + where + " ) AND ";
            else
                myWhere = "";

            segment = uri.getPathSegments().get(1);
            rowId = Long.parseLong(segment);
            // Removes all zoom rows of the given download, further limited by the caller's where
            // when given.
            myWhere += " ( " + "download_id" + " = " + rowId + " ) ";
            count = db.delete(DB_TABLE_DOWNLOAD_PARAMS, myWhere, whereArgs);
            break;
        }

        default:
            Log.d("GaiaGPS", "deleting unknown/invalid URI: " + uri);
            throw new UnsupportedOperationException("Cannot delete URI: " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /*
     * inner class definitions
     */
    private final class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * SQLiteOpenHelper compares DB_VERSION with the stored version on first open and calls
         * onCreate or onUpgrade.
         */
        public DatabaseHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            if (ApplicationGlobals.sLogV) Log.v("GaiaGPS", "populating new database");
            createTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
            // Only 1 to 2 keeps data. Any other version pair drops both tables and recreates them,
            // losing all downloads.
            if (oldV == 1 && newV == 2) {
                Log.i("GaiaGPS", "Upgrading downloads database from version " + oldV + " to " + newV);
                updateTable(db);
            } else {
                Log.i("GaiaGPS", "Upgrading downloads database from version " + oldV + " to " + newV + ", which will destroy all old data");
                dropTable(db);
                createTable(db);
            }
        }
    }
    
    /**
     * Forwards the CrossProcessCursor calls to the wrapped cursor so its window can still be
     * filled across processes. The constructor's cast throws ClassCastException for any cursor
     * that lacks that interface.
     */
    private class ReadOnlyCursorWrapper extends CursorWrapper implements CrossProcessCursor {

        private CrossProcessCursor mCursor;

        public ReadOnlyCursorWrapper(Cursor cursor) {
            super(cursor);
            mCursor = (CrossProcessCursor) cursor;
        }

        @SuppressWarnings("unused")
        public boolean deleteRow() {
            // Any call throws, so row deletes or committed edits can't go through this cursor.
            throw new SecurityException("Map download manager cursors are read-only");
        }

        @SuppressWarnings("unused")
        public boolean commitUpdates() {
            throw new SecurityException("Map download manager cursors are read-only");
        }

        public void fillWindow(int pos, CursorWindow window) {
            mCursor.fillWindow(pos, window);
        }

        public CursorWindow getWindow() {
            return mCursor.getWindow();
        }

        public boolean onMove(int oldPosition, int newPosition) {
            return mCursor.onMove(oldPosition, newPosition);
        }
    }

    // simple helper methods for copying values
    private static final void copyInteger(String key, ContentValues from, ContentValues to) {
        // Copies only when the source holds a value convertible to Integer. Absent or
        // unconvertible keys leave the target unchanged.
        Integer value = from.getAsInteger(key);
        if (value != null) {
            to.put(key, value);
        }
    }
    
    /**
     * Same rule as copyInteger, for Long values.
     */
    private static final void copyLong(String key, ContentValues from, ContentValues to) {
        Long value = from.getAsLong(key);
        if (value != null) {
            to.put(key, value);
        }
    }
    
    /**
     * Same rule, for Double values.
     */
    private static final void copyDouble(String key, ContentValues from, ContentValues to) {
        Double value = from.getAsDouble(key);
        if (value != null) {
            to.put(key, value);
        }
    }
    
    /**
     * Same rule, for Boolean values.
     */
    private static final void copyBoolean(String key, ContentValues from, ContentValues to) {
        Boolean value = from.getAsBoolean(key);
        if (value != null) {
            to.put(key, value);
        }
    }

    private static final void copyString(String key, ContentValues from, ContentValues to) {
        // getAsString gives any non-null value in string form, so non-string values are copied as
        // text.
        String value = from.getAsString(key);
        if (value != null) {
            to.put(key, value);
        }
    }
}
