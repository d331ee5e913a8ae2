/*
 * Singleton that drives PHS calls through the BTCom Bluetooth router: it sends call-control
 * requests, routes incoming calls, writes call-log and memo entries, and relays call events. Each
 * request method logs, sends one BTCom request, then passes the result to checkResult, which
 * throws on failure. handleIncomingCall picks one of four paths: reject, safety-drive release,
 * record as missed, or open PhoneActivity. Router events are forwarded to the one registered
 * CallEventListener. Plain fields track whether a call is active or on hold, the last call-log
 * entry and the dial session. setContext must be called before any method that builds intents or
 * reads resources.
 */
package jp.ne.talsalin.phs.dialer.phone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.prilevio.btrouter.BTCom;
import com.prilevio.btrouter.CommonDefine;
import com.prilevio.btrouter.MissedCallInfo;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import jp.ne.talsalin.phs.dialer.ErrorHandler;
import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.ResultException;
import jp.ne.talsalin.phs.dialer.calllog.CallLogDao;
import jp.ne.talsalin.phs.dialer.calllog.CallLogEntry;
import jp.ne.talsalin.phs.dialer.calllog.HistoryClassification;
import jp.ne.talsalin.phs.dialer.db.MemoDao;
import jp.ne.talsalin.phs.dialer.setting.AudioGainSetting;
import jp.ne.talsalin.phs.dialer.setting.DialerSettings;
import jp.ne.talsalin.phs.dialer.util.AppLog;
import jp.ne.talsalin.phs.dialer.util.DateUtil;
import jp.ne.talsalin.phs.dialer.widget.BtAlarmController;
import jp.ne.talsalin.phs.dialer.widget.WidgetController;

public class CallController {
	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private static CallController instance = new CallController();
	/**
	 * Null until setListener is called; each event method checks for null and drops the event when
	 * no listener is set.
	 */
	CallEventListener listener;
	Context context;
	/**
	 * Set by originateCall and nulled by clearSession, so readers must handle null.
	 */
	public NumberQueue currentSession;
 
	/**
	 * Holds the entry of the last outgoing call or the last incoming call shown on screen;
	 * PhoneCallHelper.updateCallLog rewrites this same entry through getCallLog.
	 */
	private CallLogEntry lastCall;
 
	public static CallController getInstance() {
		return instance;
	}
 
	public void startVoiceRec(byte type, String voiceFile) {
		AppLog.logDebugWithArgs("API called for sending. API:requestBcVoiceRecStart", type, voiceFile);
		BTCom apiCom = BTCom.getInstance();
		int result = apiCom.requestBcVoiceRecStart(type, voiceFile);
		checkResult("requestBcVoiceRecStart", result);
	}
 
	public void setActivity(Activity activity) {
		this.activity = activity;
	}
 
	public void setContext(Context con) {
		context = con;
	}
 
	@SuppressWarnings("unused")
	public void handleIncomingCall(String cgNumber, String cgSubAddress, String ctNumber, byte pi) {
		AppLog.logDebugWithArgs("called.", cgNumber, cgSubAddress, ctNumber, pi);
		// Set before the branches, so the releaseCall calls in the reject and safety-drive paths
		// clear it again.
		callActive = true;
		String callStart = DateUtil.formatDateTime(DateUtil.now());
		// Checked first. shouldReject returns false within the window after an emergency call, so
		// no caller is blocked then.
		if (PhoneCallHelper.shouldReject(context, cgNumber, pi)) {
			// 着信拒否
			releaseCall(CommonDefine.REL_AUTO_CALL_DENY);
			// The call is released first, then logged as rejected, and only if history saving is
			// on; callStart was taken before the release.
			PhoneCallHelper.saveRejectedCall(cgNumber, cgSubAddress, ctNumber, pi, callStart);
		
		} else if ((DialerSettings.getInstance().getSafetyDriveMode() == 1 
				&& !PhoneCallHelper.isWithinEmergencyWindow(context) 
				&& !PhoneCallHelper.isEmergencyNumber(context, cgNumber))
				|| (DialerSettings.getInstance().getSafetyDriveMode() == 2
				&& !PhoneCallHelper.isWithinEmergencyWindow(context) 
				&& !PhoneCallHelper.isEmergencyNumber(context, cgNumber))) {
 
			// セーフティ設定中で、緊急通話直後でもなく緊急番号からでもない着信。回線断する
			if (DialerSettings.getInstance().getSafetyDriveMode() == 1) {
				// Mode 1 and mode 2 differ only in the release cause sent, and the condition is
				// the same for both: outside the emergency window and from a non-emergency number.
				releaseCall(CommonDefine.REL_SAFE_DRIVE_MODE);
			} else {
				releaseCall(CommonDefine.REL_SAFE_DRIVE_MODE_VM);
			}
			
			// Logged as missed and not as rejected, so it appears as a normal missed call.
			PhoneCallHelper.recordCall(cgNumber, cgSubAddress, ctNumber, HistoryClassification.PHS_INCOMMING_ABSENCE, pi, callStart);
			WidgetController.getInstance().refreshCallLog();
	
		} else if (PhoneCallHelper.isInCall(context)) {
			// 3G が通話中または着信中。不在着信として記録しバイブ
			PhoneCallHelper.recordCall(cgNumber, cgSubAddress, ctNumber, HistoryClassification.PHS_INCOMMING_ABSENCE, pi, callStart);
			WidgetController.getInstance().refreshCallLog();
			AlertManager.getInstance().vibrate(context.getString(R.string.vibration_pattern_threeg_incomming), false);
			
		} else {
			// Only this path stores lastCall, so a later updateCallLog changes this incoming
			// entry.
			lastCall = PhoneCallHelper.recordCall(cgNumber, cgSubAddress, ctNumber, HistoryClassification.PHS_INCOMMING, pi, callStart);
			
			Intent intent = new Intent(context, PhoneActivity.class);
			intent.setAction("jp.ne.talsalin.phs.dialer.intent.action.INCOMING");
			intent.setData(PhoneCallHelper.toTelUri(cgNumber));
			intent.putExtra("cgSubAddress", cgSubAddress);
			intent.putExtra("ctNumber", ctNumber);
			intent.putExtra("pi", pi);
			// Needed because the context may not be an Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
 
			// An open call screen is closed before the new incoming screen starts.
			if (activity != null) {
				activity.finish();
			}
			context.startActivity(intent);
		}
	}
 
	public void startCallMemo(String cgNumber, int privacy) {
		String filename = PhoneCallHelper.getVoiceFileName(context, CommonDefine.RECORD_MEMO);
		// If the start request throws, no memo row is inserted, because insert comes after it.
		startVoiceRec(CommonDefine.RECORD_MEMO, filename);
		CallMemoItem item = new CallMemoItem(filename, cgNumber, DateUtil.formatDateTime(DateUtil.now()), 0, privacy); 
		
		MemoDao.getInstance().insert(item);
	}
 
	public void dialCall(String telNumber, boolean isBunkei) {
		AppLog.logDebugWithArgs("called.", telNumber, isBunkei);
		if (telNumber != null) {
			Intent intent = new Intent(context, PhoneActivity.class);
			intent.setAction(Intent.ACTION_CALL);
			// Separators become "P": "0312345678,123" becomes "0312345678P123". An empty number
			// becomes null from toStoredList, then "" from toTelUri.
			intent.setData(PhoneCallHelper.toTelUri(PhoneCallHelper.toStoredList(telNumber)));
			intent.putExtra("bunkeiType", isBunkei);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}
 
	public void handleMissedCalls(List<MissedCallInfo> calls) {
		for (MissedCallInfo call: calls) {
			// Build the record timestamp
			String recordTime = "20" +
					call.getYear() + "-" +
					String.format("%02d", call.getMonth()) + "-" +
					String.format("%02d", call.getDay()) + "." +
					String.format("%02d", call.getHour()) + ":" +
					String.format("%02d", call.getMinute()) + ":" +
					String.format("%02d", call.getSecond());
					
			// The same reject rule as live calls applies, but nothing is released because these
			// calls have already ended.
			if (PhoneCallHelper.shouldReject(context, call.getCgNumber(), call.getPi())) {
				// 着信拒否
				PhoneCallHelper.saveRejectedCall(call.getCgNumber(), call.getCgSubAddress(), call.getCtNumber(), call.getPi(), recordTime);
			} else {
				PhoneCallHelper.recordCall(call.getCgNumber(), call.getCgSubAddress(), call.getCtNumber(), HistoryClassification.PHS_INCOMMING_ABSENCE, call.getPi(), recordTime);
				WidgetController.getInstance().refreshCallLog();
			}
		}
	}
 
	public void setListener(CallEventListener l) {
		listener = l;
	}
 
	public void setAudioGain(AudioGainSetting setting) {
		AppLog.logDebugWithArgs("API called for sending. API:setAudioGain", setting);
		int result = BTCom.getInstance().setAudioGain(setting.micGains, setting.speakerGains, setting.sidetoneGains);
		ErrorHandler.checkResult("setAudioGain", result);
	}
 
	public void releaseCall(short cause) {
		AppLog.logDebugWithArgs("API called for sending. API:requestBcRelease", cause);
		BTCom apiCom = BTCom.getInstance();
		int result = apiCom.requestBcRelease(cause);
		checkResult("requestBcRelease", result);
		// Cleared only after checkResult passes; if it throws, callActive stays true.
		callActive = false;
	}
 
	// 指定した電話番号に発信
	public void originateCall(String telNumber,	boolean isBunkei) {
		AppLog.logDebugWithArgs("called.", telNumber, isBunkei);
		// Stamping CallTimer opens the window in which isWithinEmergencyWindow is true, so
		// incoming calls bypass rejection and safety-drive rules. isEmergencyNumber ignores "184"
		// and "186" prefixes.
		if (PhoneCallHelper.isEmergencyNumber(context, telNumber)) {
			CallTimer.getInstance().setTimestamp();
		}
		HistoryClassification type = (!isBunkei? HistoryClassification.PHS_CALLING : HistoryClassification.PHS_CALLING_BUNKEI); 
		Date now = new Date(System.currentTimeMillis());
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd.HH:mm:ss");		
		
		// The history row is written before the request, so a rejected request still leaves an
		// outgoing entry.
		lastCall = new CallLogEntry("", telNumber, "", jp.ne.talsalin.phs.dialer.calllog.CallKind.CALLING, df.format(now), type, 0);
		CallLogDao.getInstance().insertHistory(lastCall);
 
		boolean notification = DialerSettings.getInstance().isCallerNumberNotify();
		// Splits on "P": "0312345678P1P2" gives current number "0312345678" and queues "1" and
		// "2". A null telNumber would throw here. normalizeNumber then maps "+81312345678" to
		// "0312345678".
		currentSession = PhoneCallHelper.parseSession(telNumber);
		currentSession.setCurrentNumber(PhoneCallHelper.normalizeNumber(currentSession.getCurrentNumber()));
		AppLog.logDebugWithArgs("API called for sending. API:requestBcOrigCal:",
				currentSession.getCurrentNumber(), notification, isBunkei);
		BTCom apiCom = BTCom.getInstance();
		int result = apiCom.requestBcOrigCall(currentSession.getCurrentNumber(), notification, isBunkei);
		checkResult("requestBcOrigCall", result);
	}
 
	public void setHoldState(boolean isHold) {
		onHold = isHold;
	}
 
	public void setScreenCovered(boolean covered) {
		screenCovered = covered;
	}
 
	Activity activity = null;
	/**
	 * True from an incoming call or onCallStart until releaseCall, notifyCallEnded or endCall.
	 */
	boolean callActive = false;
	/**
	 * setHoldState only stores the flag, while setCallHold also sends the hold request.
	 */
	boolean onHold = false;
	boolean screenCovered = false;
	public boolean hasActivity() {
		return activity != null;
	}
 
	/**
	 * The screen is brought forward only when a call screen has registered itself through
	 * setActivity.
	 */
	public void showPhoneActivity() {
		if (hasActivity()) {
			Intent intent = new Intent(context, PhoneActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}
 
	public void stopGreeting(boolean isInterrupt) {
		AppLog.logDebugWithArgs("API called for sending. API:requestBcVmGreetStop", isInterrupt);
		BTCom apiCom = BTCom.getInstance();
		int result = apiCom.requestBcVmGreetStop(isInterrupt);
		checkResult("requestBcVmGreetStop", result);
	}
 
	public void indicateAlerting() {
		AppLog.logDebugWithArgs("API called for sending. API:indicateBcAlerting");
		BTCom apicom = BTCom.getInstance();
		int result = apicom.indicateBcAlerting();
		checkResult("indicateBcAlerting", result);
	}
 
	public void stopVoiceRec(boolean continueTalk) {
		AppLog.logDebugWithArgs("API called for sending. API:requestBcVoiceRecStop", continueTalk);
		BTCom apiCom = BTCom.getInstance();
		int result = apiCom.requestBcVoiceRecStop(continueTalk);
		checkResult("requestBcVoiceRecStop", result);
	}
 
	public void responseRelease() {
		AppLog.logDebugWithArgs("API called for sending. API:responseBcRelease");
		BTCom apiCom = BTCom.getInstance();
		int result = apiCom.responseBcRelease();
		checkResult("responseBcRelease", result);
	}
 
	private void checkResult(String api, int result) {
		switch (result) {
		// BC_ERR_NO_LINK counts as success, so requests made while the router link is down return
		// quietly instead of throwing.
		case CommonDefine.BC_OK:
		case CommonDefine.BC_ERR_NO_LINK:
			break;
		default:
			throw new ResultException(api, result);
		}
	}
 
	public void stopRecording(boolean continueTalk) {
		stopVoiceRec(continueTalk);
		// The alarm sounds only after the stop request passes checkResult.
		AlertManager.getInstance().playAlarm(R.raw.stop_recording_alarm);
	}
 
	public CallLogEntry getCallLog() {
		return lastCall;
	}
 
	public void indicateTermCallAnswer(byte answerType) {
		AppLog.logDebugWithArgs("API called for sending. API:indicateBcTermCallAnswer", answerType);
		BTCom apiCom = BTCom.getInstance();
		int result = apiCom.indicateBcTermCallAnswer(answerType);
		checkResult("indicateBcTermCallAnswer", result);
	}
 
	public void setMicMute(boolean isMute) {
		AppLog.logDebugWithArgs("API called for sending. API:requestBcMicMute", isMute);
		BTCom apiCom = BTCom.getInstance();
		int result = apiCom.requestBcMicMute(isMute);
		checkResult("requestBcMicMute", result);
	}
 
	public void pushButton(String signal) {
		AppLog.logDebugWithArgs("API called for sending. API:requestBcPushButton", signal);
		BTCom apiCom = BTCom.getInstance();
		int result = apiCom.requestBcPushButton(signal);
		checkResult("requestBcPushButton", result);
	}
 
	public void updateWidget(boolean isLowBt) {
		// Widget and low-battery state are updated only while a call is active and are ignored
		// otherwise.
		if (callActive) {
			WidgetController.getInstance().setBusy(isLowBt);
			BtAlarmController.getInstance().setLowBtState(isLowBt);
		}
	}
 
	public void notifyCallEnded(short cause, boolean progInd) {
		// Cleared even when no listener is set to receive the disconnect.
		callActive = false;
		if (listener != null) {
			listener.onDisconnect(cause, progInd);
		}
	}
 
	public NumberQueue getCurrentSession() {
		return currentSession;
	}
 
	public void notifySpeaker(boolean isSpeakerOn) {
		if (listener != null) {
			listener.onVoicePathChanged(isSpeakerOn);
		}
	}
 
	public void clearSession() {
		// After this, getCurrentSession returns null until the next originateCall.
		currentSession = null;
	}
 
	public boolean isCallActive() {
		return callActive;
	}
 
	public boolean isOnHold() {
		return onHold;
	}
 
	public void setCallHold(boolean isHold, byte callId) {
		AppLog.logDebugWithArgs("API called for sending. API:requestBcCallHold", isHold, callId);
		BTCom apicom = BTCom.getInstance();
		int result = apicom.requestBcCallHold(isHold, callId);
		checkResult("requestBcCallHold", result);
		// The flag changes only after the request is accepted, so a failed request leaves it as it
		// was.
		onHold = isHold;
	}
 
	public void recordIncomingCall(String cgNumber, String cgSubAddress, String ctNumber, byte pi) {
		// Overlapping calls are logged only when this setting is on; otherwise the call leaves no
		// trace.
		if (DialerSettings.getInstance().isCallingIncoming()) {
			if (PhoneCallHelper.shouldReject(context, cgNumber, pi)) {
				PhoneCallHelper.saveRejectedCall(cgNumber, cgSubAddress, ctNumber, pi, DateUtil.formatDateTime(DateUtil.now()));
			} else {
				// Logged as missed, unlike handleIncomingCall, which opens the call screen.
				PhoneCallHelper.recordCall(cgNumber, cgSubAddress, ctNumber, HistoryClassification.PHS_INCOMMING_ABSENCE, pi, DateUtil.formatDateTime(DateUtil.now()));
				WidgetController.getInstance().refreshCallLog();
				
				BtAlarmController.getInstance().onOverlapCall(cgNumber, cgSubAddress, ctNumber, pi);
			}
		}
	}
 
	public void startGreeting() {
		AppLog.logDebugWithArgs("API called for sending. API:requestBcVmGreetStart");
		BTCom apicom = BTCom.getInstance();
		// The greeting is passed as a raw resource id.
		int result = apicom.requestBcVmGreetStart(R.raw.voicemail_guide);
		checkResult("requestBcVmGreetStart", result);
	}
 
	// Events
	public void endCall() {
		callActive = false;
		if (listener != null) {
			listener.onDestroy();
		}
	}
 
	public void onCallStart() {
		if (listener != null) {
			// callActive becomes true only when a listener exists; with no listener the start is
			// ignored completely.
			callActive = true;
			listener.onCreate();
		}
	}
 
	public void onProgress() {
		if (listener != null) {
			listener.onProgress();
		}
	}
 
	public void onAlerting() {
		if (listener != null) {
			listener.onAlerting();
		}
	}
 
	public void onConnected() {
		if (listener != null) {
			listener.onConnected();
		}
	}
 
	public void onRetrieve() {
		if (listener != null) {
			// A retrieve event is forwarded as onPause.
			listener.onPause();
		}
	}
 
	public void onGreetingFinished() {
		if (listener != null) {
			listener.onGreetingFinished();
		}
	}
 
	public void onScoAudioChanged() {
		if (listener != null) {
			listener.onScoAudioChanged();
		}
	}
 
	public void onConnectionChanged() {
		if (listener != null) {
			listener.onConnectionChanged();
		}
	}
 
	/**
	 * Package-private, so code outside this package must use getInstance.
	 */
	CallController() {
	}
}
