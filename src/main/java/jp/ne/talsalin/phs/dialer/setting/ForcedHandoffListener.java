/*
 * As a NotificationListener, turns any notification into a forced-handoff test request on the
 * TestModeController given at construction. It keeps no state, so repeated events send repeated
 * requests.
 */
package jp.ne.talsalin.phs.dialer.setting;

import com.prilevio.btrouter.CommonDefine;

import jp.ne.talsalin.phs.dialer.widget.NotificationListener;

/**
 * Sends test commit kind 1 with an empty URL for every event, ignoring flag and message.
 */
class ForcedHandoffListener implements NotificationListener {
    final TestModeController owner;
    ForcedHandoffListener(TestModeController owner) {
        this.owner = owner;
    }
    @Override
    public void onEvent(int flag, String message) {
        owner.requestTestCommit(CommonDefine.TEST_MODE_FORCED_HANDOFF, "");
    }
}
