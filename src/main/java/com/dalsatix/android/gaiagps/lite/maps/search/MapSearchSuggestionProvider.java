/*
 * Stores searched place names in a one-table SQLite database and serves them to the framework
 * search dialog and to the app's own code. query picks one of three paths from the path segments.
 * The suggestion path does a prefix LIKE match, with the columns renamed for the dialog. A path
 * with text after /suggestion matches that exact text, and any other path passes the caller's
 * selection through. insert fills in a default count and time; update and delete always act on the
 * id in the last path segment and ignore the caller's selection.
 */
package com.dalsatix.android.gaiagps.lite.maps.search;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Places searched on the map, kept as search suggestions.
 * content://gaiagps_lite_search_suggestions/suggestion/&lt;text&gt; (query) finds the row of one
 * search text; .../suggestion/&lt;id&gt; (update, delete) is one row; insert returns
 * .../suggestion/&lt;id&gt;. The search dialog (xml/searchable, searchSuggestAuthority
 * gaiagps_lite_search_suggestions) gets the rows starting with the typed text, most used first.
 */
public class MapSearchSuggestionProvider extends ContentProvider {

	public static final String AUTHORITY = "gaiagps_lite_search_suggestions";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/suggestion");

	private static final String DB_NAME = "gaiagps_lite_search.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE = "suggestions";

	/**
	 * Built in onCreate; the database file is opened only on the first getReadableDatabase or
	 * getWritableDatabase call.
	 */
	private SQLiteOpenHelper mOpenHelper;

	@Override
	public boolean onCreate() {
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		if (uri.getPathSegments().size() > 0
				&& SearchManager.SUGGEST_URI_PATH_QUERY.equals(uri.getPathSegments().get(0))) {
			// Search dialog: the typed text is the selection argument or the last path segment.
			String text = "";
			// Selection arguments win over the path. With neither, text stays empty, the pattern
			// becomes "%" and every row matches, capped only by the limit parameter.
			if (selectionArgs != null && selectionArgs.length > 0) {
				text = selectionArgs[0];
			} else if (uri.getPathSegments().size() > 1) {
				text = uri.getLastPathSegment();
			}
			// SUGGEST_COLUMN_TEXT_1 is also aliased as SUGGEST_COLUMN_QUERY, so picking a
			// suggestion submits its own text as the search.
			String[] columns = new String[] {"_id", SearchManager.SUGGEST_COLUMN_TEXT_1,
					SearchManager.SUGGEST_COLUMN_TEXT_1 + " AS " + SearchManager.SUGGEST_COLUMN_QUERY};
			// Trimmed prefix match: typing " Mou" searches "Mou%". Most-searched rows come first,
			// and ties go to the latest modified. A missing limit parameter gives null, which
			// means no limit.
			return db.query(TABLE, columns, SearchManager.SUGGEST_COLUMN_TEXT_1 + " LIKE ?",
					new String[] {text.trim() + "%"}, null, null,
					"search_count DESC, modified_time DESC", uri.getQueryParameter("limit"));
		}
		// Everything after "/suggestion/" is the text: "/suggestion" has 11 characters, so
		// "/suggestion/Paris".substring(12) gives "Paris".
		if (uri.getPathSegments().size() > 1) {
			// The text is appended unencoded, so a "/" in it splits it into more segments.
			String text = uri.getPath().substring(CONTENT_URI.getPath().length() + 1);
			return db.query(TABLE, projection, SearchManager.SUGGEST_COLUMN_TEXT_1 + " = ?",
					new String[] {text}, null, null, sortOrder);
		}
		// Without a text segment, the caller's projection, selection and sort order are used
		// unchanged.
		return db.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Copies the values so adding defaults leaves the caller's ContentValues untouched;
		// search_count starts at 1 and modified_time at now only when they are missing.
		ContentValues row = new ContentValues(values);
		long now = System.currentTimeMillis();
		if (!row.containsKey("search_count")) {
			row.put("search_count", 1);
		}
		if (!row.containsKey("modified_time")) {
			row.put("modified_time", now);
		}
		long id = mOpenHelper.getWritableDatabase().insert(TABLE, null, row);
		// SQLiteDatabase.insert returns -1 on failure, for example a second row with the same
		// text, which the UNIQUE constraint rejects; the provider then returns null.
		if (id < 0) {
			return null;
		}
		return ContentUris.withAppendedId(CONTENT_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// The selection is ignored; the row is the last path segment taken as _id, so
		// .../suggestion/7 updates row 7 only.
		return mOpenHelper.getWritableDatabase().update(TABLE, values, "_id = ?",
				new String[] {uri.getLastPathSegment()});
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return mOpenHelper.getWritableDatabase().delete(TABLE, "_id = ?",
				new String[] {uri.getLastPathSegment()});
	}

	@Override
	public String getType(Uri uri) {
		// Suggestion-path URIs report the framework's suggestion MIME type; every other URI
		// reports the directory type below.
		if (uri.getPathSegments().size() > 0
				&& SearchManager.SUGGEST_URI_PATH_QUERY.equals(uri.getPathSegments().get(0))) {
			return SearchManager.SUGGEST_MIME_TYPE;
		}
		return "vnd.android.cursor.dir/vnd.gaiagps.suggestion";
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// UNIQUE on the text keeps one row per search text, so inserting an existing text
			// fails instead of adding a duplicate.
			db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ SearchManager.SUGGEST_COLUMN_TEXT_1 + " TEXT UNIQUE, "
					+ "search_count INTEGER, modified_time INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change drops every stored suggestion and recreates an empty table.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE);
			onCreate(db);
		}
	}
}
