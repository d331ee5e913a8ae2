/*
 * Carries the alerting event to the shared CallController as a task, so the call happens whenever
 * and on whichever thread the runnable is run.
 */
package jp.ne.talsalin.phs.dialer;

import jp.ne.talsalin.phs.dialer.phone.CallController;

/**
 * Runnable whose run calls CallController.onAlerting.
 */
class AlertingRunnable implements Runnable {
    final BTConnManager owner;

    AlertingRunnable(BTConnManager btConnManager) {
        owner = btConnManager;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
        CallController.getInstance().onAlerting();
    }

}
