/*
 * Timer task for the update wait; when the Timer fires on its own thread, it hands an
 * UpdateTimeoutHandler to UiDispatcher.runOnUiThread with the owner's activity.
 */
package jp.ne.talsalin.phs.dialer.setting;

import java.util.TimerTask;

import jp.ne.talsalin.phs.dialer.util.UiDispatcher;

/**
 * タイムアウトハンドラ
 */
class UpdateTimeoutTask extends TimerTask {
    final FotaUpdatePreference owner;

    UpdateTimeoutTask(FotaUpdatePreference aOwner) {
        super();
        this.owner = aOwner;
    }

    @Override
    public void run() {
        UiDispatcher.runOnUiThread(this.owner.activity, new UpdateTimeoutHandler(this));
    }
}
