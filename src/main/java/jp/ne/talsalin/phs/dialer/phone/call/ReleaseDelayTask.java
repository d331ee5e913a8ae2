/*
 * Timer callback scheduled by ReleaseState after it requests a release. It runs on the Timer's
 * thread and hands off to ReleaseDelayRunnable on the UI thread, which closes the flow if the
 * state is still active.
 */
package jp.ne.talsalin.phs.dialer.phone.call;

import java.util.TimerTask;

import jp.ne.talsalin.phs.dialer.util.AppLog;
import jp.ne.talsalin.phs.dialer.util.UiDispatcher;

class ReleaseDelayTask extends TimerTask {

    /**
     * owner controller.
     */
    final ReleaseState owner;

    /**
     * constructor.
     * 
     * @param controller release state controller
     */
    ReleaseDelayTask(final ReleaseState controller) {
        super();
        this.owner = controller;
    }

    @Override
    public void run() {
        AppLog.logDebug("called.");
        // run on UI thread
        UiDispatcher.runOnUiThread(owner.getActivity(), new ReleaseDelayRunnable(this));
    }
}
