/*
 * Scheduled by TestModeController.startResponseTimer(); it runs on the Timer's background thread,
 * so it only posts a ResponseTimeoutRunnable to the UI thread.
 */
package jp.ne.talsalin.phs.dialer.setting;

import java.util.TimerTask;

import jp.ne.talsalin.phs.dialer.util.UiDispatcher;

class ResponseTimerTask extends TimerTask {
    final TestModeController owner;
    ResponseTimerTask(TestModeController owner) {
        this.owner = owner;
    }
    @Override
    public void run() {
        UiDispatcher.runOnUiThread(owner.context, new ResponseTimeoutRunnable(this));
    }
}
