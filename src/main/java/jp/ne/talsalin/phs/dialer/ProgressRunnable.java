/*
 * Has no payload; run needs only the CallController singleton, and the owner reference is just
 * kept.
 */
package jp.ne.talsalin.phs.dialer;

import jp.ne.talsalin.phs.dialer.phone.CallController;

/**
 * Forwards indicateUiProgress to CallController as progress.
 */
class ProgressRunnable implements Runnable {
    final BTConnManager owner;
    ProgressRunnable(BTConnManager owner) {
        this.owner = owner ;
    }

    @Override
    public void run() {
        CallController.getInstance().onProgress();
    }
}
