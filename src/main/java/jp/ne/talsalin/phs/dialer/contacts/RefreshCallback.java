package jp.ne.talsalin.phs.dialer.contacts;

import jp.ne.talsalin.phs.dialer.util.Callback;

/**
 * 一覧を再表示する処理.
 * 
 */
class RefreshCallback implements Callback {
    final ContactsFragment fragment;
    RefreshCallback(ContactsFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Only reloads the fragment's list.
     */
    @Override
    public void execute() {
        fragment.refreshList();
    }
}
