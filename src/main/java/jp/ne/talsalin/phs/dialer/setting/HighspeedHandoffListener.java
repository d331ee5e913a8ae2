/*
 * As a NotificationListener, turns any notification into a high-speed handoff test request on the
 * given TestModeController. It keeps no state, so each event sends a new request.
 */
package jp.ne.talsalin.phs.dialer.setting;

import com.prilevio.btrouter.CommonDefine;

import jp.ne.talsalin.phs.dialer.widget.NotificationListener;

/**
 * Sends test commit kind 2 with an empty URL for every event, ignoring flag and message.
 */
class HighspeedHandoffListener implements NotificationListener {
    final TestModeController owner;
    HighspeedHandoffListener(TestModeController owner) {
        this.owner = owner;
    }
    @Override
    public void onEvent(int flag, String message) {
        owner.requestTestCommit(CommonDefine.TEST_MODE_HIGHSPEED_HANDOFF, "");
    }
}
