/*
 * Maps responseUiTelNumReg's arguments in order: bcRingGrpInfoRegType to telType, resultData to
 * regCode, staNameorHomeTelnum to telNumber and cityNameorGoHomeTelnum to telName. All four go to
 * TestModeController.onRegistrationResult.
 */
package jp.ne.talsalin.phs.dialer;

import jp.ne.talsalin.phs.dialer.setting.TestModeController;

class TelNumRegRunnable implements Runnable {
    private final byte telType;
    private final byte regCode;
    private final String telNumber;
    private final String telName;
    final BTConnManager owner;
    TelNumRegRunnable(BTConnManager owner, byte telType, byte regCode, String telNumber, String telName) {
        this.owner = owner ;
        this.telType = telType ;
        this.regCode = regCode ;
        this.telNumber = telNumber ;
        this.telName = telName ;
    }

    @Override
    public void run() {
        TestModeController.getInstance().onRegistrationResult(telType, regCode, telNumber, telName);
    }
}
