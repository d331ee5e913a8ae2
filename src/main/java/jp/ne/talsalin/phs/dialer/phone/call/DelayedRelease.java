/*
 * Runs later to release the call from the task's screen, but only while that screen still has an
 * activity.
 */
package jp.ne.talsalin.phs.dialer.phone.call;

import jp.ne.talsalin.phs.dialer.util.AppLog;

/**
 * Delayed call release.
 */
class DelayedRelease implements Runnable {

    /**
     * The state.
     */
    final RecordTimeoutTask state;

    DelayedRelease(RecordTimeoutTask state) {
        this.state = state;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        AppLog.logDebug("called.");
        // Once the activity is gone, the run does nothing and the release flow is never entered.
        if (state.screen.getActivity() != null) {
            state.screen.flowManager.getParams().put("release_kbn", true);
            state.screen.goToFlow("release");
        }
    }

}
