/*
 * Passes responseUiRomConf's result byte to TestModeController.forwardCommand when the dispatcher
 * runs it.
 */
package jp.ne.talsalin.phs.dialer;

import jp.ne.talsalin.phs.dialer.setting.TestModeController;

class RomConfResponseRunnable implements Runnable {
    private final byte romConf;
    final BTConnManager owner;
    RomConfResponseRunnable(BTConnManager owner, byte romConf) {
        this.owner = owner;
        this.romConf = romConf;
    }

    @Override
    public void run() {
        TestModeController.getInstance().forwardCommand(romConf);
    }
}
