/*
 * Posted by reportUiRomConf, which carries no data; run calls
 * TestModeController.setAntLevelInvalid.
 */
package jp.ne.talsalin.phs.dialer;

import jp.ne.talsalin.phs.dialer.setting.TestModeController;

class RomConfReportRunnable implements Runnable {
    final BTConnManager owner;
    RomConfReportRunnable(BTConnManager owner) {
        this.owner = owner ;
    }

    @Override
    public void run() {
        TestModeController.getInstance().setAntLevelInvalid();
    }
}
