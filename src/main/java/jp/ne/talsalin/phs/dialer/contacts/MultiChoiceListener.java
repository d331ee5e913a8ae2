/*
 * Records each toggle in the group dialog into the checked array it shares with
 * ConfirmClickListener, which reads the final state on confirm. which is the row index and must
 * lie within the array.
 */
package jp.ne.talsalin.phs.dialer.contacts;

import android.content.DialogInterface;

import jp.ne.talsalin.phs.dialer.util.AppLog;

/**
 * グループ選択の通知を受け取る受け口.
 * 
 */
class MultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    final ContactsDetailActivity activity;
    private final boolean[] checked;

    MultiChoiceListener(ContactsDetailActivity activity, boolean[] checked) {
        this.activity = activity;
        this.checked = checked;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean enable) {
        AppLog.logDebugWithArgs("called.", dialog, which, enable);
        checked[which] = enable;
    }
}
