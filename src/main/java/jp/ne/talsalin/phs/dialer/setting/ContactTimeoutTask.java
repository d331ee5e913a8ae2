/*
 * Timer task for the contact wait that ContactUpdateCallback schedules; when it fires on the
 * Timer's thread, it hands a ContactTimeoutHandler to UiDispatcher.runOnUiThread with the owner's
 * activity.
 */
package jp.ne.talsalin.phs.dialer.setting;

import java.util.TimerTask;

import jp.ne.talsalin.phs.dialer.util.UiDispatcher;

/**
 * 制御局タイムアウトハンドラ
 */
class ContactTimeoutTask extends TimerTask {
    final FotaUpdatePreference owner;

    ContactTimeoutTask(FotaUpdatePreference aOwner) {
        super();
        this.owner = aOwner;
    }

    @Override
    public void run() {
        UiDispatcher.runOnUiThread(this.owner.activity, new ContactTimeoutHandler(this));
    }
}
