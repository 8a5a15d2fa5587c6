package com.dalsatix.android.gaiagps.lite.maps.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A searched place is kept as a suggestion the way MapFragment.updateSuggestion stores it. */
@RunWith(RobolectricTestRunner.class)
public class MapSearchSuggestionProviderTest {

    @Test
    public void searchIsKeptAndCountedAndSuggested() {
        Robolectric.setupContentProvider(MapSearchSuggestionProvider.class, MapSearchSuggestionProvider.AUTHORITY);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        String text = "Mount Rainier";
        Uri byText = Uri.withAppendedPath(MapSearchSuggestionProvider.CONTENT_URI, text);

        Cursor c = resolver.query(byText, null, null, null, "_id");
        assertFalse(c.moveToNext());
        c.close();
        ContentValues values = new ContentValues();
        values.put(SearchManager.SUGGEST_COLUMN_TEXT_1, text);
        Uri uri = resolver.insert(MapSearchSuggestionProvider.CONTENT_URI, values);
        long id = Long.parseLong(uri.getPathSegments().get(1));

        // Searched again: found by its text, its count raised through its id.
        c = resolver.query(byText, null, null, null, "_id");
        assertTrue(c.moveToNext());
        assertEquals(id, c.getInt(c.getColumnIndex("_id")));
        values = new ContentValues();
        values.put("search_count", c.getInt(c.getColumnIndex("search_count")) + 1);
        c.close();
        assertEquals(1, resolver.update(ContentUris.withAppendedId(MapSearchSuggestionProvider.CONTENT_URI, id),
                values, null, null));

        // The search dialog's suggestions for the typed start of the text.
        c = resolver.query(Uri.parse("content://" + MapSearchSuggestionProvider.AUTHORITY + "/"
                + SearchManager.SUGGEST_URI_PATH_QUERY + "/mount"), null, null, null, null);
        assertTrue(c.moveToNext());
        assertEquals(text, c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY)));
        c.close();
        c = resolver.query(byText, null, null, null, null);
        c.moveToNext();
        assertEquals(2, c.getInt(c.getColumnIndex("search_count")));
        c.close();
    }
}
