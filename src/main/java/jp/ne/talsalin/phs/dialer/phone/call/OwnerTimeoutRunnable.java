package jp.ne.talsalin.phs.dialer.phone.call;

import jp.ne.talsalin.phs.dialer.phone.PhoneCallHelper;

/**
 * Does on the UI thread what the accept button does: mutes the mic, stops alerts and enters the
 * accept flow.
 */
class OwnerTimeoutRunnable implements Runnable {

    /**
     * owner task.
     */
    final OwnerTimeoutTask task;

    /**
     * constructor.
     * 
     * @param ownerTask TimerTask
     */
    OwnerTimeoutRunnable(final OwnerTimeoutTask ownerTask) {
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
