/*
 * Forwards an overlap call indication to CallController.recordIncomingCall. The check id, the
 * original caller, the called number and the record mode are kept in the order the callback
 * delivered them.
 */
package jp.ne.talsalin.phs.dialer;

import jp.ne.talsalin.phs.dialer.phone.CallController;

class OverlapCallRunnable implements Runnable {
    private final String bcCtChkID;
    private final String orgCallerNumber;
    private final String calledTelNumber;
    private final byte recMode;
    final BTConnManager owner;
    OverlapCallRunnable(BTConnManager owner, String bcCtChkID, String orgCallerNumber, String calledTelNumber, byte recMode) {
        this.owner = owner ;
        this.bcCtChkID = bcCtChkID ;
        this.orgCallerNumber = orgCallerNumber ;
        this.calledTelNumber = calledTelNumber ;
        this.recMode = recMode ;
    }

    @Override
    public void run() {
        CallController.getInstance().recordIncomingCall(bcCtChkID, orgCallerNumber, calledTelNumber, recMode);
    }
}
