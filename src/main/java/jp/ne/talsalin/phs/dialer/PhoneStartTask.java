/*
 * Runnable that, when executed, signals the start of a call to the shared CallController instance;
 * it also keeps the BTConnManager that created it.
 */
package jp.ne.talsalin.phs.dialer;

import jp.ne.talsalin.phs.dialer.phone.CallController;

class PhoneStartTask implements Runnable {
    final BTConnManager owner;

    PhoneStartTask(BTConnManager btConnManager) {
        owner = btConnManager;
    }

    @Override
    public void run() {
        CallController.getInstance().onCallStart();
    }

}
