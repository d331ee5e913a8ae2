package jp.ne.talsalin.phs.dialer.setting;

/**
 * Adds onCommand, which TestModeController.forwardCommand(byte) calls with the command value.
 */
public interface TestModeListener extends ConnectionListener {

    public void onCommand(byte command);

}
