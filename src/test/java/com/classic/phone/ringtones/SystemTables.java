/*
 * Acts as one in-memory ContentProvider for the media tables and the contacts table. add numbers
 * each table's rows from 1 in insertion order, and insert returns the row's URI with that number
 * appended. query, getType and update all find rows through rows(), so they share one matching
 * rule. Tests add rows directly and read them back through rows(), while the app reaches the same
 * lists through the content resolver.
 */
package com.classic.phone.ringtones;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The OS's media and contacts tables, as a test stands them up: rows in memory, one table per
 * first path segment (media's internal and external, contacts), matched on the selection
 * "TITLE=?" that the app sends or on the id that ends a row's URI.
 */
public class SystemTables extends ContentProvider {
    final Map<String, List<ContentValues>> tables = new HashMap<>();

    List<ContentValues> table(Uri uri) {
        // Any read of an unknown table creates it empty, so queries on a table nobody filled
        // return no rows instead of failing.
        return tables.computeIfAbsent(uri.getPathSegments().get(0), name -> new ArrayList<>());
    }

    public ContentValues add(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        // The id is the table's size before the add, plus 1. Pulse then Bell in one table get 1
        // and 2. It is stored as an Integer and compared as a string, "2".
        row.put("_id", table(uri).size() + 1);
        table(uri).add(row);
        return row;
    }

    /** The rows that the URI and selection name. */
    List<ContentValues> rows(Uri uri, String selection, String[] args) {
        List<ContentValues> found = new ArrayList<>();
        String last = uri.getLastPathSegment();
        for (ContentValues row : table(uri)) {
            // A last segment made only of digits is a row URI, matched on _id with the selection
            // ignored. Otherwise a null selection matches every row, and any other selection is
            // taken as TITLE=?, using only args[0].
            if (last.matches("\\d+") ? row.getAsString("_id").equals(last)
                    : selection == null || row.getAsString("title").equals(args[0])) {
                found.add(row);
            }
        }
        return found;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<ContentValues> found = rows(uri, selection, args);
        // Columns are the union of all found rows' keys, in first-seen order, because rows can
        // differ after update. A row missing a column gets null in that cell.
        List<String> columns = new ArrayList<>();
        for (ContentValues row : found) {
            for (String key : row.keySet()) {
                if (!columns.contains(key)) columns.add(key);
            }
        }
        MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
        for (ContentValues row : found) {
            Object[] values = new Object[columns.size()];
            for (int i = 0; i < values.length; i++) values[i] = row.get(columns.get(i));
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        List<ContentValues> found = rows(uri, null, null);
        // The type is given only when exactly one row matches. Zero rows, or several rows under a
        // collection URI, give null.
        return found.size() == 1 ? found.get(0).getAsString("mime_type") : null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // For example, a first insert into an empty table returns the given URI with "/1"
        // appended.
        return Uri.withAppendedPath(uri, add(uri, values).getAsString("_id"));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        List<ContentValues> found = rows(uri, selection, args);
        // putAll overwrites matching keys and adds new ones in each found row. The return value is
        // how many rows matched.
        for (ContentValues row : found) row.putAll(values);
        return found.size();
    }
}
