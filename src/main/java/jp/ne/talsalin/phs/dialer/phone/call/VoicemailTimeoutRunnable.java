package jp.ne.talsalin.phs.dialer.phone.call;

import jp.ne.talsalin.phs.dialer.phone.PhoneCallHelper;

/**
 * Mirrors the voicemail button on the UI thread: mutes the mic, stops alerts and enters the
 * voicemail flow.
 */
class VoicemailTimeoutRunnable implements Runnable {

    /**
     * owner task.
     */
    final VoicemailTimeoutTask task;

    /**
     * constructor.
     * 
     * @param ownerTask TimerTask
     */
    VoicemailTimeoutRunnable(final VoicemailTimeoutTask ownerTask) {
        this.task = ownerTask;
    }

    @Override
    public void run() {
        // set mic mute
        PhoneCallHelper.setMicMute(task.owner.getActivity(), true);

        // execute ringtone stop
        task.owner.alert.stopAll();
        // goto VOICEMAIL action
        task.owner.goToFlow("voicemail");
    }
}
