/*
 * Runs the call screen for outgoing and incoming calls. onCreate makes a FlowManager the listener
 * of CallController and gives it the two view containers and the intent's call data. It then
 * registers named flow states for either ACTION_CALL or the app's INCOMING action and starts the
 * first flow, after which FlowManager drives the screen and reports back through update. Lifecycle
 * callbacks manage a wake lock, lock-screen window flags, a phone-state listener and a proximity
 * sensor that blanks the screen. onFinishing undoes this wiring and releases a still-active call,
 * or reopens the main dialer if onCreate exited early.
 */
package jp.ne.talsalin.phs.dialer.phone;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.prilevio.btrouter.CommonDefine;

import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import jp.ne.talsalin.phs.dialer.BTPhsActivity;
import jp.ne.talsalin.phs.dialer.BaseActivity;
import jp.ne.talsalin.phs.dialer.BTConnManager;
import jp.ne.talsalin.phs.dialer.ConnectionState;
import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.phone.call.ActiveCallScreen;
import jp.ne.talsalin.phs.dialer.phone.call.CallingScreen;
import jp.ne.talsalin.phs.dialer.phone.call.FlowManager;
import jp.ne.talsalin.phs.dialer.phone.call.FlowViews;
import jp.ne.talsalin.phs.dialer.phone.call.HangupFlow;
import jp.ne.talsalin.phs.dialer.phone.call.IncomingCallController;
import jp.ne.talsalin.phs.dialer.phone.call.IncomingCallState;
import jp.ne.talsalin.phs.dialer.phone.call.OutgoingCallState;
import jp.ne.talsalin.phs.dialer.phone.call.ReleaseState;
import jp.ne.talsalin.phs.dialer.phone.call.VoicemailGreetingState;
import jp.ne.talsalin.phs.dialer.phone.call.VoicemailPlayState;
import jp.ne.talsalin.phs.dialer.phone.call.VoicemailRecordState;
import jp.ne.talsalin.phs.dialer.setting.DialerSettings;
import jp.ne.talsalin.phs.dialer.setting.ProximityThreshold;
import jp.ne.talsalin.phs.dialer.util.AppLog;
import jp.ne.talsalin.phs.dialer.util.DialogUtil;
import jp.ne.talsalin.phs.dialer.widget.PictoViewUpdater;
import jp.ne.talsalin.phs.dialer.widget.StatusBarNotifier;
import jp.ne.talsalin.phs.dialer.widget.WidgetController;

/**
 * Observes the FlowManager, which sends the string "modeInCall" to trigger
 * PhoneCallHelper.enterInCallMode, and listens to the proximity sensor.
 */
public class PhoneActivity extends BaseActivity implements SensorEventListener, Observer {

	/** FlowManagerクラス */
	FlowManager callStateManager = new FlowManager();

	/** 通話中画面用ステータスバー */
	PictoViewUpdater statusWidget;

	/** 電話の状態取得用 */
	TelephonyManager telephonyManager;

	/** センサーの状態取得用 */
	SensorManager sensorManager;

	/** 画面状態を保つためのアプリ用ロック */
	PowerManager.WakeLock wakeLock;

	/**
	 * Used for the screen-on checks in onPause and onResume and to create the wake lock.
	 */
	PowerManager powerManager;

	/** 音声出力を管理するためのクラス */
	AudioManager audioManager;

	int audioMode;

	/**
	 * Threshold from DialerSettings; a proximity reading at or below it counts as near.
	 */
	ProximityThreshold proximitySettings;

	/**
	 * onCreateでの初期化が最後まで完了したかどうかのフラグです。
	 */
	private boolean initialized = false;

	/**
	 * Set in onResume: wakeUp when the screen was off, keyguardLocked when the keyguard restricted
	 * input; acquireWakeLock reads wakeUp, and the next onPause clears both.
	 */
	boolean wakeUp = false;
	boolean keyguardLocked = false;

	/** 電話の状況の変化を受け取るためのリスナ */
	PhoneStateListener phoneListener = new PhoneStateCallback(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Registered before any early exit; finish and onFinishing reset it to null.
		CallController.getInstance().setActivity(this);

		audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
		audioMode = audioManager.getMode();

		View layout = getLayoutInflater().inflate(R.layout.call, null);
		DialogUtil.applyTypeface(layout);
		setContentView(layout);

		Intent intent = getIntent();
		// 画面起動のアクション情報
		String action = intent.getAction();

		// 発信番号
		String phoneNumber = PhoneCallHelper.normalizeNumber(PhoneCallHelper.getPhoneNumber(getIntent()));
		boolean bunkeiType = intent.getBooleanExtra("bunkeiType", false);

		// 着信番号
		String cgNumber = phoneNumber;
		// For incoming calls the caller number is the same normalized intent number; pi defaults
		// to 0 when the extra is absent.
		String cgSubAddressNumber = intent.getStringExtra("cgSubAddress");
		String ctNumber = intent.getStringExtra("ctNumber");
		Byte pi = intent.getByteExtra("pi", (byte)0);

		// 通話動作の管理
		CallController.getInstance().setListener(callStateManager);
		// FlowManager receives call events from CallController, holds this activity and reports
		// mode changes to update.
		callStateManager.setActivity(this);
		callStateManager.setObserver(this);

		// 通話動作の開始
		ViewGroup topViewLayout = (ViewGroup)findViewById(R.id.fLayout1);
		ViewGroup bottomViewLayout = (ViewGroup)findViewById(R.id.fLayout2);

		FlowViews flowViews = new FlowViews();
		flowViews.topView = topViewLayout;
		flowViews.bottomView = bottomViewLayout;

		// 電話状態のコントロールのＦＬＯＷマネージャーにInject
		callStateManager.setViews(flowViews);

		// An outgoing call without a connected Bluetooth link, or any launch while PhoneCallHelper
		// reports a call in progress, closes the screen with a toast. Both return before
		// initialized is set, so onFinishing takes its relaunch branch.
		if (BTConnManager.getInstance().getState() != ConnectionState.CONNECTED && Intent.ACTION_CALL.equals(action)) {
			DialogUtil.showToast(this, getString(R.string.bt_not_connected));
			this.finish();
			return;
		} else if (PhoneCallHelper.isInCall(this)) {
			// 排他処理
			DialogUtil.showToast(getApplicationContext(), getString(R.string.competition_message));
			// 終了通知
			this.finish();
			return;
		}

		// A false result is logged as StatusBarNotifier lacking a context; init gives it the
		// application context, and the screen closes the same way as the exits above.
		if (!StatusBarNotifier.getInstance().updateNotifications()) {
			AppLog.logDebug("Context on StatusBarNotifier Class is null...");
			StatusBarNotifier.getInstance().init(getApplicationContext());
			this.finish();
			return;
		}

		// 画面表示のコントロール
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// 電話の状態取得用オブジェクトの取得
		telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// 呼び出し状態のリスナを登録
		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);

		////////////////////////////////////////
		// 各フローの設定
		////////////////////////////////////////
		if (Intent.ACTION_CALL.equals(action)) {
			// Outgoing path: CallingScreen runs first, and the states under "alerting",
			// "connected" and "hangup" are reached by name through FlowManager; params are filled
			// before start() so they are in place when the first flow runs.
			callStateManager.getParams().put("phone_no", phoneNumber);
			callStateManager.getParams().put("bunkei_type", bunkeiType);

			AppLog.logDebugWithArgs("PhoneActivity is called. ", phoneNumber, bunkeiType);

			callStateManager.setStartFlow(new CallingScreen()); // 発信画面制御

			callStateManager.registerFlow("alerting", new OutgoingCallState());

			callStateManager.registerFlow("connected", new ActiveCallScreen());

			callStateManager.registerFlow("hangup", new HangupFlow());

			callStateManager.start();
		} else if ("jp.ne.talsalin.phs.dialer.intent.action.INCOMING".equals(action)) {
			// 着信時に必要な情報パラメータの設定
			callStateManager.getParams().put("cgNumber", cgNumber);
			// Incoming path: IncomingCallController runs first, with seven named states for
			// accept, connection, hangup, voicemail greeting, playback, recording and release. An
			// action matching neither branch starts no flow.
			callStateManager.getParams().put("cgSubAddress", cgSubAddressNumber);
			callStateManager.getParams().put("ctNumber", ctNumber);
			callStateManager.getParams().put("pi", pi);
			AppLog.logDebugWithArgs("PhoneActivity is incomming. ", cgNumber, cgSubAddressNumber, ctNumber, pi);

			callStateManager.setStartFlow(new IncomingCallController()); // 着信画面制御

			callStateManager.registerFlow("accept", new IncomingCallState());

			callStateManager.registerFlow("connected", new ActiveCallScreen());

			callStateManager.registerFlow("hangup", new HangupFlow());

			callStateManager.registerFlow("voicemail", new VoicemailGreetingState());

			callStateManager.registerFlow("vm_play", new VoicemailPlayState());

			callStateManager.registerFlow("vm_record", new VoicemailRecordState());

			callStateManager.registerFlow("release", new ReleaseState());

			callStateManager.start();
		}

		proximitySettings = DialerSettings.getInstance().getProximitySensorThreshold();
		sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		// Only the first proximity sensor is used; without one, no listener is registered and the
		// screen never blanks.
		List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_PROXIMITY);
		if (sensors.size() > 0) {
			Sensor sensor = sensors.get(0);
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
		}

		getWindow().setBackgroundDrawableResource(R.drawable.black);

		statusWidget = new PictoViewUpdater(this);

		// An incoming-call screen opened while CallController reports no active call is wound down
		// at once: endCall when the link is down, otherwise notifyCallEnded with a normal network
		// release code.
		if (!CallController.getInstance().isCallActive() && "jp.ne.talsalin.phs.dialer.intent.action.INCOMING".equals(action)) {
			if (BTConnManager.getInstance().getState() != ConnectionState.CONNECTED) {
				CallController.getInstance().endCall();
			} else {
				// 呼び出し処理開始
				CallController.getInstance().notifyCallEnded(CommonDefine.REL_NETWORK_NORMAL, false);
			}
		}
		// 初期化完了
		initialized = true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.phone_menu, menu);
		return true;
	}

	@Override
	public void update(Observable observable, Object data) {
		// Any other notification data is ignored.
		if ("modeInCall".equals(data)) {
			handleModeInCall();
		}
	}

	void handleModeInCall() {
		PhoneCallHelper.enterInCallMode(this);
	}

	void handleCallEnded() {
		PhoneCallHelper.exitInCallMode(this);
	}

	private void acquireWakeLock() {

		// A full wake lock is taken only when the screen was off at resume, in place of any lock an
		// earlier resume still holds. The window flags are always added so the call screen shows
		// over the keyguard.
		if (wakeUp) {
			if (wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
			}
			wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
					| PowerManager.ON_AFTER_RELEASE, "BTPhsDialer");
			wakeLock.acquire();
		}
		getWindow()
				.addFlags(
						WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
								| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
								| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

	}

	/**
	 * Undoes acquireWakeLock: releases the lock only if it is still held and clears the same three
	 * keyguard and screen-on window flags.
	 */
	private void releaseWakeLock() {

		if (wakeLock != null && (wakeLock.isHeld())) {
			wakeLock.release();
		}

		getWindow()
				.clearFlags(
						WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
								| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
								| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// While the proximity sensor reports the screen covered, no options menu is shown;
		// otherwise FlowManager decides its items.
		if (!WidgetController.getInstance().isScreenCovered()) {
			return callStateManager.prepareMenu(menu);
		} else {
			return false;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return callStateManager.selectMenuItem(item);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Key-up events go to the current flow first; onPause also routes a synthetic power key
		// through here.
		if (callStateManager.onKey(keyCode, event)) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * 画面離れが発生した際に関連リソースを解放します。
	 */
	@Override
	protected void onFinishing() {
		// Releases the wake lock, detaches this activity and the listener from CallController, and
		// leaves in-call mode; these steps run even after an early exit from onCreate.
		super.onFinishing();
		releaseWakeLock();
		CallController.getInstance().setActivity(null);
		CallController.getInstance().setListener(null);
		handleCallEnded();
		if (initialized) {
			StatusBarNotifier.getInstance().resetNotifications();
			// A call still active when the screen goes away is released with the smartphone-normal
			// code and its notification stopped, unless the current flow is already "hangup".
			if (CallController.getInstance().isCallActive()) {
				if (!callStateManager.getCurrentName().equals("hangup")) {
					CallController.getInstance().releaseCall(CommonDefine.REL_SMARTPHONE_NORMAL);
					StatusBarNotifier.getInstance().stopInCallNotification();
				}
			}

			// 電話の状態取得取得を解除する
			if (telephonyManager != null) {
				telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
			}
			if (sensorManager != null) {
				sensorManager.unregisterListener(this);
			}
			// Clears the covered state set by the proximity sensor in both managers so it does not
			// outlive this screen.
			WidgetController.getInstance().setScreenCovered(false);
			CallController.getInstance().setScreenCovered(false);
		} else {
			// Reached only when onCreate returned early; FLAG_ACTIVITY_NEW_TASK is required
			// because the dialer is started from the application context.
			AppLog.logDebug("start Dialer activity...");
			Intent intent = new Intent(getApplicationContext(), BTPhsActivity.class);
			intent.setAction("jp.ne.talsalin.phs.dialer.intent.action.AFTER_FORCE_FINISH");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getApplicationContext().startActivity(intent);
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Clears CallController's activity reference as soon as finishing is requested, which also
		// covers the early returns in onCreate.
		CallController.getInstance().setActivity(null);
	}

	@Override
	public void onPause() {
		super.onPause();

		boolean isScreenOn = powerManager.isScreenOn();

		// A pause after a resume that found the screen off or the keyguard locked only clears
		// those flags. Otherwise, if the screen is now off, a synthetic power-key release goes to
		// onKeyUp for FlowManager to handle; with the screen on, FlowManager.onPause runs.
		if (wakeUp || keyguardLocked) {
			wakeUp = false;
			keyguardLocked = false;
		} else if (!isScreenOn) {
			onKeyUp(KeyEvent.KEYCODE_POWER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_POWER));
		} else {
			callStateManager.onPause();
		}
		// WidgetController stops refreshing statusWidget while paused; onResume installs it again.
		WidgetController.getInstance().setWidgetRefresher(null);

		AppLog.logDebugWithArgs("isScreenOn :", isScreenOn);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Captured before acquireWakeLock, which takes a full wake lock only when this is true.
		wakeUp = !powerManager.isScreenOn();

		KeyguardManager keyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);

		keyguardLocked = keyguardManager.inKeyguardRestrictedInputMode();

		AppLog.logDebugWithArgs("wakeup :", wakeUp);
		acquireWakeLock();
		WidgetController.getInstance().setWidgetRefresher(statusWidget);

		// Volume keys then adjust the voice-call stream.
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		switch (event.sensor.getType()) {
		case Sensor.TYPE_PROXIMITY:
			AppLog.logVerboseWithArgs("called.", Arrays.toString(event.values));
			View view = findViewById(android.R.id.content);
			// With a threshold of 3, a reading of 0 or 3 is near: it blanks the content view, goes
			// fullscreen, closes the options menu and marks both managers covered. A reading of 5
			// restores everything.
			if (event.values[0] <= proximitySettings.threshold) {
				AppLog.logVerbose("near");
				view.setVisibility(View.INVISIBLE);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				WidgetController.getInstance().setScreenCovered(true);
				closeOptionsMenu();
				CallController.getInstance().setScreenCovered(true);
			} else {
				AppLog.logVerbose("far");
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				view.setVisibility(View.VISIBLE);
				WidgetController.getInstance().setScreenCovered(false);
				CallController.getInstance().setScreenCovered(false);
			}

			break;
		default:
			break;
		}

	}

}
