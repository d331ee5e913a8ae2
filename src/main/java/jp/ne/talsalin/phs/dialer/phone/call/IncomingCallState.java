/*
 * Runs the screen while an incoming call is being answered. enter tells CallController that the
 * user answered and enables the reject button taken from the flow parameters, and exit disables it
 * again. Each way out stores its flags in the flow parameters before switching flow. A competing
 * telephony call records a call log entry and goes to release, a disconnect or the reject button
 * goes to hangup, and a connection goes to connected.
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
 * The state during incoming call at this application.
 */
public class IncomingCallState extends CallScreenBase {
    /**
     * Action buttons.
     */
    IncomingButtons actionButtons;

    /* (non-Javadoc)
     * @see jp.ne.talsalin.phs.dialer.phone.call.CallScreenBase#onCallStateChanged(int, java.lang.String)
     */
    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        AppLog.logDebugWithArgs("called.", state, incomingNumber);
        switch (state) {
        case TelephonyManager.CALL_STATE_RINGING:
        // Idle has no case and is ignored. The logged duration is CallTimer's hold seconds,
        // truncated toward zero: a stopped span of 4999 ms logs as 4, and one never stopped logs
        // as 0.
        case TelephonyManager.CALL_STATE_OFFHOOK:
            // A 3G call arrived or is in progress: log the missed call and release.
            PhoneCallHelper.updateCallLog(//
                    CallTimer.getInstance().getHoldSeconds(),//
                    HistoryClassification.PHS_INCOMMING_ABSENCE.getCode());

            WidgetController.getInstance().refreshCallLog();
            getParams().put("release_kbn", true);
            goToFlow("release");
            break;
        }
    }

    @Override
    public void onDisconnect(short cause, boolean progInd) {
        AppLog.logDebugWithArgs("called.", cause, progInd);
        // The cause and progress flag are stored for the hangup state, with release_kbn set to
        // false. Every path in this class that this screen starts itself sets it to true instead.
        this.flowManager.getParams().put("release_kbn", false);
        this.flowManager.getParams().put("reason", cause);
        this.flowManager.getParams().put("progInd", progInd);
        goToFlow("hangup");
    }

    @Override
    public void onConnected() {
        AppLog.logDebug(":called.");
        goToFlow("connected");
    }

    @Override
    public void enter() {
        AppLog.logDebug(":called.");
        getFlowManager().getObserver().update(null, "modeInCall");
        // The answer is signalled as soon as the state is entered, with ANSWER_BY_USER as its
        // source.
        CallController.getInstance().indicateTermCallAnswer(CommonDefine.ANSWER_BY_USER);
        // The flow parameters must already hold an IncomingButtons under actionVM. exit relies on
        // this field having been set here.
        actionButtons = (IncomingButtons) getParams().get("actionVM");
        actionButtons.rejectButton.setEnabled(true);
    }

    @Override
    public void exit() {
        AppLog.logDebug("called.");
        actionButtons.rejectButton.setEnabled(false);
    }

    @Override
    public void onClick(View v) {
        AppLog.logDebugWithArgs("called.", v);
        switch (v.getId()) {
        // Reject ends the call through hangup with release_kbn true and REL_SMARTPHONE_NORMAL as
        // the reason. Every other id goes to the base class.
        case R.id.bReject:
            getParams().put("release_kbn", true);
            getParams().put("reason", CommonDefine.REL_SMARTPHONE_NORMAL);
            goToFlow("hangup");
            break;
        default:
            super.onClick(v);
        }
    }
}
