/*
 * Runs on the UI thread for ReleaseDelayTask and ends the release state's flow only if that state
 * is still active.
 */
package jp.ne.talsalin.phs.dialer.phone.call;

class ReleaseDelayRunnable implements Runnable {

    /**
     * owner task.
     */
    final ReleaseDelayTask task;

    /**
     * constructor.
     * 
     * @param delayTask TimerTask
     */
    ReleaseDelayRunnable(final ReleaseDelayTask delayTask) {
        this.task = delayTask;
    }

    @Override
    public void run() {
        if (task.owner.isActive()) {
            task.owner.finishFlow();
        }
    }
}
