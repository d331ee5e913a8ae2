/*
 * Runs the screen while an outgoing call is being placed and has not yet connected. enter reads
 * the progress flag, profile views and call buttons from the flow parameters, builds the tone pad
 * through DialPadTouchListener and sets which buttons work. The progress flag decides whether the
 * pad, mute, speaker and the send button for stored digits are usable. Clicks, keys and telephony
 * changes either toggle the pad, switch audio, send stored digits or end the call through the
 * hangup flow. A connection closes the pad before moving to connected, and exit closes the pad and
 * stops the talk timer.
 */
package jp.ne.talsalin.phs.dialer.phone.call;

import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;

import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.ResultException;
import jp.ne.talsalin.phs.dialer.phone.CallController;
import jp.ne.talsalin.phs.dialer.phone.CallTimer;
import jp.ne.talsalin.phs.dialer.phone.DialPadTouchListener;
import jp.ne.talsalin.phs.dialer.phone.InCallButtons;
import jp.ne.talsalin.phs.dialer.phone.PhoneCallHelper;
import jp.ne.talsalin.phs.dialer.phone.ProfileViewHolder;
import jp.ne.talsalin.phs.dialer.setting.DialerSettings;
import jp.ne.talsalin.phs.dialer.util.AppLog;
import jp.ne.talsalin.phs.dialer.util.DialogUtil;

/**
 * The state during outgoing call at this application.
 */
public class OutgoingCallState extends CallScreenBase {
    /**
     * profile, such as a number, name.
     */
    ProfileViewHolder profileHolder;
    /**
     * buttons, such as hang up, microphone, speaker.
     */
    InCallButtons inCallButtons;
    /**
     * The view for input numbers.
     */
    View dialPadView = null;
    /**
     * True when hidden.
     */
    boolean dialPadHidden = true;
    /**
     * The notification received at the time of the reception of the Connecting.
     */
    private Boolean progressInd = false;

    /* (non-Javadoc)
     * @see jp.ne.talsalin.phs.dialer.phone.call.CallScreenBase#onCallStateChanged(int, java.lang.String)
     */
    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        AppLog.logDebugWithArgs("called.", state, incomingNumber);
        switch (state) {
        // Idle is only logged. Ringing and off-hook both show the competing-call message and end
        // this call through hangupCall.
        case TelephonyManager.CALL_STATE_IDLE:
            AppLog.logDebug(//
                    "The notice of 3G waitting was received during the telephone call. ");
            break;

        case TelephonyManager.CALL_STATE_RINGING:
            AppLog.logDebug(//
                    "The notice of 3G arrival was received during the telephone call. ");
            DialogUtil.showToast(//
                    getActivity().getApplicationContext(), //
                    getActivity().getString(R.string.competition_calling_messag));
            hangupCall();
            break;
        case TelephonyManager.CALL_STATE_OFFHOOK:
            AppLog.logDebug(//
                    "The notice of 3G telephone call was received during the telephone call.");
            DialogUtil.showToast(//
                    getActivity().getApplicationContext(), //
                    getActivity().getString(R.string.competition_calling_messag));
            hangupCall();
            break;
        }
    }

    @Override
    public void onDisconnect(short cause, boolean progInd) {
        AppLog.logDebugWithArgs(":called.", cause, progInd);
        // These are the same parameters IncomingCallState stores on disconnect: release_kbn false,
        // the cause as reason, and the progress flag.
        flowManager.getParams().put("release_kbn", false);
        flowManager.getParams().put("reason", cause);
        flowManager.getParams().put("progInd", progInd);
        goToFlow("hangup");
    }

    @Override
    public boolean onKey(int keyCode, KeyEvent event) {
        AppLog.logDebugWithArgs("called.", keyCode, event);
        // handled starts true, so the power and back cases consume the key unless they say
        // otherwise. Only the power key can set it to false here, and every other key takes the
        // base class's answer.
        boolean handled = true;
        switch (keyCode) {
        case KeyEvent.KEYCODE_POWER:
            // With the setting off, the power key is reported as not consumed instead of ending
            // the call.
            if (DialerSettings.getInstance().isPowerKeyHangupEnabled()) {
                hangupCall();
            } else {
                handled = false;
            }
            break;
        case KeyEvent.KEYCODE_BACK:
            // Back closes an open pad, because passing dialPadHidden (false here) makes
            // toggleDialPad hide it. Back is consumed even when the pad is already hidden.
            if (!dialPadHidden)
                toggleDialPad(dialPadHidden);
            break;
        default:
            handled = super.onKey(keyCode, event);
        }
        return handled;
    }

    @Override
    public boolean prepareMenu(Menu menu) {
        AppLog.logDebugWithArgs(":called.", menu);

        setMenuVisibility(menu);
        return true;
    }

    /**
     * Toggle dial pad.
     *
     * @param newVisibility the new visibility
     */
    protected void toggleDialPad(boolean newVisibility) {
        // The argument is the wanted visibility. Callers pass dialPadHidden, so true (hidden)
        // pushes the pad and false (shown) pops it. The toggle's checked state and dialPadHidden
        // are then updated to match.
        AppLog.logDebugWithArgs("called.", newVisibility);
        if (newVisibility) {
            getFlowManager().pushView(dialPadView);
        } else {
            getFlowManager().popView(dialPadView);
        }
        inCallButtons.dialPbToggle.setChecked(newVisibility);
        dialPadHidden = !newVisibility;
    }

    @Override
    public void onConnected() {
        AppLog.logDebug("called.");
        // close the input numbers pad when returning.
        if (!dialPadHidden)
            toggleDialPad(dialPadHidden);
        // switch to the connected state.
        goToFlow("connected");
    }

    /**
     * Sets the call buttons.
     *
     * @param enabled the new call buttons
     */
    protected void setCallButtons(boolean enabled) {
        // Hangup always stays usable and hold and memo stay off in this state, whatever enabled
        // says. enabled is the progress flag passed in from enter.
        inCallButtons.hangupButton.setEnabled(true);
        inCallButtons.holdToggle.setEnabled(false);
        inCallButtons.memoToggle.setEnabled(false);

        if (enabled) {
            inCallButtons.dialPbToggle.setEnabled(true);
            inCallButtons.muteToggle.setEnabled(true);
            // Each time the buttons are enabled, the mic is unmuted and the toggle is unchecked,
            // so mute starts off and the toggle matches it.
            PhoneCallHelper.setMicMute(getActivity(), false);
            inCallButtons.muteToggle.setChecked(false);
            inCallButtons.speakerToggle.setEnabled(true);
            // The speaker toggle mirrors the current speaker state instead of forcing one.
            boolean speakerOn = PhoneCallHelper.isSpeakerOn(getActivity());
            inCallButtons.speakerToggle.setChecked(speakerOn);
            // The send button for stored digits is shown only while the session still holds
            // entries. Otherwise it keeps its previous visibility.
            if (CallController.getInstance().getCurrentSession()
                    .size() != 0) {
                profileHolder.dialSend.setVisibility(View.VISIBLE);
            }
        } else {
            inCallButtons.speakerToggle.setEnabled(false);
            inCallButtons.dialPbToggle.setEnabled(false);
            inCallButtons.muteToggle.setEnabled(false);
        }
    }

    @Override
    public void onDestroy() {
        AppLog.logDebug(getClass().getSimpleName() + ":called.");
        // Destroying the screen in this state ends the call through the same hangup path as the
        // hangup button.
        hangupCall();
    }

    @Override
    public void enter() {
        AppLog.logDebug("called.");

        // progressInd is unboxed later in setCallButtons and onFinishRequest, so the flow
        // parameters must hold a Boolean under this key before entry.
        progressInd = (Boolean) getParams().get("progressInd");
        profileHolder = (ProfileViewHolder) getParams().get("profileVH");
        inCallButtons = (InCallButtons) getParams().get("actionVM");

        // createView clears the shared digit buffer, so the pad opens empty for this call. The
        // view is kept for toggleDialPad to push and pop.
        dialPadView = DialPadTouchListener.getInstance().createView(getActivity());

        setTitle(R.string.alerting_message);

        setCallButtons(progressInd);

        // Clicks on the stored-digit send button are delivered to the flow manager rather than
        // straight to this state.
        profileHolder.dialSend.setOnClickListener(flowManager);
    }

    @Override
    public void exit() {
        AppLog.logDebug("called.");
        // The pad is closed before leaving, so the pushed pad view is popped before the next state
        // takes over.
        if (!dialPadHidden)
            toggleDialPad(dialPadHidden);
        // stopTalkTimer records elapsed talk time only if startTalkTimer has run since the last
        // reset.
        CallTimer.getInstance().stopTalkTimer();
    }

    /**
     * Send stored number.
     */
    void sendStoredNumber() {
        // Each press sends one stored entry: poll takes the next one, and a null or empty entry is
        // skipped without sending. For example, with two entries the first press sends and echoes
        // one and leaves the button enabled. The second press sends the other and, with the
        // session now empty, disables the button.
        String digits = CallController.getInstance().getCurrentSession().poll();
        if (!"".equals(digits) && digits != null) {
            try {
                CallController.getInstance().pushButton(digits);
                // local echo, only for digits that were sent
                DialPadTouchListener.getInstance().showDigits(digits);
            } catch (ResultException e) {
                AppLog.logException("The error occurred in PB sending out.", e);
            }
        }
        if (CallController.getInstance().getCurrentSession()
                .size() == 0) {
            profileHolder.dialSend.setEnabled(false);
        }
    }

    /**
     * Hang up call.
     */
    void hangupCall() {
        // Every path in this class that this screen starts itself comes through here with
        // release_kbn true: the hangup button, the power key, a competing call, destroy and a
        // finish request.
        flowManager.getParams().put("release_kbn", true);
        goToFlow("hangup");
    }

    @Override
    public void onFinishRequest() {
        AppLog.logDebug("called.");
        // A finish request ends the call, with the competing-call message, only while no progress
        // indication was received. After one has arrived, the request is ignored.
        if (!progressInd.booleanValue()) {
            DialogUtil.showToast(//
                    getActivity().getApplicationContext(), //
                    getActivity().getString(R.string.competition_calling_messag));
            hangupCall();
        }
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        AppLog.logDebugWithArgs("called.", v);
        switch (v.getId()) {
        // Passing the current hidden flag makes the button open a hidden pad and close a shown
        // one.
        case R.id.bDialPB:
            toggleDialPad(dialPadHidden);
            break;
        case R.id.bHangup:
            hangupCall();
            break;
        case R.id.bSpeaker:
            // A ToggleButton has already flipped its checked state when onClick runs, so the value
            // read here is the newly wanted setting.
            boolean on = inCallButtons.speakerToggle.isChecked();
            PhoneCallHelper.setSpeakerphone(getActivity(), on);
            break;
        case R.id.bMute:
            boolean mute = inCallButtons.muteToggle.isChecked();
            PhoneCallHelper.setMicMute(getActivity(), mute);
            break;
        case R.id.bDialSend:
            sendStoredNumber();
            break;
        // Ids not handled here, including any this screen does not know, go to the base class.
        default:
            super.onClick(v);
            break;
        }
    }
}
