package jp.ne.talsalin.phs.dialer;

import jp.ne.talsalin.phs.dialer.phone.CallController;

/**
 * Runnable that calls CallController.updateWidget with a flag fixed at construction, so the value
 * used is the one given when the task was created, not one read when it runs.
 */
class PhoneFlagTask implements Runnable {
    private final boolean val;

    final BTConnManager owner;

    PhoneFlagTask(BTConnManager btConnManager, boolean parameter) {
        owner = btConnManager;
        // Final, so the flag cannot change between creating the task and running it.
        this.val = parameter;
    }

    @Override
    public void run() {
        CallController.getInstance().updateWidget(val);
    }

}
