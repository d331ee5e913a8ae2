/*
 * Final state of a call flow. enter() clears in-call notifications, then either requests the
 * release itself (release_kbn true) and closes after a delay, or answers a release from the other
 * side and closes at once. Either way, the call log entry gets the memo time and the call timers
 * are reset.
 */
package jp.ne.talsalin.phs.dialer.phone.call;

import com.prilevio.btrouter.CommonDefine;

import java.util.Timer;

import jp.ne.talsalin.phs.dialer.calllog.CallLogDao;
import jp.ne.talsalin.phs.dialer.calllog.CallLogEntry;
import jp.ne.talsalin.phs.dialer.phone.CallController;
import jp.ne.talsalin.phs.dialer.phone.CallTimer;
import jp.ne.talsalin.phs.dialer.setting.DialerSettings;
import jp.ne.talsalin.phs.dialer.util.AppLog;
import jp.ne.talsalin.phs.dialer.widget.BtAlarmController;
import jp.ne.talsalin.phs.dialer.widget.StatusBarNotifier;

/**
 * CALL RELEASE STATE CONTROLLER.
 */
public class ReleaseState extends CallScreenBase {

    /**
     * flag of call release.
     */
    boolean releaseKbn = false;

    /**
     * schedule auto close.
     */
    private void scheduleAutoClose() {
        AppLog.logDebug("called.");

        // auto finish
        Timer timer = new Timer();
        ReleaseDelayTask task = new ReleaseDelayTask(this);
        // The hangup finish time is passed to Timer.schedule unconverted, so it is taken as
        // milliseconds.
        long delay = DialerSettings.getInstance().getHangupFinishTime();
        timer.schedule(task, delay);
    }

    @Override
    public void onPause() {
        AppLog.logDebug("called.");
        // Leaving the screen ends the flow at once instead of waiting for the delayed close.
        if (isActive()) {
            finishFlow();
        }
    }

    @Override
    public void enter() {
        AppLog.logDebug("called.");

        // notification
        StatusBarNotifier.getInstance().stopInCallNotification();
        StatusBarNotifier.getInstance().cancelLowPhs();
        StatusBarNotifier.getInstance().cancelLowBt();
        BtAlarmController.getInstance().reset();

        // get params
        Boolean kbn = (Boolean) getParams().get("release_kbn");
        // An absent release_kbn keeps the field's current value, false on a new instance, which
        // means answering the release.
        if (kbn != null) {
            releaseKbn = kbn;
        }

        // release
        if (releaseKbn) {
            // request release
            CallController.getInstance().releaseCall(CommonDefine.REL_SMARTPHONE_NORMAL);
            // auto finish
            scheduleAutoClose();
        } else {
            // repons for others
            CallController.getInstance().responseRelease();
        }

        // final process
        // save memo time
        CallLogEntry log = CallController.getInstance().getCallLog();
        // The memo seconds are read and saved before resetTimers is called.
        log.setConferenceTime(CallTimer.getInstance().getMemoSeconds());
        CallLogDao.getInstance().updateHistory(log);
        CallTimer.getInstance().resetTimers();

        // for others
        if (!releaseKbn) {
            finishFlow();
        }
    }

}
