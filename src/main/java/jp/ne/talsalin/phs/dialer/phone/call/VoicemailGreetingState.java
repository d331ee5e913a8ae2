/*
 * Handles the answer-for-voicemail step after ringing. enter() switches the observer to in-call
 * mode, answers with the voicemail answer type, logs the call as recorded, and re-enables reject
 * on the shared actionVM holder. onConnected moves on to vm_play. Reject and a platform RINGING or
 * OFFHOOK go to release with release_kbn true. A disconnect logs absence and goes to release with
 * release_kbn false and progInd stored.
 */
package jp.ne.talsalin.phs.dialer.phone.call;

import android.telephony.TelephonyManager;
import android.view.View;

import com.prilevio.btrouter.CommonDefine;

import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.calllog.HistoryClassification;
import jp.ne.talsalin.phs.dialer.phone.CallController;
import jp.ne.talsalin.phs.dialer.phone.CallTimer;
import jp.ne.talsalin.phs.dialer.phone.IncomingButtons;
import jp.ne.talsalin.phs.dialer.phone.PhoneCallHelper;
import jp.ne.talsalin.phs.dialer.util.AppLog;
import jp.ne.talsalin.phs.dialer.widget.WidgetController;

/**
 * VOICEMAIL GREETING STATE CONTROLLER.
 */
public class VoicemailGreetingState extends CallScreenBase {

    // uivm
    /**
     * Button ViewModel.
     */
    IncomingButtons  actions;

    /**
     * Answers the call for voicemail and logs it as recorded. Only reject is enabled until
     * onConnected moves on to playback.
     */
    @Override
    public void enter() {
        AppLog.logDebug("called.");

        // mode change
        getFlowManager().getObserver().update(null, "modeInCall");

        // answer the incoming call
        CallController.getInstance().indicateTermCallAnswer(CommonDefine.ANSWER_BY_VM);

        // update call log
        PhoneCallHelper.updateCallLog(CallTimer.getInstance().getHoldSeconds(), HistoryClassification.PHS_INCOMMING_RECORD.getCode());

        // enable reject button
        actions = (IncomingButtons) getParams().get("actionVM");
        // actionVM comes from the incoming state, whose exit disabled all four buttons; only
        // reject is switched back on, and exit() here turns it off again.
        actions.rejectButton.setEnabled(true);
    }

    @Override
    public void onCallStateChanged(final int state, final String number) {
        AppLog.logDebugWithArgs("called.", state, number);
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                break;
            // Another call on the platform phone logs this call as absence and refreshes the
            // widget, then this side releases. OFFHOOK below takes the same steps.
            case TelephonyManager.CALL_STATE_RINGING:
                PhoneCallHelper.updateCallLog(CallTimer.getInstance().getHoldSeconds(), HistoryClassification.PHS_INCOMMING_ABSENCE.getCode());
                WidgetController.getInstance().refreshCallLog();
                getParams().put("release_kbn", true);
                goToFlow("release");
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                PhoneCallHelper.updateCallLog(CallTimer.getInstance().getHoldSeconds(), HistoryClassification.PHS_INCOMMING_ABSENCE.getCode());
                WidgetController.getInstance().refreshCallLog();
                getParams().put("release_kbn", true);
                goToFlow("release");
                break;
            default:
                break;
        }
    }

    @Override
    public void exit() {
        AppLog.logDebug("called.");

        // disable reject button
        actions.rejectButton.setEnabled(false);

    }

    /**
     * Reject marks this side as the releasing one; any other view id goes to the base handler.
     */
    @Override
    public void onClick(final View v) {
        AppLog.logDebugWithArgs("called.", v);

        switch (v.getId()) {
            case R.id.bReject:
                getParams().put("release_kbn", true);
                goToFlow("release");
                break;

            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onConnected() {
        AppLog.logDebug("called.");
        // Playback starts when the call is connected, not in enter().
        goToFlow("vm_play");
    }

    @Override
    public void onDisconnect(final short cause, final boolean progInd) {
        AppLog.logDebugWithArgs("called.", cause, progInd);

        // update call log
        PhoneCallHelper.updateCallLog(CallTimer.getInstance().getHoldSeconds(), HistoryClassification.PHS_INCOMMING_ABSENCE.getCode());
        WidgetController.getInstance().refreshCallLog();

        // progInd is handed on through params, and release_kbn false marks the release as coming
        // from the other side.
        getParams().put("progInd", progInd);
        getParams().put("release_kbn", false);
        goToFlow("release");
    }

}
