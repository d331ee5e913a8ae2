/*
 * Forwards indicateUiMissedCall's list to CallController.handleMissedCalls. The list reference is
 * stored as given; the constructor makes no copy of it.
 */
package jp.ne.talsalin.phs.dialer;

import java.util.ArrayList;

import jp.ne.talsalin.phs.dialer.phone.CallController;

class MissedCallRunnable implements Runnable {
    private final ArrayList missedCalls;
    final BTConnManager owner;
    MissedCallRunnable(BTConnManager owner, ArrayList missedCalls) {
        this.owner = owner ;
        this.missedCalls = missedCalls ;
    }

    @Override
    public void run() {
        CallController.getInstance().handleMissedCalls(missedCalls);
    }
}
