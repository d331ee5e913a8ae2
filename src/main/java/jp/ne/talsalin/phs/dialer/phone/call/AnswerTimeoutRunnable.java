/*
 * Performs the automatic answer on the UI thread for AnswerTimeoutTask, reaching the
 * IncomingCallController through the task's owner field. It repeats no in-call check, so it still
 * acts if a call began after the task posted it.
 */
package jp.ne.talsalin.phs.dialer.phone.call;

import jp.ne.talsalin.phs.dialer.phone.PhoneCallHelper;

/**
 * Does on the UI thread what the accept button does: mutes the mic, stops alerts and enters the
 * accept flow.
 */
class AnswerTimeoutRunnable implements Runnable {

    /**
     * owner task.
     */
    final AnswerTimeoutTask task;

    /**
     * constructor.
     * 
     * @param ownerTask TimerTask
     */
    AnswerTimeoutRunnable(final AnswerTimeoutTask ownerTask) {
        this.task = ownerTask;
    }

    @Override
    public void run() {
        // set mic mute
        PhoneCallHelper.setMicMute(task.owner.getActivity(), true);

        // execute ringtone stop
        task.owner.alert.stopAll();
        // goto ACCEPT action
        task.owner.goToFlow("accept");
    }
}
