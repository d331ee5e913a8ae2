/*
 * Runs on the UI thread once the contact wait expires: it dismisses the owner's progress dialog,
 * sets the FOTA result listener to null, and shows a timeout error dialog that it keeps in the
 * owner's fotaDialog field.
 */
package jp.ne.talsalin.phs.dialer.setting;

import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.util.DialogUtil;

class ContactTimeoutHandler implements Runnable {
    final ContactTimeoutTask timeoutTask;

    ContactTimeoutHandler(ContactTimeoutTask aTimeoutTask) {
        this.timeoutTask = aTimeoutTask;
    }

    @Override
    public void run() {
        if (this.timeoutTask.owner.progressDialog != null) {
            /* 送信待ちダイアログの表示をキャンセル */
            this.timeoutTask.owner.progressDialog.dismiss();
        }

        /* 制御通信受信リスナーを初期化 */
        DialerSettings.getInstance().setFotaResultListener(null);
        // The error dialog appears only while the owner's fotaWaitTimer field is still non-null.
        if (this.timeoutTask.owner.fotaWaitTimer != null) {
            /* エラーダイアログ表示 */
            String errorMessage = this.timeoutTask.owner.activity.getString(R.string.contact_error_timeout);
            this.timeoutTask.owner.fotaDialog = DialogUtil.showErrorDialog(this.timeoutTask.owner.activity,
                    errorMessage,
                    DialogUtil.defaultCallback);
        }
    }
}
