package jp.ne.talsalin.phs.dialer.phone;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import com.prilevio.btrouter.CommonDefine;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.calllog.CallKind;
import jp.ne.talsalin.phs.dialer.calllog.CallLogDao;
import jp.ne.talsalin.phs.dialer.calllog.CallLogEntry;
import jp.ne.talsalin.phs.dialer.calllog.HistoryClassification;
import jp.ne.talsalin.phs.dialer.contacts.ContactInfo;
import jp.ne.talsalin.phs.dialer.contacts.ContactManager;
import jp.ne.talsalin.phs.dialer.db.RejectListDao;
import jp.ne.talsalin.phs.dialer.setting.BluetoothStateManager;
import jp.ne.talsalin.phs.dialer.setting.DialerSettings;
import jp.ne.talsalin.phs.dialer.util.AppLog;
import jp.ne.talsalin.phs.dialer.util.DateUtil;

public class PhoneCallHelper {
	/**
	 * 通話履歴に登録
	 * @param cgNumber
	 * @param cgSubAddress
	 * @param ctNumber
	 * @param type
	 * @param pi
	 * @param timestamp
	 * @return
	 */
	public static CallLogEntry recordCall(String cgNumber, String cgSubAddress, String ctNumber, HistoryClassification type, byte pi, String timestamp) {
		CallLogEntry entry = new CallLogEntry(cgSubAddress, cgNumber, ctNumber, CallKind.INCOMMING,
				timestamp, type, pi);
		CallLogDao.getInstance().insertHistory(entry);
		return entry;
	}
 
	/**
	 * 通話履歴の呼出時間と履歴種別の更新
	 * @param incommingTime
	 * @param classification
	 */
	public static void updateCallLog(int incommingTime, int classification) {
		CallLogEntry log = CallController.getInstance().getCallLog();
		if (log != null) {
			log.setIncommingTime(incommingTime);
			log.setHistoryClassification(classification);
			CallLogDao.getInstance().updateHistory(log);
		}
	}
	/**
	 * スピーカーフォン切替<br>
	 * AudioManagerのスピーカーフォン切替処理をカプセル化する。
	 * @param context コンテキスト
	 * @param on true=スピーカーONにする / false=スピーカーをOFFにする
	 */
	public static void setSpeakerphone(Context context, boolean on) {
		AppLog.logDebugWithArgs("called.", on);
		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setSpeakerphoneOn(on);
	}
	/**
	 * Save call history for a rejected call.
	 */
	public static void saveRejectedCall(String cgNumber, String cgSubAddress, String ctNumber, byte pi, String timestamp) {
		// When history saving is off, a rejected call leaves no log entry.
		if (DialerSettings.getInstance().isCallHistorySaveEnabled()) {
			recordCall(cgNumber, cgSubAddress, ctNumber, HistoryClassification.PHS_INCOMMING_REJECT, pi, timestamp);
		}
	}
	/**
	 * Test if a caller number is privately restricted.
	 */
	public static boolean isPrivateIdentity(byte pi) {
		// Same pi values that getUnnotifyReason and shouldReject treat as withheld.
		switch (pi) {
		case CommonDefine.PI_NOT_PROVIDED:
		case CommonDefine.PI_PUBLIC_PHONE:
		case CommonDefine.PI_SVC_RACING:
		case CommonDefine.PI_SVC_UNAVAILABLE:
		case CommonDefine.PI_RESERVED:
		case CommonDefine.PI_NO_REASON:
			return true;
		}
		return false;
	}
	/**
	 * スピーカーフォンがオンか否か<br>
	 * @param context コンテキスト
	 * @return true=スピーカーがON / false=スピーカーがOFF
	 */
	public static boolean isSpeakerOn(Context context) {
		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		return audioManager.isSpeakerphoneOn();
	}
	/**
	 * 緊急電話発信か否か
	 * @param context コンテキスト
	 */
	public static boolean isEmergencyNumber(Context context, String number) {
		// 「184」や「186」を削除
		number = number.replace("184", "");
		// Every occurrence is removed, not only a prefix: "1841234" becomes "1234". The rest must
		// equal one comma-separated resource entry exactly; a null number throws.
		number = number.replace("186", "");
		
		String[] emergencyArray = context.getString(R.string.emergency_call_num).split(",");
		for (String emNumber: emergencyArray){
			if (number.equals(emNumber)) return true;
		}
	
		return false;
	}
	public static void setBluetoothSco(Context context, boolean on) {
		AppLog.logDebugWithArgs("called.", on);
		AudioManager audioMgr = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		audioMgr.setBluetoothScoOn(on);
	}
	/**
	 * 緊急通話直後かどうか
	 * @param context コンテキスト
	 * @return true = 緊急通話直後である / false = 緊急通話直後でない
	 */
	public static boolean isWithinEmergencyWindow(Context context) {
		Calendar current = Calendar.getInstance();
		Calendar timeout = Calendar.getInstance();

		current.setTimeInMillis(System.currentTimeMillis());
		timeout.setTimeInMillis(CallTimer.getInstance().getTimestamp());

		String lockoutMinute = context.getString(R.string.emergency_call_minute);
		// True until the CallTimer stamp plus the resource minutes, inclusive: stamp 10:00, value
		// 3, gives true through 10:03:00.000. A non-integer resource throws NumberFormatException.
		timeout.add(Calendar.MINUTE, Integer.parseInt(lockoutMinute));

		return (current.compareTo(timeout) <= 0);
	}
	/**
	 * 電話番号から空白・ハイフン・括弧を除去する
	 * @param number 電話番号
	 * @return 除去後の電話番号（null の場合は空文字）
	 */
	public static String removeSeparators(String number) {
		return number == null ? "" : number.replaceAll(" ", "").replaceAll("-", "").replaceAll("\\(", "").replaceAll("\\)", "");
	}
	/**
	 * PHS 拒否種別を文字列に変換する
	 * @param pi
	 * @return
	 */
	public static String getUnnotifyReason(Context context, byte pi) {
		String unnotifyReason;
		switch (pi) {
			case CommonDefine.PI_PUBLIC_PHONE: // 公衆電話等
				unnotifyReason = context.getString(R.string.un_reason_public);
				break;
			case CommonDefine.PI_NO_REASON:
				// 78 yields an empty reason; unknown values get the generic text and a debug log.
				unnotifyReason = "";
				break;
			case CommonDefine.PI_SVC_UNAVAILABLE: // 通知不可
				unnotifyReason = context.getString(R.string.un_reason_impossible);
				break;
			case CommonDefine.PI_NOT_PROVIDED: // ユーザの非通知設定
				unnotifyReason = context.getString(R.string.un_reason_no_notify);
				break;
			case CommonDefine.PI_RESERVED: // 通知不可
				unnotifyReason = context.getString(R.string.un_reason_impossible);
				break;
			case CommonDefine.PI_SVC_RACING: // 通知不可
				unnotifyReason = context.getString(R.string.un_reason_impossible);
				break;
			default:
				unnotifyReason = context.getString(R.string.calllog_un_notify_reason);
				AppLog.logDebugWithArgs("There is no applicable reason for un-notifying. pi=", pi);
		}
		return unnotifyReason;
	}
 
	public static String getPrivacyReason(Context context, CallMemoItem item) {
		String caller;
		// Privacy 0 means the number is shown. Other values are cast to byte, so 200 becomes -56
		// and gets the generic reason.
		if (item.getUnNotifyReason() == 0) {
			caller = getDisplayName(context, item.getTelNo());
		} else {
			caller = getUnnotifyReason(context, (byte)item.getUnNotifyReason());
		}
		return caller;
	}
 
	public static String getPrivacyReasonInfo(Context context, CallRecord item) {
		String caller;
		if (item.getUnNotifyReason() == 0) {
			// いつもの名前解決
			caller = getDisplayName(context, item.getTelNo());
		} else {
			caller = getUnnotifyReason(context, (byte)item.getUnNotifyReason());
		}
		return caller;
	}
 
	public static String getPhoneNumber(Intent intent) {
		final Uri dataUri = intent.getData();
		if (dataUri != null) {
			// Only tel and sip URIs return a number; anything else, or no data, gives null.
			String scheme = dataUri.getScheme();
			// SIP ADDRESS calls will have a scheme of "sip" instead of
			// "tel".
			if (scheme.equals("tel") || scheme.equals("sip")) {
				return dataUri.getSchemeSpecificPart();
			}
		}
		return null;
	}
	/**
	 * 着信拒否判定を行う
	 * @param context コンテキスト
	 * @param cgNumber 発信者番号
	 * @return true = 着信拒否 / false = 着信する
	 */
	public static boolean shouldReject(Context context, String cgNumber, byte pi) {
		boolean reject = false;
		// Inside the emergency window nothing is rejected, whatever the settings. Otherwise any
		// one enabled rule that matches rejects the call.
		if (isWithinEmergencyWindow(context)) return false;
		
		ContactInfo contact = ContactManager.getInstance().findContactByAnyFormat(cgNumber);
		if (DialerSettings.getInstance().isAutoRejectEnabled() && matchesRejectList(cgNumber)) { // データベースの着信拒否リストと着信番号が一致する場合
			reject = true;
		} else if (DialerSettings.getInstance().isUserNoNotify() && (pi == CommonDefine.PI_NOT_PROVIDED)) { // ユーザの非通知設定の場合
			reject = true;
		} else if ( DialerSettings.getInstance().isPublicPhone() && (pi == CommonDefine.PI_PUBLIC_PHONE)) { // 公衆電話等の場合
			reject = true;
		} else if (DialerSettings.getInstance().isNotifyImpossible() && 
					((pi == CommonDefine.PI_SVC_UNAVAILABLE) || (pi == CommonDefine.PI_SVC_RACING) || 
					(pi == CommonDefine.PI_RESERVED) || (pi == CommonDefine.PI_NO_REASON))) { // 通知不可の場合
			reject = true;
		} else if (DialerSettings.getInstance().isNoRegistNumber() && (contact == null)) { // 電話帳未登録者の場合
			reject = true;
		}
 
		return reject;
	}
	/**
	 * ファイル名の設定.
	 * @param context コンテキスト
	 * @return ファイル名
	 */
	public static String getVoiceFileName(Context context, byte type) {
		Date current = DateUtil.now();
		// Type 2 names a voicemail file, any other type a call memo. Names have one-second
		// resolution, so two files within a second get the same name.
		return (type == CommonDefine.RECORD_VOICEMAIL ? String.format(context.getString(R.string.voicemail_file), DateUtil.format("yyyyMMddHHmmss", current)) : String.format(context.getString(R.string.callmemo_file), DateUtil.format("yyyyMMddHHmmss", current))); 
	}
	/**
	 * 表示名解決
	 * @param context コンテキスト
	 * @param number 番号
	 * @return 表示名
	 */
	public static String getDisplayName(Context context, String number) {
		if (number == null) number = "";
		ContactInfo contact = ContactManager.getInstance().findContactByAnyFormat(number);
		// Falls back to the formatted number when no contact is found or its name is null or
		// empty.
		if (contact == null || "".equals(contact.getDisplayName()) || contact.getDisplayName() == null) {
			return formatNumberForDisplay(number);
		}
 
		return contact.getDisplayName();
	}
 
	public static NumberQueue parseSession(String telNumber) {
		NumberQueue session = new NumberQueue();
	
		// "0312P34P5" gives current "0312" and queue "34", "5". String.split drops trailing empty
		// parts, so "0312P" queues nothing.
		String[] numbers = telNumber.split("P");
		int size = numbers.length;
		for (int i = 0; i < size; i++) {
			if (i == 0) {
				session.setCurrentNumber(numbers[i]);
			} else {
				session.enqueue(numbers[i]);
			}
		}
		return session;
	}
	/**
	 * マイクミュートスイッチのセット
	 * @param context コンテキスト
	 * @param isMute true=ミュートにする / false=ミュートから元に戻す
	 */
	public static void setMicMute(Context context, boolean isMute) {
		AppLog.logDebugWithArgs("called.", isMute);
		CallController.getInstance().setMicMute(isMute);
	}
	/**
	 * 3Gが通話中または着信中かどうか
	 * @param context コンテキスト
	 * @return true = 通話中または着信中 / false = 待ち受け中
	 */
	public static boolean isInCall(Context context) {
		boolean ret = false;
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		// Offhook or ringing both count as busy; only idle returns false.
		int state = tm.getCallState();
		AppLog.logDebugWithArgs("3G telephone state: ", state);
		switch (state) {
		case TelephonyManager.CALL_STATE_OFFHOOK:
		case TelephonyManager.CALL_STATE_RINGING:
			ret = true;
			break;
		default:
			ret = false;
			break;
		}
		return ret;
	}
	
	/**
	 * 電話帳から発信者名称を取得する。
	 * @param context コンテキスト
	 * @param cgNumber 発信者番号
	 * @return 発信者名称（未登録の場合は表示用の番号）
	 */
	public static String getContactName(Context context, String cgNumber) {
		if (cgNumber == null) cgNumber = "";
		// Unlike getDisplayName, this looks up with findContactByNumber.
		ContactInfo contact = ContactManager.getInstance().findContactByNumber(cgNumber);
		if (contact == null || "".equals(contact.getDisplayName()) || contact.getDisplayName() == null) {
			return formatNumberForDisplay(cgNumber);
		}
		
		return contact.getDisplayName();
	}
	
	/** 
	 * <pre>
	後置処理や表示のために電話番号を通常形式に変換する。
	 ハイフンはスラッシュへ、ドットはスペースに変換される。
	<br>
	@param storedNumber 保存用の形式の電話番号
	@return 通常形式の電話番号
	 */
	public static String normalizeDisplay(String storedNumber) {
		if (storedNumber == null || "".equals(storedNumber)) return "";
		
		// "03-1234.5" becomes "03/1234 5".
		String norm = storedNumber.replaceAll("-", "/");
		norm = norm.replaceAll("\\.", " ");
		
		return norm;
	}
	
	static public Uri toTelUri(String number) {
		return Uri.fromParts("tel", number == null ? "" : number, null);
	}
	
	/**
	 * Normalize cgNumber to be used to launch an outgoing call.
	 * @return
	 */
	static public String normalizeNumber(String cgNumber) {
		// A withheld caller's empty number, or none, is returned as it is. "+81312345678" becomes
		// "01081312345678", then "0312345678"; "+1555" becomes "0101555".
		if (cgNumber == null || cgNumber.length() == 0) return cgNumber;
		StringBuffer phoneNumber = new StringBuffer(cgNumber);
		
		// If number starts with a "+", strip the lead and replace it with for example "010" for JAPAN
		if (phoneNumber.charAt(0) == '+') {
			// If a "0" follows the "+", delete it
			if (phoneNumber.charAt(1) == '0') {
				phoneNumber = phoneNumber.deleteCharAt(1);
			}
			// Replace the "+" with the international prefix "010"
			phoneNumber = phoneNumber.replace(0, 1, "010");
			
			// Country code 81 becomes a domestic number starting with "0"
			if (phoneNumber.toString().startsWith("01081")) {
				phoneNumber = phoneNumber.delete(0, 5).insert(0, "0");
			}
		}
		
		// Remove all "+" in the phone number if any
		String normalizedNumber = phoneNumber.toString().replaceAll("\\+", "");
 
		final int MAX_NUMBER_LENGTH = 32;
		
		// Snip off extra digits
		phoneNumber = new StringBuffer(normalizedNumber);
		if (phoneNumber.length() > MAX_NUMBER_LENGTH) {
			// Numbers longer than 32 characters are cut to 32.
			phoneNumber.setLength(MAX_NUMBER_LENGTH);
		}
		
		return phoneNumber.toString();
	}
	
	/**
	 * <pre>
	利用者または端末に向けて表示するための電話番号に変換する。
	<br>
	@param number 保存用の電話番号
	@return 表示用の電話番号
	 */
	static public String formatNumberForDisplay(String number) {
		if (number == null) {
			return "";
		} else {
			String formatted = PhoneNumberUtils.formatNumber(number);
			// Formatting applies only to numbers of at most 11 characters starting with a digit,
			// or at most 13 starting with '+', with no 'P' or further '+'; others are returned
			// unchanged.
			if ((number.matches("^[0-9][^P\\+]*") && number.length() <= 11) || (number.matches("^[\\+][^P\\+]*") && number.length() <= 13)) {
				return formatted;
			} else {
				return number;
			}
		}
	}

	/**
	 * 保存用の日時(yyyy-MM-dd.HH:mm:ss)を一覧表示用の形式に変換する。
	 */
	static public String formatDate(String callDate) {
		return DateUtil.format("yyyy/MM/dd HH:mm", DateUtil.parseDateTime(callDate));
	}
 
	
	/**
	 * <pre>
	ユーザ入力や外部からのインテントから得た電話番号を保存するための形式に変換する。
	 セミコロンとカンマは「P」に変換される。
	<br>
	@param displayNumber 通常形式の電話番号
	@return 保存用の形式の電話番号
	 */
	static public String toStoredList(String displayNumber) {
		// Null or empty input returns null. Both ';' and ',' become 'P', so a round trip through
		// fromStoredList turns ',' into ';'.
		if (displayNumber == null || "".equals(displayNumber)) return null;
 
		String replaced = displayNumber.replaceAll(";", "P");
		replaced = replaced.replaceAll(",", "P");	// Pause
		return replaced;
	}
	/**
	 * <pre>
	保存用の形式の電話番号の「P」をセミコロンに戻す。
	<br>
	@param storedNumber 保存用の形式の電話番号
	@return 変換後の電話番号
	 */
	static public String fromStoredList(String storedNumber) {
		if (storedNumber == null || "".equals(storedNumber)) return null;
 
		return storedNumber.replaceAll("P", ";");
	}
 
 
	/**
	 * Bluetooth SCO on<br>
	 */
	@SuppressWarnings("boxing")
	public static void startBluetoothSco(Context context) {
		AppLog.logDebugWithArgs("called.");
 
		boolean isBTHeadset = BluetoothStateManager.getInstance().isHeadsetConnected();
		AppLog.logDebugWithArgs("isBTHeadset: ", isBTHeadset);
		// SCO is started only with a headset connected; otherwise this does nothing.
		if (isBTHeadset) {
			// Start bluetooth sco
			AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			audioManager.startBluetoothSco();
		}
	}
	/**
	 * Bluetooth SCO off<br>
	 */
	@SuppressWarnings("boxing")
	public static void stopBluetoothSco(Context context) {
		AppLog.logDebugWithArgs("called.");
		boolean isBTHeadset = BluetoothStateManager.getInstance().isHeadsetConnected();
		AppLog.logDebugWithArgs("isBTHeadset: ", isBTHeadset);
		// Stopping, like starting, is skipped when no headset is connected.
		if (isBTHeadset) {
			// Stop bluetooth sco
			AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			audioManager.stopBluetoothSco();
		}
	}
	
	/*
	 * Evaluate if given <code>message</code> matches any of the reject list patterns.
	 */
	public static boolean matchesRejectList(String message) {
		RejectListDao dao = RejectListDao.getInstance();
		List<RejectData> patternList = dao.getAll();
		
		if (message == null) return false;
		
		for (RejectData pattern: patternList) {
			// Only '*' is a wildcard, for any run of characters; the rest is matched literally and
			// must match the whole number, so "090*" matches "09012345678".
			String convertedPattern = Pattern.quote(pattern.getMessage()).replace("*", "\\E.*\\Q");
			if (message.matches(convertedPattern)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Puts the audio in call mode while the call screen is in use.
	 */
	public static void enterInCallMode(PhoneActivity activity) {
		activity.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
	}
	/**
	 * Restores the audio mode the call screen found when it was created.
	 */
	public static void exitInCallMode(PhoneActivity activity) {
		activity.audioManager.setMode(activity.audioMode);
	}
	
	public static boolean isBluetoothScoOn(Context context) {
		AudioManager audioMgr = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		return audioMgr.isBluetoothScoOn();
	}
}
