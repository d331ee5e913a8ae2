/*
 * Fires on the Timer's own thread and hands the timeout work to the UI thread as a
 * MemoTimeoutRunnable.
 */
package jp.ne.talsalin.phs.dialer.phone.call;

import java.util.TimerTask;

import jp.ne.talsalin.phs.dialer.util.UiDispatcher;

/**
 * 通話メモ録音の時間経過後にメインスレッドで処理を行う為のTimerTask<br>
 */
class MemoTimerTask extends TimerTask {
    final ActiveCallScreen screen;

    MemoTimerTask(ActiveCallScreen as) {
        this.screen = as;
    }

    @Override
    public void run() {
        UiDispatcher.runOnUiThread(screen.getActivity(), new MemoTimeoutRunnable(this));
    }

}
