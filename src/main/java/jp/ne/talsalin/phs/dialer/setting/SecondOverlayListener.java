package jp.ne.talsalin.phs.dialer.setting;

import jp.ne.talsalin.phs.dialer.widget.NotificationListener;

/**
 * Sends test commit kind 2 with an empty URL for every event, ignoring flag and message.
 */
class SecondOverlayListener implements NotificationListener {
    final TestModeController owner;
    SecondOverlayListener(TestModeController owner) {
        this.owner = owner;
    }
    @Override
    public void onEvent(int flag, String message) {
        owner.requestTestCommit((byte) 2, "");
    }
}
