/*
 * Deletes the contact whose ID the search activity holds in selectedContactId from the contacts
 * provider, then reruns the search so the results drop it.
 */
package jp.ne.talsalin.phs.dialer.contacts;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.ContactsContract;

import jp.ne.talsalin.phs.dialer.util.Callback;

/**
 * The method call when you press the yes button on the confirmation dialog of delete.
 * 
 */
class DeleteContactCallback implements Callback {

    final ContactSearchActivity activity;
    
    DeleteContactCallback(ContactSearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void execute() {
        // selectedContactId must parse as a long, or parseLong throws before anything is deleted.
        // The same ID also forms the where clause of the delete.
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(activity.selectedContactId));
        activity.getContentResolver().delete(uri, ContactsContract.Contacts._ID + "=" + activity.selectedContactId, null);
        
        activity.refreshSearch();
    }

}
