/*
 * Runs on the UI thread when the call-memo timeout fires: if the screen still holds a memo timer,
 * it stops recording, unchecks the memo toggle and disables it once the stored memo count reaches
 * the maximum.
 */
package jp.ne.talsalin.phs.dialer.phone.call;

import jp.ne.talsalin.phs.dialer.db.MemoDao;
import jp.ne.talsalin.phs.dialer.phone.CallController;
import jp.ne.talsalin.phs.dialer.setting.DialerSettings;

/**
 * 通話メモ録音の時間経過時に録音を停止し、録音ボタンの状態を戻す.<br>
 */
class MemoTimeoutRunnable implements Runnable {
    final MemoTimerTask task;

    MemoTimeoutRunnable(MemoTimerTask mtt) {
        this.task = mtt;
    }

    /**
     * A null memoTimer means stopMemo or exit ran in the meantime, so nothing is done.
     */
    @Override
    public void run() {
        // 通話メモ録音中からの復帰処理
        if (task.screen.memoTimer != null) {
            // CallControllerの録音停止処理につなげる
            CallController.getInstance().stopRecording(true);
            task.screen.actionPanel.memoToggle.setChecked(false);

            // 録音件数が最大件数以上なら無効
            int memoCount = MemoDao.getInstance().getAll().size();
            int maxCallmemo = DialerSettings.getInstance()
                                               .getMaxCallmemoListSize();
            if (memoCount >= maxCallmemo) {
                task.screen.actionPanel.memoToggle.setEnabled(false);
            }
        }
    }

}
