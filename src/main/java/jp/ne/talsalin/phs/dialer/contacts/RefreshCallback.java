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
     * Reloads the fragment's tabs and list, so a new group gets its tab.
     */
    @Override
    public void execute() {
        fragment.refreshTabs();
    }
}
