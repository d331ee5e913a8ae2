/*
 * Deletes the activity's contact through ContactManager, then returns RESULT_OK to the caller and
 * finishes. The result is set before finish so it reaches the launching activity.
 */
package jp.ne.talsalin.phs.dialer.contacts;

import android.app.Activity;

import jp.ne.talsalin.phs.dialer.util.Callback;

/**
 * 連絡先を削除して画面を閉じる処理.
 * 
 */
class ReturnResultCallback implements Callback {
    final ContactsDetailActivity activity;
    ReturnResultCallback(ContactsDetailActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void execute() {
        // 実際に連絡先を削除する
        ContactManager.getInstance().deleteContact(activity.contactId);

        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }
}
