/*
 * This stub keeps only the few columns its table creates, so a write naming any other column of
 * the system call log, such as new or is_read, fails inside SQLite here, while the Android
 * provider stores it.
 */
package provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the phone's system call-log provider (authority call_log), which Robolectric does
 * not have. It keeps CallLog.Calls rows in an in-memory SQLite database and serves queries,
 * inserts, updates and deletes on calls and calls/#. Install it with {@link #install()}.
 */
public class CallLogProviderStandIn extends ContentProvider {

    private SQLiteDatabase db;

    /** Registers a fresh, empty provider with Robolectric's content resolver. */
    public static CallLogProviderStandIn install() {
        return Robolectric.setupContentProvider(CallLogProviderStandIn.class, CallLog.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT,"
                + " name TEXT, type INTEGER, date INTEGER, duration INTEGER NOT NULL DEFAULT 0)");
        return true;
    }

    /** Adds the row that a calls/# URI names to the selection; args receive its value first. */
    private static String where(Uri uri, String selection, String[] selectionArgs, List<String> args) {
        List<String> path = uri.getPathSegments();
        if (!CallLog.AUTHORITY.equals(uri.getAuthority()) || path.isEmpty() || path.size() > 2
                || !"calls".equals(path.get(0))) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String where = selection;
        if (path.size() == 2) {
            args.add(String.valueOf(ContentUris.parseId(uri)));
            where = "_id=?" + (selection == null || selection.length() == 0 ? "" : " AND (" + selection + ")");
        }
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return where;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> args = new ArrayList<String>();
        String where = where(uri, selection, selectionArgs, args);
        Cursor cursor = db.query("calls", projection, where, args.toArray(new String[args.size()]), null, null,
                sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        where(uri, null, null, new ArrayList<String>());
        long id = db.insertOrThrow("calls", null, values);
        changed(1);
        return ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<String>();
        String where = where(uri, selection, selectionArgs, args);
        return changed(db.update("calls", values, where, args.toArray(new String[args.size()])));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<String>();
        String where = where(uri, selection, selectionArgs, args);
        return changed(db.delete("calls", where, args.toArray(new String[args.size()])));
    }

    private int changed(int count) {
        if (count > 0) {
            getContext().getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // This stub always returns null, whereas the Android call log provider returns the calls
        // directory MIME type for calls and the item MIME type for calls/#.
        return null;
    }
}
