/*
 * Passes reportUiTestInfo's text to TestModeController.setInfoText when the dispatcher runs it,
 * rather than on the BTCom thread.
 */
package jp.ne.talsalin.phs.dialer;

import jp.ne.talsalin.phs.dialer.setting.TestModeController;

class TestInfoRunnable implements Runnable {
    private final String testInfo;
    final BTConnManager owner;
    TestInfoRunnable(BTConnManager owner, String testInfo) {
        this.owner = owner ;
        this.testInfo = testInfo ;
    }

    @Override
    public void run() {
        TestModeController.getInstance().setInfoText(testInfo);
    }
}
