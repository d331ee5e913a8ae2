/*
 * This stub serves only the URIs in its matcher and the columns its schema creates, so other
 * ContactsContract URIs, such as lookup or filter ones, throw IllegalArgumentException here, and
 * writes with other columns fail in SQLite, where the system provider serves them.
 */
package provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the phone's system contacts provider (authority com.android.contacts), which
 * Robolectric does not have. It keeps raw contacts, data rows and groups in an in-memory SQLite
 * database and serves the URIs, columns and writes that the app uses. Each raw contact is its own
 * contact (same _id); the views below give the ContactsContract column names, so the app's
 * projections, selections and sort orders run unchanged. Install it with {@link #install()}.
 */
public class ContactsProviderStandIn extends ContentProvider {

    private static final int CONTACTS = 1, CONTACT_ID = 2, CONTACT_PHOTO = 3, RAW_CONTACTS = 4,
            RAW_CONTACT_ID = 5, DATA = 6, DATA_ID = 7, PHONES = 8, PHONE_ID = 9, EMAILS = 10,
            EMAIL_ID = 11, GROUPS = 12, GROUP_ID = 13;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        String[] paths = { "contacts", "contacts/#", "contacts/#/photo", "raw_contacts",
                "raw_contacts/#", "data", "data/#", "data/phones", "data/phones/#", "data/emails",
                "data/emails/#", "groups", "groups/#" };
        for (int i = 0; i < paths.length; i++) {
            MATCHER.addURI(ContactsContract.AUTHORITY, paths[i], i + 1);
        }
    }

    private static String name(String column) {
        return "(SELECT " + column + " FROM data WHERE raw_contact_id=r._id AND mimetype='"
                + StructuredName.CONTENT_ITEM_TYPE + "')";
    }

    /**
     * display_name here is only what the name row holds in its display name column; the system
     * provider also builds it from the name parts, and from other data such as a phone number or
     * email when there is no name.
     */
    private static final String[] SCHEMA = {
        "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT,"
            + " account_name TEXT, starred INTEGER NOT NULL DEFAULT 0, custom_ringtone TEXT)",
        "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
            + " mimetype TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0, data1 TEXT, data2 TEXT,"
            + " data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT,"
            + " data10 TEXT, data11 TEXT, data12 TEXT, data13 TEXT, data14 TEXT, data15 BLOB)",
        "CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, account_type TEXT,"
            + " account_name TEXT, deleted INTEGER NOT NULL DEFAULT 0)",
        "CREATE VIEW view_raw_contacts AS SELECT *, _id AS contact_id FROM raw_contacts",
        "CREATE VIEW view_contacts AS SELECT r._id AS _id,"
            + " " + name(StructuredName.DISPLAY_NAME) + " AS display_name,"
            + " " + name("nullif(ifnull(" + StructuredName.PHONETIC_FAMILY_NAME + ",'')||ifnull("
                    + StructuredName.PHONETIC_GIVEN_NAME + ",''),'')") + " AS phonetic_name,"
            + " (SELECT '" + Contacts.CONTENT_URI + "/'||r._id||'/" + Contacts.Photo.CONTENT_DIRECTORY
                    + "' FROM data WHERE raw_contact_id=r._id AND mimetype='" + Photo.CONTENT_ITEM_TYPE
                    + "' AND data15 IS NOT NULL) AS photo_uri,"
            + " r.starred AS starred, r.custom_ringtone AS custom_ringtone FROM raw_contacts r",
        "CREATE VIEW view_data AS SELECT d.*, c._id AS contact_id, c.display_name AS display_name,"
            + " c.phonetic_name AS phonetic_name, c.photo_uri AS photo_uri, c.starred AS starred,"
            + " c.custom_ringtone AS custom_ringtone"
            + " FROM data d JOIN view_contacts c ON c._id=d.raw_contact_id",
        // Deleting a contact takes its data rows, deleting a group takes its memberships.
        "CREATE TRIGGER raw_contacts_deleted AFTER DELETE ON raw_contacts BEGIN"
            + " DELETE FROM data WHERE raw_contact_id=old._id; END",
        "CREATE TRIGGER groups_deleted AFTER DELETE ON groups BEGIN DELETE FROM data WHERE mimetype='"
            + GroupMembership.CONTENT_ITEM_TYPE + "' AND " + GroupMembership.GROUP_ROW_ID + "=old._id; END",
        // One primary row per kind of data in a contact.
        "CREATE TRIGGER data_primary AFTER UPDATE OF is_primary ON data WHEN new.is_primary=1 BEGIN"
            + " UPDATE data SET is_primary=0 WHERE raw_contact_id=new.raw_contact_id"
            + " AND mimetype=new.mimetype AND _id<>new._id; END",
    };

    private SQLiteDatabase db;

    /** Registers a fresh, empty provider with Robolectric's content resolver. */
    public static ContactsProviderStandIn install() {
        return Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String sql : SCHEMA) {
            db.execSQL(sql);
        }
        return true;
    }

    /**
     * Returns {view to read, table to write} for the URI and puts the rows that the URI names
     * into where and args.
     */
    private static String[] resolve(Uri uri, StringBuilder where, List<String> args) {
        List<String> path = uri.getPathSegments();
        switch (MATCHER.match(uri)) {
        case CONTACT_ID:
            filter(where, args, "_id", path.get(1));
        case CONTACTS:
            return new String[] { "view_contacts", "raw_contacts" };
        case CONTACT_PHOTO:
            filter(where, args, "contact_id", path.get(1));
            filter(where, args, "mimetype", Photo.CONTENT_ITEM_TYPE);
            return new String[] { "view_data", "data" };
        case RAW_CONTACT_ID:
            filter(where, args, "_id", path.get(1));
        case RAW_CONTACTS:
            return new String[] { "view_raw_contacts", "raw_contacts" };
        case PHONE_ID:
        case EMAIL_ID:
            filter(where, args, "_id", path.get(2));
        case PHONES:
        case EMAILS:
            filter(where, args, "mimetype", "phones".equals(path.get(1)) ? Phone.CONTENT_ITEM_TYPE
                    : Email.CONTENT_ITEM_TYPE);
            return new String[] { "view_data", "data" };
        case DATA_ID:
            filter(where, args, "_id", path.get(1));
        case DATA:
            return new String[] { "view_data", "data" };
        case GROUP_ID:
            filter(where, args, "_id", path.get(1));
        case GROUPS:
            return new String[] { "groups", "groups" };
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static void filter(StringBuilder where, List<String> args, String column, String value) {
        where.append(where.length() == 0 ? "" : " AND ").append(column).append("=?");
        args.add(value);
    }

    private static String and(StringBuilder where, List<String> args, String selection, String[] selectionArgs) {
        if (selection != null && selection.length() > 0) {
            where.append(where.length() == 0 ? "(" : " AND (").append(selection).append(")");
        }
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return where.length() == 0 ? null : where.toString();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        StringBuilder where = new StringBuilder();
        List<String> args = new ArrayList<String>();
        String view = resolve(uri, where, args)[0];
        Cursor cursor = db.query(view, projection, and(where, args, selection, selectionArgs),
                args.toArray(new String[args.size()]), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * An insert on the contacts URI adds a raw contact in this stub, while the system provider
     * refuses it with UnsupportedOperationException, since contacts there come only from
     * aggregating raw contacts.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = resolve(uri, new StringBuilder(), new ArrayList<String>())[1];
        long id = db.insertOrThrow(table, null, values);
        changed(1);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        StringBuilder where = new StringBuilder();
        List<String> args = new ArrayList<String>();
        String[] target = resolve(uri, where, args);
        String rows = rows(target[0], and(where, args, selection, selectionArgs));
        return changed(db.update(target[1], values, rows, args.toArray(new String[args.size()])));
    }

    /**
     * Rows go at once here, with their data rows removed by trigger, while the system provider,
     * for a caller that is not a sync adapter, only marks raw contacts and groups as deleted and
     * leaves them for the sync adapter to remove.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        StringBuilder where = new StringBuilder();
        List<String> args = new ArrayList<String>();
        String[] target = resolve(uri, where, args);
        String rows = rows(target[0], and(where, args, selection, selectionArgs));
        return changed(db.delete(target[1], rows, args.toArray(new String[args.size()])));
    }

    /** The rows of a table whose _id the view selects. */
    private static String rows(String view, String where) {
        return "_id IN (SELECT _id FROM " + view + (where == null ? "" : " WHERE " + where) + ")";
    }

    /** A change in one table shows in the views of the others, so each of them is notified. */
    private int changed(int count) {
        if (count > 0) {
            for (Uri uri : new Uri[] { Contacts.CONTENT_URI, RawContacts.CONTENT_URI, Data.CONTENT_URI, Groups.CONTENT_URI }) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // This stub always returns null, whereas the system contacts provider returns the
        // directory or item MIME type for each URI it serves.
        return null;
    }
}
