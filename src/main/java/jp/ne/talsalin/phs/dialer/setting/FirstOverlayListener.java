package jp.ne.talsalin.phs.dialer.setting;

import jp.ne.talsalin.phs.dialer.widget.NotificationListener;

/**
 * Sends test commit kind 1 with an empty URL for every event, ignoring flag and message.
 */
class FirstOverlayListener implements NotificationListener {
    final TestModeController owner;
    FirstOverlayListener(TestModeController owner) {
        this.owner = owner;
    }
    @Override
    public void onEvent(int flag, String message) {
        owner.requestTestCommit((byte) 1, "");
    }
}
