/*
 * Final call-screen state after a call ends. enter reads its inputs from the shared params map and
 * shows the release reason and the hangup buttons. It also resets the dial pad, alarm and widget
 * state, writes the call's times to the call log and schedules an automatic finish. The flow ends
 * through the timer, the back key, the finish button, a finish request or a network disconnect;
 * each path calls finishFlow, which resets the manager and finishes the activity. userDisconnect
 * decides whether this side sends releaseCall on entry or answers the network with responseRelease
 * on the way out.
 */
package jp.ne.talsalin.phs.dialer.phone.call;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.prilevio.btrouter.CommonDefine;

import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.setting.DialerSettings;
import jp.ne.talsalin.phs.dialer.phone.AlertManager;
import jp.ne.talsalin.phs.dialer.phone.CallController;
import jp.ne.talsalin.phs.dialer.phone.CallTimer;
import jp.ne.talsalin.phs.dialer.phone.DialPadTouchListener;
import jp.ne.talsalin.phs.dialer.phone.PhoneCallHelper;
import jp.ne.talsalin.phs.dialer.phone.ProfileViewHolder;
import jp.ne.talsalin.phs.dialer.calllog.CallKind;
import jp.ne.talsalin.phs.dialer.calllog.CallLogDao;
import jp.ne.talsalin.phs.dialer.calllog.CallLogEntry;
import jp.ne.talsalin.phs.dialer.util.AppLog;
import jp.ne.talsalin.phs.dialer.util.DialogUtil;
import jp.ne.talsalin.phs.dialer.util.IntentFactory;
import jp.ne.talsalin.phs.dialer.widget.BtAlarmController;
import jp.ne.talsalin.phs.dialer.widget.StatusBarNotifier;
import jp.ne.talsalin.phs.dialer.widget.WidgetController;

public class HangupFlow extends CallScreenBase {

	/**
	 * Taken from params "profileVH"; enter uses it without a null check, so that key must be set
	 * before switching here.
	 */
	ProfileViewHolder profileHolder;

	View hangupView;

	/**
	 * From params "progInd"; overwritten only when the key is present.
	 */
	boolean progInd = false;

	/**
	 * From params "release_kbn": true when the user ended the call, so enter sends releaseCall and
	 * the finish skips responseRelease.
	 */
	boolean userDisconnect = false;

	private void saveCallLog(int memoTime, int talkTime, int holdTime) {
		// Writes this call's times into the controller's current entry: an outgoing call stores
		// talkTime as the incomming time, any other kind stores holdTime. For example, an outgoing
		// call with 30 s of talk and 5 s of hold stores 30.
		CallLogEntry entry = CallController.getInstance().getCallLog();
		entry.setId(CallController.getInstance().getCallLog().getId());
		if (CallController.getInstance().getCallLog().getCallKbn() == CallKind.CALLING.getCode()) {
			entry.setIncommingTime(talkTime);
		} else {
			entry.setIncommingTime(holdTime);
		}
		entry.setConferenceTime(memoTime);
		CallLogDao.getInstance().updateHistory(entry);
	}

	private void scheduleFinish() {
		AppLog.logDebug("called.");
		// Creates a new Timer on each call, delayed by the configured hangup finish time in
		// milliseconds; the task runs on the timer thread.
		new java.util.Timer().schedule(
				new HangupDelayTask(this),
				DialerSettings.getInstance().getHangupFinishTime());
	}

	private void scheduleFinishShort() {
		AppLog.logDebug("called.");
		new java.util.Timer().schedule(
				new HangupDelayTask(this), 10);
	}

	String releaseReasonText(short reason) {

		// Reasons without a case here, REL_NETWORK_NORMAL among them, give null, and enter then
		// leaves the reason label untouched.
		String releaseText = null;
		switch (reason) {
			case CommonDefine.REL_OUT_OF_SVC: {
				releaseText = getActivity().getString(R.string.release_out_of_svc);
				break;
			}
			case CommonDefine.REL_CALL_LATER_LONG: {
				releaseText = getActivity().getString(R.string.release_call_later_long);
				break;
			}
			case CommonDefine.REL_NO_SUBSCRIBER: {
				releaseText = getActivity().getString(R.string.release_no_subscriber);
				break;
			}
			case CommonDefine.REL_BUSY: {
				releaseText = getActivity().getString(R.string.release_busy);
				break;
			}
			case CommonDefine.REL_CALL_LATER_SHORT: {
				releaseText = getActivity().getString(R.string.release_call_later_short);
				break;
			}
			case CommonDefine.REL_NO_REASON: {
				releaseText = getActivity().getString(R.string.release_no_reason);
				break;
			}
		}
		return releaseText;
	}

	// releaseここから入ってくる
	@Override
	public void onDisconnect(short reason, boolean progInd) {
		// Any disconnect other than a normal network release without a progress indicator is only
		// logged; the flow still answers it and finishes, whatever userDisconnect says.
		AppLog.logDebugWithArgs("called.", reason, progInd);
		// 通話終了以外はありえない。
		if (reason != CommonDefine.REL_NETWORK_NORMAL || progInd) {
			AppLog.logWarning("The parameter of disconnect request reception is inaccurate. Reason for disconnection:" + reason + ","
					+ "VoicePathOpen : " + progInd);
		}
		CallController.getInstance().responseRelease();

		finishFlow();
	}

	@Override
	public boolean onKey(int keyCode, KeyEvent event) {
		AppLog.logDebugWithArgs("called.", keyCode, event);

		boolean handled = false;

		// Back ends the screen through hangup and is consumed; other keys go to CallScreenBase.
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK : {
				hangup();
				handled = true;
				break;
			}
			default : {
				handled = super.onKey(keyCode, event);
				break;
			}
		}

		return handled;
	}

	@Override
	public void enter() {

		AppLog.logDebug("called.");

		profileHolder = (ProfileViewHolder) getParams().get("profileVH");

		Short reason = (Short) getParams().get("reason");
		Boolean progInd = (Boolean) getParams().get("progInd");
		if (progInd != null) {
			this.progInd = progInd.booleanValue();
		}
		Boolean userDisconnect = (Boolean) getParams().get("release_kbn");
		if (userDisconnect != null) {
			this.userDisconnect = userDisconnect.booleanValue();
		}
		setTitle(R.string.hangup_message);

		profileHolder.dialSend.setVisibility(View.INVISIBLE);
		// With a reason, its text is shown when known, and the call time is hidden for any reason
		// except a normal network release; without a reason, the time stays visible.
		if (reason != null) {
			String reasonText = releaseReasonText(reason.shortValue());
			if (reasonText != null) {
				profileHolder.releaseReason.setText(reasonText);
				profileHolder.releaseReason.setVisibility(View.VISIBLE);
			}
			switch (reason.shortValue()) {
				case CommonDefine.REL_NETWORK_NORMAL : {
					break;
				}
				default : {
					profileHolder.time.setVisibility(View.INVISIBLE);
					break;
				}
			}
		} else {
			CallLogEntry entry = CallController.getInstance().getCallLog();
			// For an outgoing call to an emergency number, CallTimer.setTimestamp is called before
			// the time is shown.
			if (entry.getCallKbn() == CallKind.CALLING.getCode()
					&& PhoneCallHelper.isEmergencyNumber(getActivity().getApplicationContext(), entry.getCgNumber())) {
				CallTimer.getInstance().setTimestamp();
			}
			profileHolder.time.setVisibility(View.VISIBLE);
		}

		LayoutInflater inf = getActivity().getLayoutInflater();
		hangupView = inf.inflate(R.layout.c_hangup, null);
		DialogUtil.applyTypeface(hangupView);
		getFlowManager().showBottomView(hangupView);

		CallController.getInstance().clearSession();

		// The manager is the listener, so clicks pass through its error handling and reach
		// whichever flow is current at click time.
		hangupView.findViewById(R.id.bFinish).setOnClickListener(flowManager);
		hangupView.findViewById(R.id.bRegistNum).setOnClickListener(flowManager);

		Byte pi = (Byte) getParams().get("pi");
		// A private-identity pi disables saving the number as a contact.
		if (pi != null && PhoneCallHelper.isPrivateIdentity(pi.byteValue())) {
			hangupView.findViewById(R.id.bRegistNum).setEnabled(false);
		}

		// 電話画面のリセット処理
		// 共通処理

		DialPadTouchListener.getInstance().reset();
		StatusBarNotifier.getInstance().cancelLowPhs();
		StatusBarNotifier.getInstance().cancelLowBt();
		BtAlarmController.getInstance().reset();
		WidgetController.getInstance().setBusy(false);

		// The user ended the call, so this side releases with REL_SMARTPHONE_NORMAL first; in both
		// branches the timer readings are taken for the log before resetTimers.
		if (this.userDisconnect) {
			CallController.getInstance().releaseCall(CommonDefine.REL_SMARTPHONE_NORMAL);
			saveCallLog(
					CallTimer.getInstance().getMemoSeconds(),
					CallTimer.getInstance().getTalkSeconds(),
					CallTimer.getInstance().getHoldSeconds());
			CallTimer.getInstance().resetTimers();
			scheduleFinish();
			StatusBarNotifier.getInstance().stopInCallNotification();
		} else {
			saveCallLog(
					CallTimer.getInstance().getMemoSeconds(),
					CallTimer.getInstance().getTalkSeconds(),
					CallTimer.getInstance().getHoldSeconds());
			CallTimer.getInstance().resetTimers();
			// With progInd set, the short finish is scheduled only while PhoneCallHelper.isInCall
			// is true; otherwise the flow waits for the user or a disconnect.
			if (this.progInd) {
				if (PhoneCallHelper.isInCall(getActivity())) {
					scheduleFinishShort();
				}
			} else {
				scheduleFinish();
			}
			StatusBarNotifier.getInstance().stopInCallNotification();
			// An out-of-service release also plays the warning alarm.
			if (reason != null && reason.shortValue() == CommonDefine.REL_OUT_OF_SVC) {
				AlertManager.getInstance().playAlarm(R.raw.warn_alarm);
			}
		}

		getActivity().closeOptionsMenu();
	}

	void hangup() {
		// finishFlow moves the manager to IdleFlow and clears active, so once one path has
		// finished, a later timer, back key or button press does nothing.
		if (this.isActive()) {
			if (!this.userDisconnect) {
				CallController.getInstance().responseRelease();
			}				
			finishFlow();
		}
	}

	@Override
	public void onFinishRequest() {
		AppLog.logDebug("called.");
		hangup();
	}

	@Override
	public void onClick(View v) {
		AppLog.logDebugWithArgs("called.", v);
		Intent intent = null;
		switch (v.getId()) {
			case R.id.bRegistNum : {
				// Reads the shown number from the activity's tvPhoneNum and opens an
				// insert-contact screen; the flow stays current.
				TextView tv = (TextView) getActivity().findViewById(R.id.tvPhoneNum);
				intent = IntentFactory.insertContactIntent(tv.getText().toString());
				getActivity().startActivity(intent);
				break;
			}
			case R.id.bFinish : {
				hangup();
				break;
			}
			default : {
				super.onClick(v);
				break;
			}
		}
	}

}
