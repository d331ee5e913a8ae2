/*
 * Runs on the UI thread when the registration timer expires and shows the failed_num_reg warning
 * only if the controller still has sending set.
 */
package jp.ne.talsalin.phs.dialer.setting;

import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.util.MessageKind;
import jp.ne.talsalin.phs.dialer.util.ShowDialogActivity;

class ResponseTimeoutRunnable implements Runnable {
    final ResponseTimerTask task;

    ResponseTimeoutRunnable(ResponseTimerTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // cancelResponseTimer() clears sending, so a result arriving after the timer fired but
        // before this runs suppresses the warning.
        if (task.owner.sending) {
            String message = task.owner.context.getString(R.string.failed_num_reg);
            ShowDialogActivity.show(task.owner.context, MessageKind.WARNING, message);
        }
    }
}
