/*
 * Process-wide settings access built on one shared object: it reads and writes keys in the default
 * SharedPreferences, parses numeric and boolean values from string resources, and picks per-model
 * audio and proximity values by matching Build.MODEL against regex entries in string-array
 * resources. It also forwards connection and FOTA events to at most one registered listener of
 * each kind. setContext must run before any preference or resource method, because every such call
 * goes through the context field. updateFwVersion stores the firmware version and then raises the
 * connected notifications, while notifyDisconnected is public for callers that detect a
 * disconnect. The FOTA request methods send through BTCom and hand the result code to
 * ErrorHandler.
 */
package jp.ne.talsalin.phs.dialer.setting;

import android.content.Context;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.preference.PreferenceManager;

import com.prilevio.btrouter.BTCom;
import com.prilevio.btrouter.ConfSyncInfo;

import java.util.Arrays;
import java.util.Date;
import java.util.StringTokenizer;

import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.ErrorHandler;
import jp.ne.talsalin.phs.dialer.util.AppLog;
import jp.ne.talsalin.phs.dialer.util.DateUtil;

/**
 * 設定値のユーティリティクラス.
 */
public class DialerSettings {
	/**
	 * Eager singleton created at class load, so getInstance always returns this object; the
	 * package-private constructor keeps classes outside this package from making more.
	 */
	private static DialerSettings instance = new DialerSettings();
	
	/**
	 * Stored by setContext; every preference and resource method goes through it, so they must not
	 * run before setContext has stored a context.
	 */
	Context context;
	
	/**
	 * One slot per listener kind: each setter replaces the previous listener and null unregisters
	 * it, which is what the FOTA screens do on teardown; the notify methods skip empty slots.
	 */
	VoicemailListener voicemailListener;
	RouterListener routerListener;
	BtConnectionListener btConnectionListener;	
	FotaScreenListener fotaScreenListener;	
	AntennaListener antennaListener;
	FotaResultListener fotaResultListener;
	FotaErrorListener fotaErrorListener;
	FotaDialogController fotaDialogController;
	
	/**
	 * Firmware version from the last ConfSyncInfo; it is empty until updateFwVersion first runs
	 * and is not cleared by notifyDisconnected.
	 */
	String fwVersion = "";
	/**
	 * コンストラクタ.
	 */
	DialerSettings() {
	
	}
	
	/**
	 * インスタンスを取得する． 
	 * @return DialerSettings インスタンスを返す．
	 */
	public static DialerSettings getInstance() {
		return instance;
	}
	
	/** 
	 * 接続時に各リスナへ通知する.
	 */
	private void notifyConnected() {
		// Listeners are called in this fixed order, and the dialog controller comes last and gets
		// startUpdate instead of onConnected. Only updateFwVersion calls this, so every listener
		// already sees the new version through getFwVersion.
		if (btConnectionListener != null) {
			btConnectionListener.onConnected();
		}
		if (routerListener != null) {
			routerListener.onConnected();
		}
		if (voicemailListener != null) {
			voicemailListener.onConnected();
		}
		if (fotaScreenListener != null) {
			fotaScreenListener.onConnected();
		}
		if (antennaListener != null) {
			antennaListener.onConnected();
		}
		if (fotaResultListener != null) {
			fotaResultListener.onConnected();
		}
		if (fotaErrorListener != null) {
			fotaErrorListener.onConnected();
		}
		if (fotaDialogController != null) {
			fotaDialogController.startUpdate();
		}
	}
	
	/**
	 * ダイアルパッド操作時に音声を鳴らすか.
	 * @return true：音声を鳴らす，false：音声を鳴らさない
	 */
	public boolean isDialpadSoundEnabled() {
		// Boolean preferences fall back to their coded default when the key was never written:
		// sound and vibration default on, while auto response and power-key hangup below default
		// off.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("dialpad_sound", true);
	}
	/**
	 * ダイアルパッド操作時にバイブを鳴らすか.
	 * @return true：振動させる，false：振動させない
	 */
	public boolean isDialpadVibrationEnabled() {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("dialpad_vibration", true);
	}
	
	/**
	 * 自動応答するか.
	 * @return true：応答する，false：応答しない
	 */
	public boolean isAutoResponseEnabled() {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("auto_response", false);
	}
	
	/**
	 * ハードキーを押して切断するか.
	 * @return true：切断する，false：切断しない
	 */
	public boolean isPowerKeyHangupEnabled() {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("power_key_hangup", false);
	}
	
	/**
	 * 自動接続が有効か
	 * @return 自動接続が有効な場合：true
	 */ 
	public boolean isAutoConnectModel() {
		// True when any non-null regex in the auto_connect array matches the whole of Build.MODEL.
		// String.matches needs a full match, so pattern "AB.*" accepts model "AB-12" but pattern
		// "AB" does not; the loop stops at the first hit.
		boolean autoConnectModel = false;
		String modelName = android.os.Build.MODEL;
		
		String[] autoConnectModelList = context.getResources().getStringArray(R.array.auto_connect);
		for (int i=0; i<autoConnectModelList.length; i++) {
			if (autoConnectModelList[i] != null && modelName.matches(autoConnectModelList[i])) {
				autoConnectModel = true;
				break;
			}
		}
		return autoConnectModel;
	}
	
	/**
	 * 近接センサの閾値設定値を取得する.
	 * @return 近接センサの閾値設定値
	 */
	public ProximityThreshold getProximitySensorThreshold() {
		String modelName = android.os.Build.MODEL;
		String[] thresholds = context.getResources().getStringArray(R.array.proximity_sensor_threshold);
		
		// Entries have the form "modelRegex,threshold" and are scanned from last to first, so a
		// later entry wins and a catch-all ".*" placed first acts as fallback. For model "AB-12"
		// with entries [".*,5.0", "AB-.*,3.0"], the second entry is tried first and gives 3.0.
		for (int i=thresholds.length-1; i>=0; i--) {
			String data = thresholds[i];
			StringTokenizer tokens = new StringTokenizer(data, ",");
			String model = tokens.nextToken();
			AppLog.logDebugWithArgs("matches .", modelName, model);
			if (modelName.matches(model)) {
				ProximityThreshold thresholdData = new ProximityThreshold();
				thresholdData.modelPattern = model;
				//---閾値
				thresholdData.threshold = parseGain(tokens.nextToken());
				
				AppLog.logDebugWithArgs("thresholdData", i, thresholdData.toString());
				return thresholdData;
			}
		}
		// Reached when no entry matches, so a device model absent from the array makes this method
		// throw instead of returning a default.
		throw new IllegalArgumentException(
				"failed." + modelName + "," + Arrays.toString(thresholds));
	}
	/**
	 * FotaErrorパケットの受信通知を行う．
	 * @param result 結果コード
	 */
	public void notifyFotaError(byte result) {
		// The packet is dropped when no error listener is registered, for example before
		// FotaUpdatePreference.startFotaUpdate registers one.
		if (fotaErrorListener != null){
			fotaErrorListener.onFotaError(result);
		}
	}
	
	/**
	 * FotaResultパケットを受信通知する．
	 * @param errorCode エラーコード
	 * @param current 現在OSバージョン
	 * @param latest 最新OSバージョン
	 * @param result 確認結果
	 */
	public void notifyFotaResult(byte errorCode, String current, String latest, byte result) {
		if (fotaResultListener != null){
			// The listener takes the latest version before the current one, so the two strings
			// change places here.
			fotaResultListener.onFotaResult(errorCode, latest, current, result);
		}
	}
	
	/**
	 * 通話履歴タブ ID.
	 * @param tab id.
	 */
	public void setCalllogTab(int tab) {
		// commit writes synchronously and its boolean result is not checked; every setter in this
		// class follows this edit, put, commit pattern.
		Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putInt("calllog_tab", tab);
		editor.commit();
	}
	
	/**
	 *コンテキスト設定.
	 *@param context
	 */
	public void setContext(Context context) {
		this.context = context;
	}
	
	
	/**
	 * ConfSyncInfo型から取得したバージョンを設定.
	 * @param info ConfSyncInfo型
	 */
	public void updateFwVersion(ConfSyncInfo info) {
		// The version is stored before notifying, so connected listeners such as
		// FotaPreferenceFragment.onConnected read the new value from getFwVersion.
		fwVersion= info.getFwVersion();
		notifyConnected();
	}
	
	/**
	 * ソフトウェアバージョンを取得する.
	 */
	public String getFwVersion() {
		return fwVersion;
	}
	
	/**
	 * 選択された公共無線LANルータ名を設定する.
	 * @param name ルータ名
	 */
	public void setSelectedRouterName(String name) {
		Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString("selected_router_name", name);
		editor.commit();
	}
	
	/**
	 * 選択された公共無線LANルータ名を取得する.
	 * @return ルータ名．未設定の場合は空文字を返す．
	 */ 
	public String getSelectedRouterName() {
		// The default here is an empty string, while the MAC address getter below defaults to
		// null, so callers must test the two differently.
		return PreferenceManager.getDefaultSharedPreferences(context).getString("selected_router_name", "");
	}
	
	/**
	 * 選択された公共無線LANルータのMACアドレスを設定する.
	 * @param mac MACアドレス文字列
	 */
	public void setSelectedRouterMacAddress(String mac) {
		Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString("selected_router_mac_address", mac);
		editor.commit();
	}
	
	/**
	 * 選択された公共無線LANルータのMACアドレスを取得する.
	 * @return MACアドレス文字列．未設定の場合はnullを返す．
	 */ 
	public String getSelectedRouterMacAddress() {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("selected_router_mac_address", null);
	}
	
	/**
	 * 自動応答時間設定.
	 * @return 自動応答時間
	 */
	public int getAutoResponseTime() {
		// Both response-time getters return 10 when the key was never saved.
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("auto_responsetime_setting", 10);
	}
	
	/**
	 * 通知時間設定.
	 * @return 通知時間
	 */
	public int getResponseTime() {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("responsetime_setting", 10);
	}
	
	/**
	 * 
	 * BT接続用ショートカットを通知領域に表示するかを取得する.
	 * @return	true:表示する/false:表示しない.
	 */
	public boolean isDialerShortcutNotificationEnabled() {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("display_dialer_shortcut_notification", true);
	}	
	
	/**
	 * 
	 * 連絡先登録用ショートカットを通知領域に表示するかを取得する.
	 * @return	true:表示する/false:表示しない.
	 */
	public boolean isContactsShortcutNotificationEnabled() {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("display_contacts_shortcut_notification", true);
	}
	
	/**
	 * センターボイスメール状態を設定する.
	 * @param isCenterVmStatus Boolean
	 */
	public void setCenterVmStatus(boolean isCenterVmStatus) {
		Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean("center_vm_status", isCenterVmStatus);
		editor.commit();
	}
	
	/**
	 * 
	 * センターボイスメール状態を取得する.
	 * @return	true:受信する/false:受信しない.
	 */
	public boolean isCenterVmStatus() {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("center_vm_status", false);
	}
	
	/**
	 * 
	 * 不在着信受信日時を設定する.
	 * @param date 不在着信受信日時.
	 */
	public void setMissedCallDate(Date date) {
		Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		// Stored as a string made by DateUtil.formatDateTime, which getMissedCallDate reads back
		// with DateUtil.parseDateTime, so those two DateUtil methods must keep matching formats.
		String dateString = DateUtil.formatDateTime(date);
		editor.putString("missed_call_date", dateString);
		editor.commit();
	}
	
	/**
	 * 不在着信受信日時を取得する.
	 * @return 不在着信受信日時.
	 */
	public Date getMissedCallDate() {
		Date date = null;
		String dateString = PreferenceManager.getDefaultSharedPreferences(context).getString("missed_call_date", null);		
		// The result stays null when no missed-call date was ever saved.
		if (dateString != null) {
			date = DateUtil.parseDateTime(dateString);
		}
		return date;
	}
	/**
	 * 通話履歴タブ IDを取得.
	 */
	public int getCalllogTab() {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("calllog_tab",0);
	}
	
	/**
	 * 通話履歴の並び順を設定する.
	 * @param sortType 並び順
	 */
	public void setCalllogSortType(boolean sortType) {
		Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean("calllog_sort_type", sortType);
		editor.commit();
	}
	
	/**
	 * 通話履歴の並び順を取得する.
	 * @return 並び順
	 */
	public boolean isCalllogSortType() {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("calllog_sort_type", true);
	}
	
	/**
	 * テストモードを設定する.
	 * @param testMode テストモード
	 */
	public void setTestMode(boolean testMode) {
		Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean("test_mode", testMode);
		editor.commit();
	}
	
	/**
	 * 接続機器選択の監視開始
	 * @param l { BtConnectionListener } BTの接続監視用リスナ
	 */
	public void setBtConnectionListener(BtConnectionListener l) {
		// Replaces any earlier listener: there is no list, so when two screens set this slot only
		// the last one is notified.
		btConnectionListener = l;
	}
	
	/**
	 * 公共無線LANルータ選択の監視開始
	 * @param l { Router } RouterListenerの接続監視用リスナ
	 */
	public void setRouterListener(RouterListener l) {
		routerListener = l;
	}
	
	/**
	 * Fota画面の監視開始
	 * @param l { Fota } FotaScreenListenerの接続監視用リスナ
	 */
	public void setFotaScreenListener(FotaScreenListener l) {
		fotaScreenListener = l;
	}
	
	/**
	 * ボイスメール設定画面の接続状態監視開始
	 * @param l { Voicemail } VoicemailListenerの接続監視用リスナ
	 */
	public void setVoicemailListener(VoicemailListener l) {
		voicemailListener = l;
	}
	
	
	/**
	 * アンテナ監視開始.
	 * @param l AntennaListener
	 */
	public void setAntennaListener(AntennaListener l) {
		antennaListener = l;
	}
	
	/**
	 * Fotaエラーの監視開始
	 * @param l FotaErrorListener
	 */
	public void setFotaErrorListener(FotaErrorListener l) {
		fotaErrorListener = l;
	}
	
	/**
	 * 確認結果の監視開始
	 * @param l FotaResultListener
	 */
	public void setFotaResultListener(FotaResultListener l) {
		fotaResultListener = l;
	}
	
	/**
	 * Fota処理結果表示ダイアログのコントローラ設定.
	 * @param c FotaDialogController
	 */
	public void setFotaDialogController(FotaDialogController c) {
		fotaDialogController = c;
	}
	
	/**
	 * Fota処理結果表示ダイアログのコントローラへエラーを通知する.
	 * @param result エラーコード
	 */
	public void showFotaDialogError(byte result) {
		// Errors reach the dialog controller only through this explicit call, not through the
		// connect and disconnect notifications.
		if (fotaDialogController != null) {
			fotaDialogController.showError(result);
		}
	}
	
	/**
	 * 位置登録設定を要求する.
	 * @param enabled 設定値
	 */
	public void requestBcLocConf(boolean enabled) {
		AppLog.logDebugWithArgs("API called for sending. API:requestBcLocConf", enabled);
		// Each request hands BTCom's result code to ErrorHandler.checkResult, labelled with the
		// API name.
		ErrorHandler.checkResult("requestBcLocConf", BTCom.getInstance().requestBcLocConf(enabled));
	}
	
	/**
	 * ソフトウェア更新の有無を問い合わせる.
	 */
	public void requestBcFotaQuery() {
		AppLog.logDebug("API called for sending. API:requestBcFotaQuery");
		ErrorHandler.checkResult("requestBcFotaQuery", BTCom.getInstance().requestBcFotaQuery());
	}
	
	/**
	 * ソフトウェア更新のダウンロードを要求する.
	 */
	public void requestBcFotaDownload() {
		AppLog.logDebug("API called for sending. API:requestBcFotaDownload");
		ErrorHandler.checkResult("requestBcFotaDownload", BTCom.getInstance().requestBcFotaDownload());
	}
	
	/**
	 * 切断時に通知したい要素がある時に呼ばれる.
	 */
	public void notifyDisconnected() {
		// Uses the same listener order as notifyConnected; the dialog controller is told to
		// dismiss its dialogs instead of getting onDisconnected, and fwVersion is left unchanged.
		if (btConnectionListener != null) {
			btConnectionListener.onDisconnected();
		}
		if (routerListener != null) {
			routerListener.onDisconnected();
		}
		if (voicemailListener != null) {
			voicemailListener.onDisconnected();
		}
		if (fotaScreenListener != null) {
			fotaScreenListener.onDisconnected();
		}
		if (antennaListener != null) {
			antennaListener.onDisconnected();
		}
		if (fotaResultListener != null) {
			fotaResultListener.onDisconnected();
		}
		if (fotaErrorListener != null) {
			fotaErrorListener.onDisconnected();
		}
		if (fotaDialogController != null) {
			fotaDialogController.dismissDialogs();
		}
	}

	/**
	 * 着信確認設定.
	 * @return 着信確認設定
	 */
	public boolean isCallingIncoming() {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("calling_incoming",true);
	}
	
	/**
	 * セーフティドライブモード設定.
	 * @return セーフティドライブモード
	 */
	public int getSafetyDriveMode() {
		// Kept as a string preference and parsed here, so the default "3" yields 3 and a
		// non-numeric stored value throws NumberFormatException; getBtAlarm works the same way
		// with default 1.
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("safety_drive_mode", "3"));
	}
	
	/**
	 * 通話品質アラーム設定.
	 * @return 通話品質アラーム設定
	 */
	public boolean isCallQualityAlarmEnabled() {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("call_quality_alarm", true);
	}

	/**
	 * BTアラーム設定.
	 * @return BTアラーム設定時間
	 */
	public int getBtAlarm() {
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("bt_alarm","1"));
	}	
	
	/**
	 * 自動メモ設定.
	 * @return 自動メモ設定
	 */
	public boolean isAutoVoicemailEnabled() {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("auto_voicemail",false);
	}
	
	/**
	 * 自動拒否設定.
	 * @return 自動拒否設定
	 */
	public boolean isAutoRejectEnabled() {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("auto_reject_setting",false);
	}

	/**
	 * ユーザ番号通知設定.
	 * @return ユーザ番号通知設定
	 */
	public boolean isUserNoNotify() {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("user_no_notify",false);
	}
	
	/**
	 * 公衆電話設定.
	 * @return 公衆電話設定
	 */
	public boolean isPublicPhone() {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("public_phone",false);
	}
	
	/**
	 * 通知不可能設定.	
	 * @return 通知不可能設定
	 */
	public boolean isNotifyImpossible() {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notify_impossible",false);
	}
	
	/**
	 * 未登録番号設定.
	 * @return 未登録設定
	 */
	public boolean isNoRegistNumber() {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("no_regist_number",false);
	}
	
	/**
	 * 通話履歴保存設定.
	 * @return 通話履歴保存設定
	 */
	public boolean isCallHistorySaveEnabled() {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("call_history_save",false);
	}
	
	/**
	 * 設定画面の地域無線LAN選択画面の利用有無を取得する.
	 * @return 利用<code>true</code>/利用しない<code>false</code>
	 */
	public boolean isUseRouterSelectActivity() {
		// Boolean.parseBoolean yields true only for the text "true" in any letter case; any other
		// resource value means false.
		return Boolean.parseBoolean(context.getString(R.string.use_router_select_activity));
	}
	
	/**
	 * BT接続状態ポーリング間隔を取得する.
	 * @return ポーリング間隔
	 */
	public int getBtPollingTime() {
		// This getter and the limit and timing getters after it parse integer string resources on
		// every call; a resource that is not a plain integer throws NumberFormatException.
		return Integer.parseInt(context.getString(R.string.bt_polling_time));
	}
	
	/**
	 * アンテナ感度チェック間隔を取得する.
	 * @return アンテナ感度チェック間隔
	 */
	public int getAntennaPollingTime() {
		return Integer.parseInt(context.getString(R.string.antenna_polling_time));
	}

	/**
	 * アンテナ感度チェックの制限値を取得する.
	 * @return 制限値
	 */
	public int getAntennaPollingLimit() {
		return Integer.parseInt(context.getString(R.string.antenna_polling_limit));
	}
	
	/**
	 * 切断実行から切断完了を判断するまでの時間を取得する.
	 * @return 切断完了判断時間
	 */
	public int getHangupFinishTime() {
		return Integer.parseInt(context.getString(R.string.hangup_finish_time));
	}
	
	/**
	 * 機器検索の制限値を取得する.
	 */
	public int getDeviceSearchLimit() {
		return Integer.parseInt(context.getString(R.string.device_search_limit));
	}	
	
	
	/**
	 * センターボイスメールの電話番号を取得する.
	 * @return センターボイスメールの電話番号
	 */
	public String getCenterVmTelno() {
		return context.getString(R.string.center_vm_telno);
	}
	
	/**
	 * 拒否リスト登録件数の上限を取得する.
	 * @return 上限件数
	 */
	public int getMaxRejectListSize(){
		return Integer.parseInt(context.getString(R.string.max_reject_list_size));
	}
	
	/**
	 *　着信ボイスメールの保存件数を取得する.
	 *@return 上限件数
	 */
	public int getMaxVoicemailListSize(){
		return Integer.parseInt(context.getResources().getString(R.string.max_voicemail_list_size));
	}
	
	/**
	 *　着信不在メモの保存件数を取得する.
	 *@return 上限件数
	 */
	public int getMaxCallmemoListSize(){
		return Integer.parseInt(context.getResources().getString(R.string.max_callmemo_list_size));
	}
	
	/**
	 * My Will-com接続用URLを取得する.
	 * @return My Will-com接続用URL
	 */
	public String getMyWillcomUri() {
		return context.getString(R.string.my_willcom_uri);
	}
	
	/**
	 * ヘルプ表示用URLを取得する.
	 * @return ヘルプ表示用URL
	 */
	public String getHelpUri() {
		return context.getString(R.string.help_uri);
	}
	
	/**
	 * BT切断のポーリング時間.
	 */
	public int getBtDisconnectedTimePolling() {
		return Integer.parseInt(context.getString(R.string.bt_disconnected_time_polling));
	}
	
	/**
	 * BT切断ポーリング処理の遅延時間
	 * @return　遅延時間
	 */
	public int getBtDisconnectedTimeDelay(){
		return Integer.parseInt(context.getString(R.string.bt_disconnected_time_delay));
	}
	
	/**
	 * 電話番号登録の上限数を取得する.
	 * @return 上限数
	 */
	public int getTelNumRegLimit() {
		return Integer.parseInt(context.getString(R.string.tel_num_reg_limit));
	}
	
	/**
	 * 位置登録設定の制限値を取得する.
	 * @return 制限値
	 */
	public int getLocConfSettingRemit(){
		return Integer.parseInt(context.getString(R.string.loc_conf_setting_remit));
	}
	
	/**
	 * ROM確認の制限値を取得する.
	 * @return 制限値
	 */
	public int getRomConfLimit() {
		return Integer.parseInt(context.getString(R.string.rom_conf_limit));
	}

	/**
	 * 位置登録設定を確認するかの設定値.
	 * @return boolean
	 */
	public boolean isLocConfCheck() {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("loc_conf_check",false);
	}
	
	/**
	 * 発信者番号を通知するかの設定値.
	 * @return boolean
	 */
	public boolean isCallerNumberNotify() {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("caller_number_notify", true);
	}
	
	/**
	 * 機種毎の音声パラメータを取得する.
	 * @return 機種毎の音声パラメータ
	 */
	public AudioGainSetting getAudioGain() {
		// Same lookup as getProximitySensorThreshold with a longer entry of thirteen fields: model
		// regex, two SDK flags, four enable flags, then two mic, two speaker and two sidetone
		// gains. An entry with fewer fields makes StringTokenizer.nextToken throw
		// NoSuchElementException.
		String modelName = Build.MODEL;
		Boolean findSettingData = false;
		
		String[] items = context.getResources().getStringArray(R.array.audio_gain);
		for (int i=items.length-1; i>=0; i--) {
			String data = items[i];
			// StringTokenizer skips empty fields, so "a,,b" yields two tokens and a blank field
			// shifts every later value one place.
			StringTokenizer tokens = new StringTokenizer(data, ",");
			String model = tokens.nextToken();

			AppLog.logDebugWithArgs("matches .", modelName, model);
			if (modelName.matches(model)) {
				findSettingData = true;
				
				AudioGainSetting audioGain = new AudioGainSetting();
				audioGain.modelPattern = model;

				// trim is needed because Boolean.parseBoolean does not ignore spaces, so " true"
				// would parse as false.
				Boolean isLessSdk = Boolean.parseBoolean(tokens.nextToken().trim());
				Boolean isMoreSdk = Boolean.parseBoolean(tokens.nextToken().trim());
				
				// The third field selects 7 gain levels when true and a single level otherwise.
				if (isMoreSdk) {
					//7段階にする
					audioGain.gainLevel = 7;
				} else {
					audioGain.gainLevel = 1;
				}
				
				//---MIC マイクゲインON
				audioGain.micGainEnabled = Boolean.parseBoolean(tokens.nextToken().trim());
				//---Speaker ゲインON
				audioGain.speakerGainEnabled = Boolean.parseBoolean(tokens.nextToken().trim());
				//---Echo Cancel ON
				audioGain.echoCancelEnabled = Boolean.parseBoolean(tokens.nextToken().trim());
				//---Noise Suppressor ON
				audioGain.noiseSuppressEnabled = Boolean.parseBoolean(tokens.nextToken().trim());
				
				//---MIC Audio Gain
				for (int k=0; k<2; k++) {
					String item = tokens.nextToken();
					audioGain.micGains[k] = parseGain(item);
				}
				
				//---Speaker Audio Gain
				for (int k=0; k<2; k++) {
					String item = tokens.nextToken();
					audioGain.speakerGains[k] = parseGain(item);
				}

				//---Sidetone
				for (int k=0; k<2; k++) {
					String item = tokens.nextToken();
					audioGain.sidetoneGains[k] = parseGain(item);
				}
				//KitKatチェック。
				if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT
						&& !isLessSdk) {
					// Reached only on Android 4.4 (API 19) or later when the second field was
					// false. The level and enable flags are then overwritten with 7 levels, mic
					// gain on and the other three off, while the gain arrays keep their parsed
					// values; with the second field true the entry is used unchanged.
					AppLog.logDebug("audioGain: KITKAT");
					audioGain.gainLevel = 7;
					audioGain.micGainEnabled = true;
					audioGain.speakerGainEnabled = false;
					audioGain.echoCancelEnabled = false;
					audioGain.noiseSuppressEnabled = false;
				}
				AppLog.logDebugWithArgs("audioGain", i, audioGain.toString());
				return audioGain;
			}
		}
		
		// Reached only when the loop found no match, since a match returns from inside the loop.
		if (!findSettingData) {
			throw new IllegalArgumentException(
					"failed." + modelName + "," + Arrays.toString(items));
		}
		return null;
	}
	
	/**
	 * Parses one gain or threshold token as a float, allowing surrounding spaces; a non-numeric
	 * token throws NumberFormatException.
	 */
	float parseGain(String item) {
		return Float.parseFloat(item.trim());
	}
	
}
