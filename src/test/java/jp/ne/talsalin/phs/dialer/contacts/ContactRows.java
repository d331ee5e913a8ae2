/*
 * Test helpers that insert rows into the Robolectric contacts provider through the application's
 * ContentResolver and act on the screens as a user would. group and contact return the provider's
 * row ids as strings; tests pass group ids back in contact's groups array and compare contact ids
 * with the screens' URIs. Every UI helper ends by idling the main looper, so posted layout and
 * dialog callbacks have run before the caller checks the screen. longPress and yes act on whatever
 * dialog Robolectric recorded last, so each must follow the action that opens that dialog.
 */
package jp.ne.talsalin.phs.dialer.contacts;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;


/**
 * Writes contacts and groups the way a contacts app does, through the system provider, and does
 * what a user does on the screens.
 */
class ContactRows {
    static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    static String group(String title) {
        ContentValues v = new ContentValues();
        v.put(Groups.TITLE, title);
        v.put(Groups.ACCOUNT_TYPE, "com.example");
        v.put(Groups.ACCOUNT_NAME, "me@example.com");
        // The id parsed from the returned URI is the group's row id, which contact stores as
        // GROUP_ROW_ID, so tests can hand this string straight to contact's groups array.
        return String.valueOf(ContentUris.parseId(resolver().insert(Groups.CONTENT_URI, v)));
    }

    /** A contact with a name, its phonetic reading, numbers, an e-mail, groups and a photo (each may be null). */
    static String contact(String name, String reading, String[] numbers, String email, String[] groups, byte[] photo) {
        ContentValues v = new ContentValues();
        v.put(RawContacts.ACCOUNT_TYPE, "com.example");
        v.put(RawContacts.ACCOUNT_NAME, "me@example.com");
        long raw = ContentUris.parseId(resolver().insert(RawContacts.CONTENT_URI, v));
        // The name row is always written, even when both name and reading are null.
        row(raw, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, name, StructuredName.PHONETIC_FAMILY_NAME, reading);
        // A null array counts as empty; each number is stored with the mobile type, which the tab
        // test sees shown as the label Mobile.
        for (String n : numbers == null ? new String[0] : numbers)
            row(raw, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, n, Phone.TYPE, String.valueOf(Phone.TYPE_MOBILE));
        if (email != null)
            row(raw, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, email, Email.TYPE, String.valueOf(Email.TYPE_HOME));
        for (String g : groups == null ? new String[0] : groups)
            row(raw, GroupMembership.CONTENT_ITEM_TYPE, GroupMembership.GROUP_ROW_ID, g, null, null);
        // The photo is inserted here by hand because its value is a byte array, and row only takes
        // string values.
        if (photo != null) {
            v = new ContentValues();
            v.put(Data.RAW_CONTACT_ID, raw);
            v.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
            v.put(Photo.PHOTO, photo);
            resolver().insert(Data.CONTENT_URI, v);
        }
        return String.valueOf(raw);
    }

    /**
     * Runs every task queued on the paused main looper; without it, list layout and dialog clicks
     * posted by the code under test would not yet have happened when the test looks.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list's row at a position, scrolled into sight. */
    static View rowAt(ListView list, int position) {
        // setSelection takes effect only after layout, hence the idle; getChildAt counts from the
        // first visible row, so position 5 with row 3 first on screen gives child 2.
        list.setSelection(position);
        idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Long-presses the row and picks the context-menu item with that title. */
    static void longPress(View row, String title) {
        row.performLongClick();
        // The context menu is read as the latest AlertDialog, whose list adapter holds the item
        // titles; each item's toString must equal the title exactly.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(items.getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        // Reached only when no item matched, so a missing or renamed menu entry fails the test
        // instead of doing nothing.
        fail(title + " is not offered");
    }

    /** Presses the latest dialog's positive button (yes, OK). */
    static void yes() {
        // Acts on the last dialog shown, so call it only right after the step that opens the
        // confirmation.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Inserts one Data row of the given MIME type for the raw contact; a null k2 means the row has
     * a single value column.
     */
    private static void row(long raw, String mimetype, String k1, String v1, String k2, String v2) {
        ContentValues v = new ContentValues();
        v.put(Data.RAW_CONTACT_ID, raw);
        v.put(Data.MIMETYPE, mimetype);
        v.put(k1, v1);
        if (k2 != null)
            v.put(k2, v2);
        resolver().insert(Data.CONTENT_URI, v);
    }
}
