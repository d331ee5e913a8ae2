/*
 * Passes indicateUiLowBat's flag to BtAlarmController.setLowBatteryState, which runs later on the
 * dispatcher rather than on the BTCom thread.
 */
package jp.ne.talsalin.phs.dialer;

import jp.ne.talsalin.phs.dialer.widget.BtAlarmController;

class LowBatRunnable implements Runnable {
    private final boolean lowBattery;
    final BTConnManager owner;
    LowBatRunnable(BTConnManager owner, boolean lowBattery) {
        this.owner = owner ;
        this.lowBattery = lowBattery ;
    }

    @Override
    public void run() {
        BtAlarmController.getInstance().setLowBatteryState(lowBattery);
    }
}
