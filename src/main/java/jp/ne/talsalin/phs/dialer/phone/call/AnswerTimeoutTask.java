/*
 * A TimerTask that triggers the automatic answer of an incoming call. On the timer thread it only
 * logs and checks whether the phone is already in a call. If not, it posts an
 * AnswerTimeoutRunnable, which does the answering, to the UI thread of the controller's activity.
 */
package jp.ne.talsalin.phs.dialer.phone.call;

import java.util.TimerTask;

import jp.ne.talsalin.phs.dialer.phone.PhoneCallHelper;
import jp.ne.talsalin.phs.dialer.util.AppLog;
import jp.ne.talsalin.phs.dialer.util.UiDispatcher;

/**
 * Auto-answer task. It runs on the Timer thread, so the flow change is posted to the UI thread.
 */
class AnswerTimeoutTask extends TimerTask {

    /**
     * owner controller.
     */
    final IncomingCallController owner;

    /**
     * constructor.
     * 
     * @param controller incoming call controller
     */
    AnswerTimeoutTask(final IncomingCallController controller) {
        super();
        this.owner = controller;
    }

    @Override
    public void run() {
        AppLog.logDebug("called.");
        // check in call state
        if (PhoneCallHelper.isInCall(owner.getActivity())) {
            // Does nothing once the phone is already in a call.
            return;
        }

        // run on UI thread
        UiDispatcher.runOnUiThread(owner.getActivity(), new AnswerTimeoutRunnable(this));
    }
}
