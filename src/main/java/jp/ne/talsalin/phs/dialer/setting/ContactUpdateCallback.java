/*
 * Starts a FOTA contact query: it shows a progress dialog, arms a one-shot timeout, sends the
 * request and registers the owning preference as the result listener. The dialog, task and timer
 * are stored on the owner, where ContactTimeoutHandler later reads them.
 */
package jp.ne.talsalin.phs.dialer.setting;

import java.util.Timer;
import java.util.concurrent.TimeUnit;

import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.util.Callback;

/**
 * 制御通信要求用コールバック
 */
class ContactUpdateCallback implements Callback {
    final FotaUpdatePreference owner;

    /**
     * コンストラクタ. スコープは非公開
     *
     * @param aOwner 呼び出し元
     */
    ContactUpdateCallback(FotaUpdatePreference aOwner) {
        this.owner = aOwner;
    }

    @Override
    public void execute() {
        /* 制御通信要求中ダイアログ表示 */
        owner.progressDialog = SettingDialogs.showProgressDialog(owner.activity,
                owner.activity.getString(R.string.software_update_contact),
                owner.activity.getString(R.string.update_contact_message));

        /* 制御通信送信タイマーの開始 */
        owner.fotaWaitTask = new ContactTimeoutTask(owner);
        owner.fotaWaitTimer = new Timer();
        // The timeout is a count of seconds read from a string resource, so "30" gives 30000 ms;
        // text that is not an integer throws NumberFormatException before anything is scheduled or
        // sent.
        int timerLength = Integer.parseInt(owner.activity.getString(R.string.fota_contact_remit));
        owner.fotaWaitTimer.schedule(owner.fotaWaitTask, TimeUnit.SECONDS.toMillis(timerLength));

        /* FOTA制御通信送信要求 */
        DialerSettings.getInstance().requestBcFotaQuery();
        /* 受信リスナーに自身をセット */
        DialerSettings.getInstance().setFotaResultListener(owner);
    }
}
