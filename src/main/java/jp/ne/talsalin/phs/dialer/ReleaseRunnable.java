/*
 * Answers responseUiRelease by calling CallController.responseRelease when the dispatcher runs it.
 */
package jp.ne.talsalin.phs.dialer;

import jp.ne.talsalin.phs.dialer.phone.CallController;

class ReleaseRunnable implements Runnable {
    final BTConnManager owner;
    ReleaseRunnable(BTConnManager owner) {
        this.owner = owner ;
    }

    @Override
    public void run() {
        CallController.getInstance().responseRelease();
    }
}
