/*
 * Singleton that chooses which alarm the Bluetooth side plays and runs the disconnect alarm
 * sequence. Active reasons are flags in activeReasons, indexed by AlertType ordinal, and a lower
 * ordinal has higher priority. setReasonActive updates one flag and then, unless a higher flag is
 * set, starts that reason, falls back to the next lower set reason, or stops the alarm. For
 * disconnection, scheduleDelayedDisconnect sets a one-shot alarm and onDisconnected may set a
 * repeating one; both fire into BTAlarmReceiver, whose rebroadcast reaches the AlarmActionReceiver
 * registered here. init must run first because it sets context, the flag array and alarmIntent.
 */
package jp.ne.talsalin.phs.dialer.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.prilevio.btrouter.BTCom;
import com.prilevio.btrouter.CommonDefine;

import java.util.Arrays;

import jp.ne.talsalin.phs.dialer.ConnectionState;
import jp.ne.talsalin.phs.dialer.ErrorHandler;
import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.phone.AlertManager;
import jp.ne.talsalin.phs.dialer.phone.CallController;
import jp.ne.talsalin.phs.dialer.phone.PhoneCallHelper;
import jp.ne.talsalin.phs.dialer.setting.DialerSettings;
import jp.ne.talsalin.phs.dialer.util.AppLog;
import jp.ne.talsalin.phs.dialer.util.UiDispatcher;

/**
 * ステータスバーに表示/非表示リクエストを送信を行う。<br>
 *
 */
public class BtAlarmController {

	/**
	 * 唯一のインスタンス
	 */
	private static BtAlarmController instance = new BtAlarmController();

	/** Context */
	Context context;

	/**
	 * アラーム優先度判定配列
	 */
	boolean[] activeReasons = null;

	/**
	 * アラーム優先順位（配列のインデクスで比較）
	 */
	static final int reasonCount = AlertType.values().length;

	/** ディレイ処理用Alarm */
	private AlarmManager delayAlarmManager = null;

	/** 繰り返し通知用Alarm */
	private AlarmManager snoozeAlarmManager = null;

	/** アラーム回数 */
	int snoozeCount = 0;

	/** 自身を呼び出すためのIntent */
	private Intent alarmIntent;

	/** アラーム受信処理用Receiver */
	private BroadcastReceiver alarmReceiver = new AlarmActionReceiver(this);
	private boolean alarmReceiverRegistered = false;

	/** Listener群。これもステートのひとつ */
	NotificationListener disconnectListener = new SnoozeCancelListener(this);
	/** Listener群。これもステートのひとつ */
	NotificationListener lowBtListener = new LowBtListener(this);
	/** Listener群。これもステートのひとつ */
	NotificationListener lowPhsListener = new LowPhsListener(this);
	/** Listener群。これもステートのひとつ */
	NotificationListener lowBatteryListener = new LowBatteryListener(this);

	/**
	 * コンストラクタ。<br>
	 *
	 */
	BtAlarmController(){
		// do nothing
	}

	/**
	 * 唯一のインスタンスを取得する
	 */
	public static BtAlarmController getInstance() {
		return instance;
	}

	/**
	 * BCアラーム開始指示を行う。
	 * @param type タイプ
	 * @param repeat リピートするかどうか
	 */
	void sendStartAlarmRequest(final byte type, final boolean repeat) {
		AppLog.logDebugWithArgs("API called for sending. API:requestBcStartAlarm", type,repeat);
		// The result of BTCom's start request is passed to ErrorHandler.checkResult under the API
		// name.
		ErrorHandler.checkResult("requestBcStartAlarm", BTCom.getInstance().requestBcStartAlarm(type, repeat));
	}

	/**
	 * コントローラを初期化する。<br>
	 */
	public void init(Context context) {
		this.context = context;

		// AlertTypeの種類数分Booleanの配列を生成する
		this.activeReasons = new boolean[reasonCount];
		Arrays.fill(this.activeReasons, false);
		// ALARMアクション配送対象にする
		alarmIntent = new Intent(context , BTAlarmReceiver.class);
		// This base intent targets BTAlarmReceiver explicitly. The delay alarm uses a copy with
		// the delay action, so the two PendingIntents differ by action and can be cancelled
		// separately.
		alarmIntent.setAction(AlarmActionReceiver.BT_DISCONNECT_ALARM_ACTION);
	}

	/**
	 * 重複通信が発生した通知を受け取る
	 */
	public void onOverlapCall(String cgNumber, String cgSubAddress, String ctNumber, byte pi) {
		// An overlap call is one-shot: handleReason clears this flag after sending its alarm.
		setReasonActive(AlertType.OVERLAP_CALL, true);
	}

	/**
	 * Bluetoothの状態を受け取る。<br>
	 */
	public void onConnectionStateChanged(final ConnectionState state) {
		AppLog.logDebugWithArgs("called.", state);

		// Bluetooth再接続時は通知をキャンセルする。
		if(state.equals(ConnectionState.CONNECTED)){
			// Only CONNECTED has an effect: it cancels both pending alarms and removes the
			// disconnect notification. Other states are logged only.
			cancelSnoozeAlarm();
			cancelDelayAlarm();
			StatusBarNotifier.getInstance().cancelBtDisconnected();
		}
	}

	/**
	 * アラーム理由の状態を設定する
	 * @param reason
	 * @param active
	 */
	void setReasonActive(final AlertType reason, final boolean active) {
		AppLog.logDebugWithArgs("called.", reason,  active);

		// 理由の状態を設定する
		activeReasons[reason.ordinal()] = active;
		// 引数の理由より優先度の高い理由が設定されていなければアラーム/バイブ実行
		if (!hasHigherPriorityActive(reason)) {
			// Example: flags at ordinals 1 and 3 are set and ordinal 1 is cleared. Nothing before
			// ordinal 1 is set, so findNextActiveReason returns ordinal 3 and that alarm starts.
			// If no lower flag were set, the alarm would stop.
			if (active) {
				handleReason(reason);
			}
			else {
				final AlertType activeReason = findNextActiveReason(reason);
				if (activeReason != null) {
					handleReason(activeReason);
				}
				else {
					requestStopAlarm();
				}
			}
		}
	}

	/**
	 * Bluetoothが微弱であることを通知する
	 * @param state 状態
	 */
	public void setLowBtState(final boolean state) {
		// ステータスバーの通知
		if (state) {
			StatusBarNotifier.getInstance().setLowBtListener(this.lowBtListener);
		}
		else {
			StatusBarNotifier.getInstance().cancelLowBt();
		}
		// Clearing always reaches setReasonActive, while setting does only when call-quality
		// alarms are enabled. The status bar notice is shown either way.
		if (state == false || DialerSettings.getInstance().isCallQualityAlarmEnabled()) {
			setReasonActive(AlertType.LOW_BT, state);
		}
	}

	/**
	 * 引数の理由より優先度の高い理由があるかを確認するメソッド
	 * (理由の優先すべき項目の順番が変更された場合、当該メソッドの変更も伴う)
	 * @param reason
	 * @return 引数の理由より優先度の高い理由が登録されている場合（つまりTrue）
	 */
	boolean hasHigherPriorityActive(final AlertType reason) {
		boolean hasHigherPriority = false;
		// Checks ordinals 0 to reason-1. For ordinal 2, only flags 0 and 1 are checked, and the
		// scan stops at the first set flag.
		for (int i = 0; i < reason.ordinal(); i++) {
			if (activeReasons[i]) {
				hasHigherPriority = true;
				break;
			}
		}
		return hasHigherPriority;
	}

	/**
	 * 引数の理由より優先度の低い設定済み理由がないかを検索する
	 * @param reason
	 * @return 優先度の低い設定済み理由
	 */
	AlertType findNextActiveReason(final AlertType reason) {
		AlertType activeReason = null;
		// Checks only ordinals after the given reason and returns the first set one as an
		// AlertType, or null if none is set.
		for (int i = reason.ordinal() + 1; i < reasonCount; i++) {
			if (activeReasons[i]) {
				activeReason = AlertType.values()[i];
				break;
			}
		}
		return activeReason;
	}

	/**
	 * コントローラの状態をリセットする。<br>
	 */
	public void reset() {

		//初期化時にはまだメンバ変数には値が無いため、入れる
		if (activeReasons == null)
			activeReasons = new boolean[reasonCount];

		// AlertTypeの種類数分Booleanの配列に当然falseをセット
		Arrays.fill(this.activeReasons, false);
	}

	// phs通信状況が微弱の状態を設定をするメソッド
	public void setLowPhsState(final boolean state) {
		// ステータスバーの通知
		if (state) {
			StatusBarNotifier.getInstance().setLowPhsListener(this.lowPhsListener);
		}
		else {
			StatusBarNotifier.getInstance().cancelLowPhs();
		}
		// Same rule as for low Bluetooth: a set request needs the call-quality setting, while a
		// clear request always passes.
		if (state == false || DialerSettings.getInstance().isCallQualityAlarmEnabled()) {
			setReasonActive(AlertType.LOW_PHS, state);
		}
	}

	/**
	 * ALARMアクション受信通知を受け取り、
	 * 通知後の処理を行う。 
	 */
	public void onDisconnected() {
		// Stops the Bluetooth-side alarm first, then replaces the other status bar notices with a
		// disconnect notice.
		AppLog.logDebug("disconnected()");
		// アラームを停止
		requestStopAlarm();

		// 設定値を取得する
		int btAlarm = DialerSettings.getInstance().getBtAlarm();

		// アラーム通知設定処理
		if (btAlarm == 2) {
			// A setting of 2 selects the snooze form of the disconnect notification; any other
			// value selects the plain form.
			StatusBarNotifier.getInstance().setBtDisconnectSnoozeListener(this.disconnectListener);
		}
		else {
			StatusBarNotifier.getInstance().setBtDisconnectListener(this.disconnectListener);
		}
		StatusBarNotifier.getInstance().cancelCenterVoicemail();
		StatusBarNotifier.getInstance().cancelLowPhs();
		StatusBarNotifier.getInstance().cancelLowBt();
		StatusBarNotifier.getInstance().cancelLowBattery();

		// アラーム設定値が3以外の場合に通知を行う。
		if (btAlarm != 3) {
			// アラームを停止する
			AlertManager.getInstance().stopAlarm();
			// When the setting is not 3, the local alarm stops and the disconnect check is posted
			// to the UI thread once, immediately.
			postSnoozeCheck();

			// 繰り返しアラームは設定値が2の場合のみ起動する。
			if(btAlarm == 2){
				final long time = DialerSettings.getInstance().getBtDisconnectedTimePolling();
				// Example: a polling value of 60000 ms makes the first firing 60 s from now in
				// elapsed time, then repeats every 60 s and wakes the device.
				final long alarmTime = SystemClock.elapsedRealtime() + time;

				// Request code 0, flags 0 and the base intent match what cancelSnoozeAlarm
				// rebuilds, which lets AlarmManager find and cancel this alarm.
				final PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, 0, this.alarmIntent, 0);
				// アラームの起動
				this.snoozeAlarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
				this.snoozeAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmTime, (int)time, alarmPendingIntent);
				// Without this registration, the rebroadcast actions would not reach
				// AlarmActionReceiver, and snoozeCount would never advance.
				registerAlarmReceiver();
			}
		}
	}

	/**
	 * アラームを再生する
	 * @param reason
	 */
	void handleReason(final AlertType reason) {
		// Any running Bluetooth-side alarm is stopped before a new one is requested.
		requestStopAlarm();
		switch (reason) {
			case LOW_PHS:
				// The signal-quality alarms repeat, and their flags stay set until a setter or a
				// notification listener clears them.
				sendStartAlarmRequest(CommonDefine.ALARM_PHS_QUALITY, true);
				break;

			case LOW_BT:
				sendStartAlarmRequest(CommonDefine.ALARM_BT_LINK, true);
				break;

			case LOW_BATTERY:
				// With a CallController activity, low battery is sent to the Bluetooth side
				// without repeat. Otherwise it is played locally: the sound only when not in a
				// call, and the vibration always.
				if (CallController.getInstance().hasActivity()) {
					sendStartAlarmRequest(CommonDefine.ALARM_BATTERY, false);
				}
				else {
					// 通話中でなければアラームを再生する
					if (!PhoneCallHelper.isInCall(context)) {
						AlertManager.getInstance().playAlarm(R.raw.low_battery_alarm);
					}
					// バイブを実施する。
					AlertManager.getInstance().vibrate(context.getString(R.string.vibration_pattern_low_battery_alarm), false);
				}

				// Low battery is one-shot, so its flag is cleared right after handling and cannot
				// block lower reasons later.
				activeReasons[reason.ordinal()] = false;
				break;

			case OVERLAP_CALL:
				// 重複通信
				sendStartAlarmRequest(CommonDefine.ALARM_OVERLAP_CALL, false);
				activeReasons[reason.ordinal()] = false;
				break;
			default:
				AppLog.logDebugWithArgs("called.", reason);
				break;
		}
	}

	/**
	 * 電池残量が微弱であることを通知する
	 * @param low 微弱か否か
	 */
	public void setLowBatteryState(final boolean low) {
		// ステータスバーの通知
		if (low) {
			StatusBarNotifier.getInstance().setLowBatteryListener(this.lowBatteryListener);
		}
		else {
			StatusBarNotifier.getInstance().cancelLowBattery();
		}
		// Unlike the Bluetooth and PHS setters, no setting gates this call.
		setReasonActive(AlertType.LOW_BATTERY, low);
	}

	/**
	 * Bluetooth切断状態の場合、
	 * 遅延後にALARMアクション受信通知を受け取る。 
	 */
	public void scheduleDelayedDisconnect() {
		AppLog.logDebug("disconnectedDelay()");
		final long delay = DialerSettings.getInstance().getBtDisconnectedTimeDelay();
		// 最後に切断してから切断判定する為のディレイ時間
		final long alarmTime = SystemClock.elapsedRealtime() + delay;

		// A copy of alarmIntent with the delay action, so this one-shot alarm stays distinct from
		// the repeating alarm.
		final PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(this.alarmIntent).setAction(AlarmActionReceiver.BT_DISCONNECT_DELAY_ACTION), 0);
		// アラームの起動
		this.delayAlarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// One-shot and device-waking. When it fires, AlarmActionReceiver's delay branch calls
		// cancelDelayAlarm and then onDisconnected.
		this.delayAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmTime, alarmPendingIntent);
		registerAlarmReceiver();
	}

	/**
	 * Registers the receiver for both alarm actions, once.
	 */
	void registerAlarmReceiver() {
		// Both alarms call this method, and the flag keeps the same receiver from being registered
		// a second time.
		if (!alarmReceiverRegistered) {
			IntentFilter alarmFilter = new IntentFilter(AlarmActionReceiver.BT_DISCONNECT_ALARM_ACTION);
			alarmFilter.addAction(AlarmActionReceiver.BT_DISCONNECT_DELAY_ACTION);
			context.registerReceiver(alarmReceiver, alarmFilter);
			alarmReceiverRegistered = true;
		}
	}

	/**
	 * ALARMアクション受信通知を受け取り、
	 * 処理対象通知であるかの判定処理を行う。（特定のアラームが走っているかチェック）
	 */
	public void checkDelayedDisconnect() {
		AppLog.logDebug("disconnectedAlarmCheck()");
		// A non-null manager means the delay alarm is still pending. The disconnect is then
		// handled now, and the alarm is cancelled so it does not fire again later.
		if(this.delayAlarmManager != null){
			// アラーム起動中の場合はアラームを停止する
			cancelDelayAlarm();
			// 切断処理を行う。
			onDisconnected();
		}
	}

	/**
	 * リピートアラームを停止する
	 */
	public void cancelSnoozeAlarm() {
		// A null manager means no repeating alarm is set, so the call does nothing. Cancelling
		// also resets the firing count to 0.
		if(this.snoozeAlarmManager != null){
			AppLog.logDebugWithArgs("BTR", "stop snoozeAlarm!! : ");
			// 停止アラームの取得
			PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, 0, this.alarmIntent, 0);
			this.snoozeAlarmManager.cancel(alarmPendingIntent);
			this.snoozeAlarmManager = null;
			snoozeCount = 0;
		}
	}

	/**
	 * 遅延アラームを停止する
	 */
	public void cancelDelayAlarm() {
		if(this.delayAlarmManager != null){
			AppLog.logDebugWithArgs("BTR", "stop delayAlarm!! : ");
			// 停止アラームの取得
			PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(this.alarmIntent).setAction(AlarmActionReceiver.BT_DISCONNECT_DELAY_ACTION), 0);
			this.delayAlarmManager.cancel(alarmPendingIntent);
			this.delayAlarmManager = null;
		}
	}

	/**
	 * Bluetooth切断時の処理をUIスレッドで実行する。<br>
	 */
	void postSnoozeCheck() {
		// UiDispatcher runs BtDisconnectAlarm directly when already on the main thread and posts
		// it otherwise. SafeRunnable reports anything it throws.
		UiDispatcher.runOnUiThread(context, new BtDisconnectAlarm(this));
	}

	/**
	 * アラーム停止リクエストを送信する
	 */
	void requestStopAlarm() {
		AppLog.logDebug("API called for sending. API:requestBcStopAlarm");
		BTCom.getInstance().requestBcStopAlarm();
	}
}
