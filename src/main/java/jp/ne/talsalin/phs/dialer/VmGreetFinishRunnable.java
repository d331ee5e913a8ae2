package jp.ne.talsalin.phs.dialer;

import jp.ne.talsalin.phs.dialer.phone.CallController;

/**
 * Forwards the end of the voicemail greeting to CallController.
 */
class VmGreetFinishRunnable implements Runnable {
    final BTConnManager owner;
    VmGreetFinishRunnable(BTConnManager owner) {
        this.owner = owner ;
    }

    @Override
    public void run() {
        CallController.getInstance().onGreetingFinished();
    }
}
