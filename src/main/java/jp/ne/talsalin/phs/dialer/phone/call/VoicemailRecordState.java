/*
 * Records the caller's message after the greeting. enter() starts voice recording into a new file,
 * inserts its row into the recording list at once, arms a time-limit Timer and the memo timer, and
 * shows a record notification. The recording flag ties the exits together: accept and the headset
 * hook stop recording with true and clear the flag. Power, reject and a platform RINGING or
 * OFFHOOK leave the flag set, so exit() stops recording with false. Every exit cancels the limit
 * timer, restores the views and refreshes the messages widget.
 */
package jp.ne.talsalin.phs.dialer.phone.call;

import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;

import com.prilevio.btrouter.CommonDefine;

import java.util.Timer;
import java.util.concurrent.TimeUnit;

import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.calllog.CallLogEntry;
import jp.ne.talsalin.phs.dialer.db.RecordingDao;
import jp.ne.talsalin.phs.dialer.phone.CallController;
import jp.ne.talsalin.phs.dialer.phone.CallRecord;
import jp.ne.talsalin.phs.dialer.phone.CallTimer;
import jp.ne.talsalin.phs.dialer.phone.IncomingButtons;
import jp.ne.talsalin.phs.dialer.phone.PhoneCallHelper;
import jp.ne.talsalin.phs.dialer.phone.ProfileViewHolder;
import jp.ne.talsalin.phs.dialer.phone.ViewBinder;
import jp.ne.talsalin.phs.dialer.setting.DialerSettings;
import jp.ne.talsalin.phs.dialer.util.AppLog;
import jp.ne.talsalin.phs.dialer.util.DateUtil;
import jp.ne.talsalin.phs.dialer.widget.StatusBarNotifier;
import jp.ne.talsalin.phs.dialer.widget.WidgetController;

/**
 * VOICEMAIL RECORD STATE CONTROLLER.
 */
public class VoicemailRecordState extends CallScreenBase {

    // uivm
    /**
     * Profile ViewModel.
     */
    ProfileViewHolder profile;
    /**
     * Button ViewModel.
     */
    IncomingButtons   actions;

    // thread
    /**
     * Timer for the recording time limit.
     */
    Timer             timer     = null;
    /**
     * Status of recording message.
     */
    boolean           recording = false;

    @Override
    public void enter() {
        AppLog.logDebug("called.");

        // init views
        profile = (ProfileViewHolder) getParams().get("profileVH");
        // The same file name goes to startVoiceRec and into the recording row, linking the stored
        // entry to the recorded file.
        String fileName = PhoneCallHelper.getVoiceFileName(getActivity().getApplicationContext(), CommonDefine.RECORD_VOICEMAIL);
        actions = (IncomingButtons) getParams().get("actionVM");

        // visibility
        profile.voiceMailIcon.setImageResource(R.drawable.icon_record_large);
        profile.voiceMailIcon.setVisibility(View.VISIBLE);
        profile.image.setVisibility(View.INVISIBLE);

        // apply view style
        setTitle(R.string.voicemail_record_message);

        // state to enabled
        actions.acceptButton.setEnabled(true);
        actions.rejectButton.setEnabled(true);

        // start record
        CallController.getInstance().startVoiceRec(CommonDefine.RECORD_VOICEMAIL, fileName);
        // Set right after recording starts; exit() relies on it to know whether recording still
        // needs stopping.
        recording = true;

        // write to recording list
        CallLogEntry log = CallController.getInstance().getCallLog();
        String telNo = log.getCgNumber();
        int unNotifyReason = log.getUnNotifyReason();
        // The row is inserted when recording starts, so it exists even if the call drops
        // mid-message. It takes the call log row's id, which the call log opens it by.
        CallRecord record = new CallRecord(log.getId(), fileName, telNo, DateUtil.formatDateTime(DateUtil.now()), 0, 0, unNotifyReason);
        // telNo and unNotifyReason are copied from the call log entry, and the time is the current
        // moment formatted by DateUtil.
        RecordingDao.getInstance().insert(record);

        // set timeout for recording
        RecordTimeoutTask task = new RecordTimeoutTask(this);
        timer = new Timer();
        // The limit is a string resource parsed as whole seconds, for example 60 becomes 60000 ms;
        // a non-numeric value makes parseInt throw NumberFormatException.
        timer.schedule(task,
            TimeUnit.SECONDS.toMillis(Integer.parseInt(getActivity().getString(R.string.voicemail_record_remit))));

        // get caller number
        String number = ViewBinder.getDisplayedNumber(profile);

        // update notification
        StatusBarNotifier.getInstance().showVoicemailNotification("record", number);

        // start voice record timer
        CallTimer.getInstance().startMemoTimer();
    }

    @Override
    public boolean onKey(final int keyCode, final KeyEvent event) {
        AppLog.logDebugWithArgs("called.", keyCode, event);
        boolean eventConsumed = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                break;

            case KeyEvent.KEYCODE_POWER:
                if (DialerSettings.getInstance().isPowerKeyHangupEnabled()) {
                    // Recording is not stopped here; the flag stays true, so exit() stops it with
                    // false.
                    flowManager.getParams().put("release_kbn", true);
                    goToFlow("release");
                } else {
                    eventConsumed = false;
                }
                break;

            case KeyEvent.KEYCODE_HEADSETHOOK:
                // Stopping with true and clearing the flag keeps exit() from stopping it again;
                // the key is still returned as not consumed.
                CallController.getInstance().stopVoiceRec(true);
                recording = false;
                goToFlow("connected");
                eventConsumed = false;
                break;
            default:
                eventConsumed = super.onKey(keyCode, event);
                break;
        }
        return eventConsumed;
    }

    @Override
    public void exit() {
        // cancel
        if (timer != null) {
            // Cancelling discards the time-limit task if it has not fired yet.
            timer.cancel();
            timer = null;
        }

        // reset views
        profile.voiceMailIcon.setVisibility(View.INVISIBLE);
        profile.image.setVisibility(View.VISIBLE);

        // state to disabled
        actions.acceptButton.setEnabled(false);
        actions.rejectButton.setEnabled(false);

        // stop record
        if (recording) {
            // True only when leaving by a release path other than disconnect, since accept, the
            // headset hook and onDisconnect all clear the flag first.
            stopRecording();
        }

        // Refreshed on every exit so a newly inserted recording shows up.
        WidgetController.getInstance().refreshMessages();
    }

    /**
     * Stop VoiceRecording.
     */
    void stopRecording() {
        // stop voice record timer
        CallTimer.getInstance().stopMemoTimer();
        // stop record
        CallController.getInstance().stopVoiceRec(false);
        // Clearing the flag makes this stop run at most once when exit() follows.
        recording = false;
    }

    @Override
    public void onClick(final View v) {
        AppLog.logDebugWithArgs("called.", v);
        switch (v.getId()) {
            case R.id.bAccept:
                // Accept stops recording with true instead of false, then goes to connected.
                CallController.getInstance().stopVoiceRec(true);
                recording = false;
                goToFlow("connected");
                break;

            case R.id.bReject:
                flowManager.getParams().put("release_kbn", true);
                goToFlow("release");
                break;

            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onCallStateChanged(final int state, final String number) {
        AppLog.logDebugWithArgs("called.", state, number);
        switch (state) {
            // Only releases; recording is stopped later by exit() because the flag is still set,
            // and no call log entry is written here.
            case TelephonyManager.CALL_STATE_RINGING:
                flowManager.getParams().put("release_kbn", true);
                goToFlow("release");
                break;

            case TelephonyManager.CALL_STATE_OFFHOOK:
                flowManager.getParams().put("release_kbn", true);
                goToFlow("release");
                break;

            case TelephonyManager.CALL_STATE_IDLE:
            default:
                break;
        }
    }

    @Override
    public void onDisconnect(final short cause, final boolean progInd) {
        AppLog.logDebugWithArgs("called.", cause, progInd);

        // Clears the recording flag, so exit() skips stopping again. ReleaseState answers the
        // release request.
        stopRecording();

        // progInd is passed on through params for the release that follows.
        flowManager.getParams().put("progInd", progInd);
        flowManager.getParams().put("release_kbn", false);
        goToFlow("release");
    }
}
