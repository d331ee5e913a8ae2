/*
 * Plays the voicemail greeting to the caller. enter() reuses the profile and button holders from
 * params, swaps the contact image for the record icon, enables accept and reject, starts the
 * greeting and shows a play notification. Accept or the headset hook stop the greeting with true
 * and go to connected. Reject, the power key when enabled, and a platform RINGING or OFFHOOK stop
 * it with false and release. onGreetingFinished moves to vm_record, a disconnect logs absence and
 * releases with release_kbn false, and exit() restores the image and disables both buttons.
 */
package jp.ne.talsalin.phs.dialer.phone.call;

import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;

import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.calllog.HistoryClassification;
import jp.ne.talsalin.phs.dialer.phone.CallController;
import jp.ne.talsalin.phs.dialer.phone.CallTimer;
import jp.ne.talsalin.phs.dialer.phone.IncomingButtons;
import jp.ne.talsalin.phs.dialer.phone.PhoneCallHelper;
import jp.ne.talsalin.phs.dialer.phone.ProfileViewHolder;
import jp.ne.talsalin.phs.dialer.phone.ViewBinder;
import jp.ne.talsalin.phs.dialer.setting.DialerSettings;
import jp.ne.talsalin.phs.dialer.util.AppLog;
import jp.ne.talsalin.phs.dialer.widget.StatusBarNotifier;
import jp.ne.talsalin.phs.dialer.widget.WidgetController;

/**
 * VOICEMAIL PLAYBACK STATE CONTROLLER.
 */
public class VoicemailPlayState extends CallScreenBase {

    // uivm
    /**
     * Profile ViewModel.
     */
    ProfileViewHolder profile;
    /**
     * Button ViewModel.
     */
    IncomingButtons   actions;

    @Override
    public void enter() {
        AppLog.logDebug("called.");

        // init views
        profile = (ProfileViewHolder) getParams().get("profileVH");
        // Both holders were stored by the incoming state; their views keep whatever that state
        // filled in, including the number read later.
        actions = (IncomingButtons) getParams().get("actionVM");

        // visibility
        profile.voiceMailIcon.setImageResource(R.drawable.icon_record_large);
        profile.voiceMailIcon.setVisibility(View.VISIBLE);
        profile.image.setVisibility(View.INVISIBLE);

        // apply view style
        setTitle(R.string.voicemail_play_message);

        // state to enabled
        actions.acceptButton.setEnabled(true);
        actions.rejectButton.setEnabled(true);

        // start greeting
        try {
            // Pauses 100 ms on the calling thread before startGreeting; an interrupt is ignored
            // and the greeting still starts.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            // NOP
        }
        CallController.getInstance().startGreeting();

        // get caller number
        String number = ViewBinder.getDisplayedNumber(profile);

        // update notification
        StatusBarNotifier.getInstance().showVoicemailNotification("play", number);
    }

    @Override
    public boolean onKey(final int keyCode, final KeyEvent event) {
        AppLog.logDebugWithArgs("called.", keyCode, event);
        boolean eventConsumed = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                break;

            // With power-key hangup disabled, the key is returned as not consumed so it is handled
            // elsewhere.
            case KeyEvent.KEYCODE_POWER:
                if (DialerSettings.getInstance().isPowerKeyHangupEnabled()) {
                    CallController.getInstance().stopGreeting(false);
                    getParams().put("release_kbn", true);
                    goToFlow("release");
                } else {
                    eventConsumed = false;
                }
                break;

            // The headset hook switches to the connected state but still returns false, so the key
            // event is not marked consumed.
            case KeyEvent.KEYCODE_HEADSETHOOK:
                CallController.getInstance().stopGreeting(true);
                goToFlow("connected");
                eventConsumed = false;
                break;
            default:
                eventConsumed = super.onKey(keyCode, event);
                break;
        }
        return eventConsumed;
    }

    /**
     * Undoes the view swap from enter() and leaves both buttons disabled for the next state to
     * enable as needed.
     */
    @Override
    public void exit() {
        // reset views
        profile.voiceMailIcon.setVisibility(View.INVISIBLE);
        profile.image.setVisibility(View.VISIBLE);

        // state to disabled
        actions.acceptButton.setEnabled(false);
        actions.rejectButton.setEnabled(false);
    }

    @Override
    public void onClick(final View v) {
        AppLog.logDebugWithArgs("called.", v);
        switch (v.getId()) {
            case R.id.bAccept:
                CallController.getInstance().stopGreeting(true);
                goToFlow("connected");
                break;

            case R.id.bReject:
                CallController.getInstance().stopGreeting(false);
                getParams().put("release_kbn", true);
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
            // The greeting is stopped with false before this call is logged as absence and
            // released; OFFHOOK below takes the same steps.
            case TelephonyManager.CALL_STATE_RINGING:
                CallController.getInstance().stopGreeting(false);
                PhoneCallHelper.updateCallLog(CallTimer.getInstance().getHoldSeconds(), HistoryClassification.PHS_INCOMMING_ABSENCE.getCode());
                WidgetController.getInstance().refreshCallLog();
                getParams().put("release_kbn", true);
                goToFlow("release");
                break;

            case TelephonyManager.CALL_STATE_OFFHOOK:
                CallController.getInstance().stopGreeting(false);
                PhoneCallHelper.updateCallLog(CallTimer.getInstance().getHoldSeconds(), HistoryClassification.PHS_INCOMMING_ABSENCE.getCode());
                WidgetController.getInstance().refreshCallLog();
                getParams().put("release_kbn", true);
                goToFlow("release");
                break;

            case TelephonyManager.CALL_STATE_IDLE:
            default:
                break;
        }
    }

    @Override
    public void onGreetingFinished() {
        AppLog.logDebug("called.");
        // Reached when the greeting ends on its own, which moves the call into message recording.
        goToFlow("vm_record");
    }

    @Override
    public void onDisconnect(final short cause, final boolean progInd) {
        AppLog.logDebugWithArgs("called.", cause, progInd);

        // update call log
        PhoneCallHelper.updateCallLog(CallTimer.getInstance().getHoldSeconds(), HistoryClassification.PHS_INCOMMING_ABSENCE.getCode());
        WidgetController.getInstance().refreshCallLog();

        // Here the greeting is not stopped before logging absence; progInd is passed on and
        // release_kbn false marks a release from the other side.
        getParams().put("progInd", progInd);
        getParams().put("release_kbn", false);
        goToFlow("release");
    }

}
