/*
 * A TimerTask for the voicemail recording limit. On the timer thread it only logs, then posts a
 * DelayedRelease built with this task to the UI thread of the VoicemailRecordState's activity.
 */
package jp.ne.talsalin.phs.dialer.phone.call;

import java.util.TimerTask;

import jp.ne.talsalin.phs.dialer.util.AppLog;
import jp.ne.talsalin.phs.dialer.util.UiDispatcher;

/**
 * Fires when the voicemail recording reaches its time limit and posts the release to the UI
 * thread.
 */
class RecordTimeoutTask extends TimerTask {

    /**
     * owner controller.
     */
    final VoicemailRecordState screen;

    RecordTimeoutTask(final VoicemailRecordState state) {
        super();
        this.screen = state;
    }

    @Override
    public void run() {
        AppLog.logDebug("called.");
        // run on UI thread
        UiDispatcher.runOnUiThread(screen.getActivity(), new DelayedRelease(this));
    }
}
