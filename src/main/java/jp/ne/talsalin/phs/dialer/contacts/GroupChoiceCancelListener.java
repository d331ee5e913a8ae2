/*
 * A dialog click listener that ignores every click. The ContactsDetailActivity passed to its
 * constructor is only stored, and onClick reads neither it nor its arguments.
 */
package jp.ne.talsalin.phs.dialer.contacts;

import android.content.DialogInterface;

/**
 * クリックされても何もしないリスナ.
 * 
 */
class GroupChoiceCancelListener implements DialogInterface.OnClickListener {
    final ContactsDetailActivity activity;
    GroupChoiceCancelListener(ContactsDetailActivity activity) {
        this.activity = activity;
    }

    /**
     * Does nothing; any dismissal is left to the dialog itself.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // 処理なし
    }
}
