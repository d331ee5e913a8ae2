package jp.ne.talsalin.phs.dialer.setting;

/**
 * Adds onCommand, which TestModeController.requestTestConf(byte) calls with the mode value.
 */
public interface TestModeListener extends ConnectionListener {

    public void onCommand(byte irmMode);

}
