/*
 * Refreshes the in-call notification about once a second on a background thread. Each pass copies
 * the chronometer's text into the notifier's shared currentNotification, chooses the hold or
 * normal title from the call controller's state, and reposts it. The loop ends once the notifier's
 * stopRequested flag is set, and then clears currentNotification.
 */
package jp.ne.talsalin.phs.dialer.widget;

import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.phone.CallController;
import jp.ne.talsalin.phs.dialer.util.AppLog;

/*
 * 通話中通知のタイマ時間更新
 */
class ConferenceNotifyTask implements Runnable {
    final StatusBarNotifier owner;

    ConferenceNotifyTask(StatusBarNotifier notifier) {
        owner = notifier;
    }

    @Override
    public void run() {
        // Clears a true value left by the previous call's stop, so this new loop keeps running.
        owner.stopRequested = false; //for safe
        while(true) {
            owner.currentNotification.setInfo(owner.callTimer.getText().toString());
            if(CallController.getInstance().isOnHold())
                owner.currentNotification.setTitle(owner.context.getString(R.string.notification_conference_hold_contenttitle));
            else
                owner.currentNotification.setTitle(owner.context.getString(R.string.notification_conference_normal_contenttitle));

            owner.postNotification(owner.currentNotification);

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }

            // The flag is read only after a post and a sleep, so the loop posts at least once.
            if(owner.stopRequested) {
                break;
            }
        }
        owner.currentNotification = null;
        AppLog.logDebug("end...");
    }
}
