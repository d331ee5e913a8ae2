/*
 * Deletes the fragment's selected contact from the contacts provider, then rebuilds the fragment's
 * list. It must run while the fragment is attached, since it goes through getActivity.
 */
package jp.ne.talsalin.phs.dialer.contacts;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.ContactsContract;

import jp.ne.talsalin.phs.dialer.util.Callback;

/**
 * 選択中の連絡先を削除して一覧を再表示する処理.
 * 
 */
class DeleteFragmentCallback implements Callback {
    final ContactsFragment fragment;
    
    DeleteFragmentCallback(ContactsFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void execute() {
        // 連絡先データを削除する
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(fragment.selectedContactId));
        fragment.getActivity().getContentResolver().delete(uri, ContactsContract.Contacts._ID + "=" + fragment.selectedContactId, null);
        
        // This runs after the delete, so the reloaded list no longer contains the contact.
        fragment.refreshList();
    }
}
