/*
 * Holds reportUiPhsStatus's ismiStatus, phsZoneStatus and antLevel as status1 to status3, and
 * passes them to WidgetController.updateStatusQuietly, unlike the response path.
 */
package jp.ne.talsalin.phs.dialer;

import jp.ne.talsalin.phs.dialer.widget.WidgetController;

class PhsStatusReportRunnable implements Runnable {
    private final byte status1;
    private final byte status2;
    private final byte status3;
    final BTConnManager owner;
    PhsStatusReportRunnable(BTConnManager owner, byte status1, byte status2, byte status3) {
        this.owner = owner ;
        this.status1 = status1 ;
        this.status2 = status2 ;
        this.status3 = status3 ;
    }

    @Override
    public void run() {
        WidgetController.getInstance().updateStatusQuietly(status1, status2, status3);
    }
}
