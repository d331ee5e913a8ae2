/*
 * Defers a widget refresh for the Bluetooth level to whatever thread runs the task, passing
 * CallController a flag captured at construction.
 */
package jp.ne.talsalin.phs.dialer;

import jp.ne.talsalin.phs.dialer.phone.CallController;

/**
 * Runnable that calls CallController.updateWidget with a flag fixed at construction, so the value
 * used is the one given when the task was created, not one read when it runs.
 */
class LowBtLevelRunnable implements Runnable {
    private final boolean lowBtLevel;

    final BTConnManager owner;

    LowBtLevelRunnable(BTConnManager btConnManager, boolean lowBtLevel) {
        owner = btConnManager;
        // Final, so the flag cannot change between creating the task and running it.
        this.lowBtLevel = lowBtLevel;
    }

    @Override
    public void run() {
        // true or false is passed straight through; this class does not interpret it.
        CallController.getInstance().updateWidget(lowBtLevel);
    }

}
