/*
 * Posted by reportUiPhsQuality. It passes the quality flag to BtAlarmController.setLowPhsState
 * when the dispatcher runs it, rather than on the BTCom thread.
 */
package jp.ne.talsalin.phs.dialer;

import jp.ne.talsalin.phs.dialer.widget.BtAlarmController;

/**
 * isPoor is reportUiPhsQuality's flag, so true means poor quality.
 */
class PhsQualityRunnable implements Runnable {
    private final boolean isPoor;
    final BTConnManager owner;
    PhsQualityRunnable(BTConnManager owner, boolean isPoor) {
        this.owner = owner ;
        this.isPoor = isPoor ;
    }

    @Override
    public void run() {
        BtAlarmController.getInstance().setLowPhsState(isPoor);
    }
}
