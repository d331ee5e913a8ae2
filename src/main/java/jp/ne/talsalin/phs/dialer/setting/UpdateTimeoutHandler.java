/*
 * Runs on the UI thread once the update wait expires: it dismisses the owner's upToDateDialog,
 * sets the FOTA error listener to null, and shows a timeout error dialog that it keeps in the
 * owner's pendingDialog field.
 */
package jp.ne.talsalin.phs.dialer.setting;

import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.util.DialogUtil;

class UpdateTimeoutHandler implements Runnable {
    final UpdateTimeoutTask timeoutTask;

    UpdateTimeoutHandler(UpdateTimeoutTask aTimeoutTask) {
        this.timeoutTask = aTimeoutTask;
    }

    @Override
    public void run() {
        if (this.timeoutTask.owner.upToDateDialog != null) {
            /* 送信待ちダイアログの表示をキャンセル */
            this.timeoutTask.owner.upToDateDialog.dismiss();
        }

        /* ソフトウェアアップデートダウンロード受信リスナーを初期化 */
        DialerSettings.getInstance().setFotaErrorListener(null);
        // The error dialog appears only while the owner's downloadTimer field is still non-null.
        if (this.timeoutTask.owner.downloadTimer != null) {
            /* エラーダイアログ表示 */
            String errorMessage = this.timeoutTask.owner.activity.getString(R.string.update_error_timeout);
            this.timeoutTask.owner.pendingDialog = DialogUtil.showErrorDialog(this.timeoutTask.owner.activity,
                    errorMessage,
                    DialogUtil.defaultCallback);
        }
    }
}
