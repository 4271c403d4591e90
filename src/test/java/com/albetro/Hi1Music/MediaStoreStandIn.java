/*
 * Media rows are kept in a list, and a row's index ties it to the id in its URI. Insert appends a
 * copy and returns the URI with the new list size as its id; getType and query read the row back
 * through that id. Delete blanks matching rows instead of removing them, so later ids still point
 * at their own rows.
 */
package com.albetro.Hi1Music;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain stand-in for the system's media store (authority "media"), which Robolectric lacks: rows
 * are kept in memory, a row's id is its place in the list plus one, a deleted row leaves a gap.
 * Serves what setting a sound asks of it: insert, delete by path, getType and a query by row.
 */
public class MediaStoreStandIn extends ContentProvider {

    /**
     * Package visible so tests can inspect stored rows; a null entry is a deleted row.
     */
    final List<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        rows.add(new ContentValues(values));
        // After the first insert the size is 1, so the URI ends in /1, and row() maps that back to
        // index 0.
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int count = 0;
        for (int n = 0; n < rows.size(); n++) {
            // Only the first selection argument is compared, against the DATA column; the
            // selection text itself is ignored, and rows already deleted are skipped.
            if (rows.get(n) != null && args[0].equals(rows.get(n).getAsString(MediaStore.MediaColumns.DATA))) {
                rows.set(n, null);
                count++;
            }
        }
        return count;
    }

    private ContentValues row(Uri uri) {
        // Id 3 reads index 2; the id of a deleted row gives back null.
        return rows.get((int) ContentUris.parseId(uri) - 1);
    }

    @Override
    public String getType(Uri uri) {
        return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // Returns a single row whose columns follow the projection; selection and sort order are
        // not consulted.
        MatrixCursor cursor = new MatrixCursor(projection);
        List<Object> values = new ArrayList<>();
        for (String column : projection) {
            values.add(row(uri).get(column));
        }
        cursor.addRow(values);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Updates change nothing and report zero rows.
        return 0;
    }
}
