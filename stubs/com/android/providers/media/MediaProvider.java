// Stand-in for Android's media provider (authority "media"), which Robolectric lacks: an in-memory
// database with the _data column of each collection, content://media/external/{images,audio,video}/media.
// The start and the tests put it in place, as the system does on a device.
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class MediaProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String collection : new String[]{"images", "audio", "video"}) {
            db.execSQL("CREATE TABLE " + collection + " (_id INTEGER PRIMARY KEY, _data TEXT)");
        }
        return true;
    }

    // The collection's table: "images" of content://media/external/images/media.
    private static String table(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // update always throws in this stub, unlike Android's media provider, which updates the
        // matching rows.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        // null for every URI, unlike Android's media provider, which returns each collection's
        // MIME type.
        return null;
    }
}
