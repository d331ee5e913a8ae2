/*
 * Runs when the user confirms a bulk delete: removes the selected contacts, then closes the
 * activity that hosts the fragment.
 */
package jp.ne.talsalin.phs.dialer.contacts;

import android.app.Activity;

import java.util.Set;

import jp.ne.talsalin.phs.dialer.util.Callback;

/**
 * 選択された連絡先を削除して画面を閉じる処理.
 * 
 */
class DeleteSelectionCallback implements Callback {
    final ContactsFragment fragment;
    /**
     * Contact ids held by reference, so changes made to the set before execute runs are included.
     */
    private final Set selected;
    
    DeleteSelectionCallback(ContactsFragment fragment, Set selected) {
        this.fragment = fragment;
        this.selected = selected;
    }
    
    /**
     * Deletes every id in the set, then reports RESULT_OK and closes the host activity, so the
     * fragment must still be attached.
     */
    @Override
    public void execute() {
        // 実際に連絡先を削除する
        ContactManager.getInstance().deleteContacts(selected);
        
        fragment.getActivity().setResult(Activity.RESULT_OK);
        fragment.getActivity().finish();
    }
}
