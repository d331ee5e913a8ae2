/*
 * Keeps the connection state of a Bluetooth router link, runs a ConnectThread to reach the router,
 * and serves as BTCom's listener. BTCom callbacks are logged and then wrapped in small Runnables
 * posted through UiDispatcher.runOnUiThread. Those Runnables read and write this object's
 * package-private fields (state, confSyncInfo, context) and call setState or handleBtEvent.
 * setState is where transitions fan out: it clears conf sync data, ends calls, starts or stops the
 * connect thread, and notifies the widget and alarm controllers. initialize must run first,
 * because it stores the Context that setState and the callback posts use and it registers this
 * object with BTCom. A typical connect goes DISCONNECTED, then a CONNECTING event, then a
 * connected event that sends a conf sync request, and finally the reply, which sets CONNECTED.
 */
package jp.ne.talsalin.phs.dialer;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.prilevio.btrouter.BTCom;
import com.prilevio.btrouter.BTComListener;
import com.prilevio.btrouter.CommonDefine;
import com.prilevio.btrouter.ConfSyncInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import jp.ne.talsalin.phs.dialer.phone.CallController;
import jp.ne.talsalin.phs.dialer.setting.AudioGainSetting;
import jp.ne.talsalin.phs.dialer.setting.BluetoothStateManager;
import jp.ne.talsalin.phs.dialer.setting.DialerSettings;
import jp.ne.talsalin.phs.dialer.setting.TestModeController;
import jp.ne.talsalin.phs.dialer.util.AppLog;
import jp.ne.talsalin.phs.dialer.util.UiDispatcher;
import jp.ne.talsalin.phs.dialer.widget.BtAlarmController;
import jp.ne.talsalin.phs.dialer.widget.WidgetController;

/**
 * Bluetooth Routerとの接続状態を管理し、BTComからのコールバックを
 * UIスレッドに振り分ける。
 */
public class BTConnManager implements BTComListener {
	/**
	 * Created eagerly when the class loads; initialize registers this same object with BTCom, so
	 * the callbacks land here.
	 */
	private static BTConnManager instance = new BTConnManager();

	/**
	 * Set by the first initialize call and null before it. setState's wake lock path and
	 * openRouterSettings dereference it, and each callback passes it to UiDispatcher.
	 */
	Context context;
	/**
	 * Either null or the thread last started by startConnectThread; stopConnectThread and
	 * connectTo interrupt it and drop the reference.
	 */
	ConnectThread connectThread;

	private boolean initialized = false;

	/**
	 * Cached result of BluetoothStateManager.isBluetoothEnabled, refreshed by initialize,
	 * onBluetoothStateChanged and refreshState. handleBtEvent reads it to choose between
	 * DISCONNECTED and DISABLED_BT without asking again.
	 */
	boolean bluetoothEnabled = false;
	/**
	 * Null means no router is known yet. Entering DISCONNECTED with null triggers
	 * loadRouterAddress, and setState starts the connect thread only if an address is known after
	 * that.
	 */
	String routerAddress = null;

	/**
	 * Set by ConfSyncRunnable from the router's reply, and cleared when the state leaves CONNECTED
	 * for DISABLED_BT or DISCONNECTED.
	 */
	ConfSyncInfo confSyncInfo = null;

    /**
     * Starts as DISABLED_BT. With Bluetooth off, initialize therefore causes no transition and no
     * widget or alarm notice; with Bluetooth on, it moves to DISCONNECTED and starts connecting if
     * a router is found.
     */
    ConnectionState state = ConnectionState.DISABLED_BT;
    /**
     * Equals state until the first change; after that it holds the state before the latest real
     * transition.
     */
    ConnectionState previousState = state;

	BTConnManager() {
	}

	public static BTConnManager getInstance() {
		return instance;
	}

	// Routerから報告されたBluetoothイベントを処理する。
	void handleBtEvent(byte evtType, byte resultCode) {
		// Reached from both reportUiBTStatus and responseUiBTStatus on the UI thread. Type 1 falls
		// back to DISCONNECTED or DISABLED_BT by bluetoothEnabled, 2 marks CONNECTING, 3 requests a
		// conf sync, others are ignored.
		switch (evtType) {
		case CommonDefine.BT_S_DISCONNECTED:
			if (bluetoothEnabled) {
				setState(ConnectionState.DISCONNECTED);
			} else {
				setState(ConnectionState.DISABLED_BT);
			}
			break;
		case CommonDefine.BT_S_CONNECTING:
			setState(ConnectionState.CONNECTING);
			break;
		case CommonDefine.BT_S_CONNECTED:
			// The state is not changed here; ConfSyncRunnable sets CONNECTED once the router
			// answers this sync request.
			sendConfSync();
			break;
		default:
			break;
		}
	}

	/**
	 * The body runs once. initialized is set last, so a call that throws part way leaves it false
	 * and the next call retries the whole setup.
	 */
	public void initialize(Context context) {
		if (!initialized) {
			AppLog.logDebugWithArgs("called.", context);
			this.context = context;

			BTCom btCom = BTCom.getInstance();
			btCom.initialize(context);
			// Registered before requestBcInitialize so that replies to that request find a
			// listener.
			btCom.setBTComListener(instance);

			File soundDir = context.getFilesDir();
			File ipAddrDir = context.getFilesDir();
			// The six ids are passed by position, so their order is part of the request.
			int[] audioResourceIdArray = { R.raw.hold_bgm,
					R.raw.low_bt_quality_alarm, R.raw.low_phs_quality_alarm,
					R.raw.low_battery_alarm, R.raw.overlap_call_alarm,
					R.raw.voicemail_guide, };
			AudioGainSetting audioGainSetting = DialerSettings.getInstance()
					.getAudioGain();
			boolean autoConnModel = DialerSettings.getInstance()
					.isAutoConnectModel();

			AppLog
					.logDebugWithArgs(
							"API called for sending. API:requestBcInitialize",
							soundDir, ipAddrDir, audioGainSetting,
							autoConnModel);
			// Gain values and enable flags come from the stored AudioGainSetting and are sent in
			// this fixed order, together with the auto connect flag.
			int result = btCom
					.requestBcInitialize(
							audioResourceIdArray,
							new String[] { soundDir.toString(),
									ipAddrDir.toString() },
							audioGainSetting.gainLevel,
							audioGainSetting.micGainEnabled,
							audioGainSetting.speakerGainEnabled,
							audioGainSetting.echoCancelEnabled,
							audioGainSetting.noiseSuppressEnabled,
							audioGainSetting.micGains,
							audioGainSetting.speakerGains,
							audioGainSetting.sidetoneGains,
							autoConnModel);
			ErrorHandler.checkResult(
					"requestBcInitialize", result);

			BluetoothStateManager bluetoothManager = BluetoothStateManager
					.getInstance();
			// Seeds the cached flag, and the setState call below picks the first state from it.
			bluetoothEnabled = bluetoothManager.isBluetoothEnabled();
			if (bluetoothEnabled) {
				setState(ConnectionState.DISCONNECTED);
			} else {
				setState(ConnectionState.DISABLED_BT);
			}

			initialized = true;
		}
	}

	/**
	 * Stores the address even when the state is not DISCONNECTED; setState then uses it at the
	 * next transition into DISCONNECTED instead of looking one up.
	 */
	public void connectTo(String routerAddress) {
		this.routerAddress = routerAddress;

		if (state.equals(ConnectionState.DISCONNECTED)) {
			// A live thread is interrupted and dropped first, because startConnectThread would
			// otherwise leave a running thread in place.
			if (connectThread != null) {
				connectThread.interrupt();
				connectThread = null;
			}
			startConnectThread();
		}
	}

	/**
	 * Passing the current state does nothing, so listeners hear of each change once.
	 */
	void setState(ConnectionState newState) {
		AppLog.logDebugWithArgs("called.", state, newState);

		if (!state.equals(newState)) {
			previousState = state;
			state = newState;

			// Cleanup depends on the target. Losing Bluetooth calls onConnectedToDisabled, while a
			// plain drop takes a wake lock and calls onConnectedToDisconnected.
			if (previousState.equals(ConnectionState.CONNECTED)) {
				if (state.equals(ConnectionState.DISABLED_BT)) {
					confSyncInfo = null;
					onConnectedToDisabled();
				} else if (state.equals(ConnectionState.DISCONNECTED)) {
					confSyncInfo = null;
					// 接続状態からの場合だけWakeLockを取得する。
					PowerManager powerManager = (PowerManager) context
							.getSystemService(Context.POWER_SERVICE);
					PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                                PowerManager.PARTIAL_WAKE_LOCK, "BTPhsDialer");
					// The timed acquire lets Android release the lock after 20 * 1000 = 20000 ms,
					// so no release call is needed here.
					wakeLock.acquire(20 * 1000);
					onConnectedToDisconnected();
				}
			}

			if (previousState.equals(ConnectionState.DISCONNECTED)
					&& state.equals(ConnectionState.DISABLED_BT)) {
				// 切断状態の停止を通知する。
				BtAlarmController btAlarm = BtAlarmController.getInstance();
				btAlarm.checkDelayedDisconnect();
			}

			// Entering DISCONNECTED from any state retries the link. For example, CONNECTED to
			// DISCONNECTED first runs the cleanup above, then restarts the thread with the known
			// or newly loaded address.
			if (state.equals(ConnectionState.DISCONNECTED)) {
				if (routerAddress == null) {
					loadRouterAddress();
				}
				if (routerAddress != null) {
					startConnectThread();
				}
			}
			// CONNECTING is left out, so a running connect thread keeps going through the
			// CONNECTING step.
			if (state.equals(ConnectionState.DISABLED_BT)
					|| state.equals(ConnectionState.CONNECTED)) {
				stopConnectThread();
			}

			// set same state to WidgetController and BtAlarmController.
			WidgetController.getInstance().setBtState(newState);
			BtAlarmController.getInstance().onConnectionStateChanged(newState);
		}
	}

	/**
	 * セッションを切断する。
	 */
	public void releaseConnection() {
		AppLog
				.logDebug("API called for sending. API:requestBcBTConRelease");
		BTCom.getInstance().requestBcBTConRelease(CommonDefine.BTREL_POWER_OFF);
		// Clearing the address makes the next DISCONNECTED transition ask BluetoothStateManager
		// again instead of reusing the old router.
		routerAddress = null;
	}

	/**
	 * Idempotent: a second call while a thread runs starts nothing. A thread that has ended is
	 * replaced.
	 */
	void startConnectThread() {
		AppLog.logDebug("called.");
		if (connectThread == null || !connectThread.isAlive()) {
			connectThread = new ConnectThread(this);
			connectThread.start();
		}
	}

	/**
	 * Does nothing when no thread is held. interrupt only asks the thread to stop; this method
	 * does not wait for it to end.
	 */
	void stopConnectThread() {
		if (connectThread != null) {
			connectThread.interrupt();
			connectThread = null;
		}
	}

	void loadRouterAddress() {
		AppLog.logDebug("called.");
		BluetoothStateManager bluetoothStateManager = BluetoothStateManager
				.getInstance();
		// Overwrites routerAddress, with null when no router is found, so callers must test it
		// afterwards.
		routerAddress = bluetoothStateManager.findRouterAddress();
	}

	/**
	 * Reloads the address on every call. Settings are opened only when the state is DISCONNECTED,
	 * no router is found, and initialize has stored a context; in other states the reloaded
	 * address waits for the next DISCONNECTED transition.
	 */
	public void reconnect() {
        AppLog.logDebugWithArgs("called.", state, routerAddress, context);
		BTConnManager btConnManager = getInstance();

		btConnManager.loadRouterAddress();
		if (state.equals(ConnectionState.DISCONNECTED) && routerAddress == null) {
			if (context != null) {
                openRouterSettings();
            }
		}
	}

	/**
	 * Open router selection activity or Bluetooth settings.
	 */
	public void openRouterSettings() {
		// The DialerSettings flag chooses between the app's router selection screen and the system
		// Bluetooth settings. Both intents need FLAG_ACTIVITY_NEW_TASK because the stored context
		// need not be an Activity.
		if (DialerSettings.getInstance().isUseRouterSelectActivity()) {
			Intent intent = new Intent(context, BTRouterSelectActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} else {
			Intent intent = new Intent();
			intent.setAction("android.settings.BLUETOOTH_SETTINGS");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	public ConnectionState getState() {
		return state;
	}

	public ConfSyncInfo getConfSyncInfo() {
		return confSyncInfo;
	}

	// ----------------------------------------------------------------------
	// BTComListener
	// ----------------------------------------------------------------------
	@Override
	public void indicateUiAlerting() {
		// Each callback below logs its arguments, and most then wrap them in a Runnable posted
		// through UiDispatcher.runOnUiThread. None of them changes this object's fields on the
		// BTCom calling thread.
		AppLog
				.logDebug("API called for receiving. API:indicateUiAlerting");
		UiDispatcher.runOnUiThread(context, new AlertingRunnable(this));
	}

	@Override
	public void indicateUiCenterVm(boolean isCenterVm) {
		AppLog
				.logDebugWithArgs(
						"API called for receiving. API:indicateUiCenterVm", isCenterVm);
		UiDispatcher.runOnUiThread(context, new CenterVmRunnable(this, isCenterVm));
	}

	@Override
	public void indicateUiConnected() {
		AppLog
				.logDebug("API called for receiving. API:indicateUiConnected");
		UiDispatcher.runOnUiThread(context, new ConnectedRunnable(this));
	}

	@Override
	public void indicateUiLowBTLevel(boolean isLowBTLevel) {
		AppLog
				.logDebugWithArgs(
						"API called for receiving. API:indicateUiLowBTLevel", isLowBTLevel);
		UiDispatcher.runOnUiThread(context, new LowBtLevelRunnable(this, isLowBTLevel));
	}

	@Override
	public void indicateUiLowBat(boolean isLowBattery) {
		AppLog
				.logDebugWithArgs("API called for receiving. API:indicateUiLowBat",
						isLowBattery);
		UiDispatcher.runOnUiThread(context, new LowBatRunnable(this, isLowBattery));
	}

	@Override
	public void indicateUiMissedCall(ArrayList missedCalls) {
		AppLog
				.logDebugWithArgs(
						"API called for receiving. API:indicateUiMissedCall", missedCalls);
		UiDispatcher.runOnUiThread(context, new MissedCallRunnable(this, missedCalls));
	}

	@Override
	public void indicateUiOverlapCall(String bcCtChkID, String orgCallerNumber,
			String calledTelNumber, byte recMode) {
		AppLog
				.logDebugWithArgs("API called for receiving. API:indicateUiOverlapCall", bcCtChkID, orgCallerNumber, calledTelNumber, recMode);
		UiDispatcher.runOnUiThread(context, new OverlapCallRunnable(this, bcCtChkID,
				orgCallerNumber, calledTelNumber, recMode));
	}

	@Override
	public void indicateUiProgress() {
		AppLog
				.logDebug("API called for receiving. API:indicateUiProgress");
		UiDispatcher.runOnUiThread(context, new ProgressRunnable(this));
	}

	@Override
	public void indicateUiReset() {
		// Only logged; no Runnable is posted for a reset.
		AppLog
				.logDebug("API called for receiving. API:indicateUiReset");
	}

	@Override
	public void indicateUiTermCall(String bcCtChkID, String calledTelNumber,
			String calledName, byte recMode) {
		AppLog
				.logDebugWithArgs("API called for receiving. API:indicateUiTermCall", bcCtChkID, calledTelNumber, calledName, recMode);
		UiDispatcher.runOnUiThread(context, new TermCallRunnable(this, bcCtChkID,
				calledTelNumber, calledName, recMode));
	}

	@Override
	public void indicateUiVmGreetFinish() {
		AppLog
				.logDebug("API called for receiving. API:indicateUiVmGreetFinish");
		UiDispatcher
				.runOnUiThread(context, new VmGreetFinishRunnable( this));
	}

	// ----------------------------------------------------------------------
	public void onBluetoothStateChanged() {
        // If Bluetooth is on and the state is already DISCONNECTED, setState is a no-op, so no new
        // connect thread is started here.
        bluetoothEnabled = BluetoothStateManager.getInstance().isBluetoothEnabled();

        if (bluetoothEnabled) {
            setState(ConnectionState.DISCONNECTED);
        } else {
            setState(ConnectionState.DISABLED_BT);
            // Cleared after setState has stopped the thread, so turning Bluetooth back on looks
            // the router up again.
            routerAddress = null;
        }
    }

    /**
     * Unlike onBluetoothStateChanged, this leaves CONNECTING and CONNECTED alone while Bluetooth
     * stays enabled.
     */
    public void refreshState() {
        bluetoothEnabled = BluetoothStateManager.getInstance().isBluetoothEnabled();

        if (bluetoothEnabled) {
            if (state == ConnectionState.DISABLED_BT) {
                setState(ConnectionState.DISCONNECTED);
            }
        } else {
            if (state != ConnectionState.DISABLED_BT) {
                setState(ConnectionState.DISABLED_BT);
                routerAddress = null;
            }
        }
        // Runs even when no transition happened, so the widget is resynced to the current state.
        WidgetController.getInstance().setBtState(state);
    }

	/**
	 * Sends the device's local time with the location conf check flag; the reply comes back
	 * through responseUiConfSync.
	 */
	void sendConfSync() {
		boolean locConfCheck = DialerSettings.getInstance()
				.isLocConfCheck();
		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, so January (0) becomes 1 and December (11) becomes 12.
		int month = now.get(Calendar.MONTH) + 1;
		int day = now.get(Calendar.DAY_OF_MONTH);
		int hour = now.get(Calendar.HOUR_OF_DAY);
		int minute = now.get(Calendar.MINUTE);
		int second = now.get(Calendar.SECOND);

		AppLog
				.logDebugWithArgs("API called for sending. API:requestBcConfSync",
						locConfCheck, (short) year, (byte) month,
						(byte) day, (byte) hour, (byte) minute,
						(byte) second);
		// Month, day, hour, minute and second all fit in a byte (the largest is 59), and the year
		// fits in a short up to 32767.
		int result = BTCom
				.getInstance()
				.requestBcConfSync(
						locConfCheck,
						(short) year,
						(byte) month,
						(byte) day,
						(byte) hour,
						(byte) minute,
						(byte) second);
		ErrorHandler.checkResult("requestBcConfSync", result);
	}

	/**
	 * Same steps as onConnectedToDisconnected except the last: losing Bluetooth tells
	 * BtAlarmController at once instead of scheduling a delayed disconnect.
	 */
	void onConnectedToDisabled() {
		// call related.
		CallController.getInstance().endCall();
		DialerSettings.getInstance().notifyDisconnected();
		TestModeController.getInstance().onBluetoothDisconnected();
		WidgetController.getInstance().reset();
		BtAlarmController.getInstance().onDisconnected();
	}

	void onConnectedToDisconnected() {
		// call related
		CallController.getInstance().endCall();
		DialerSettings.getInstance().notifyDisconnected();
		TestModeController.getInstance().onBluetoothDisconnected();
		WidgetController.getInstance().reset();
		// This scheduling pairs with setState calling checkDelayedDisconnect when DISCONNECTED
		// later becomes DISABLED_BT.
		BtAlarmController.getInstance().scheduleDelayedDisconnect();
	}

	/**
	 * Unlike connectTo, this ignores the current state. Any thread is stopped and a new one is
	 * started if a router is found; if none is found, the thread stays stopped.
	 */
	public void restartConnection() {
		stopConnectThread();
		loadRouterAddress();
		if (routerAddress != null) {
			startConnectThread();
		}
	}

	/**
	 * Only logged.
	 */
	@Override
	public void reportTestResult(String testResponse) {
		AppLog
				.logDebugWithArgs("API called for receiving. API:reportTestResult", testResponse);
	}

	@Override
	public int reportUiBTStatus(byte evtType, byte resultCode) {
		AppLog
				.logDebugWithArgs("API called for receiving. API:reportUiBTStatus", evtType, resultCode);
		UiDispatcher.runOnUiThread(context, new BtStatusReportRunnable(this, evtType, resultCode));
		// Returns 0 at once; the event is handled later, when the posted Runnable runs.
		return 0;
	}

	@Override
	public void reportUiPhsQuality(boolean isPoor) {
		AppLog
				.logDebugWithArgs("API called for receiving. API:reportUiPhsQuality", isPoor);
		UiDispatcher.runOnUiThread(context, new PhsQualityRunnable(this, isPoor));
	}

	@Override
	public void reportUiPhsStatus(byte ismiStatus, byte phsZoneStatus,
			byte antLevel) {
		AppLog
				.logDebugWithArgs(
						"API called for receiving. API:reportUiPhsStatus", ismiStatus, phsZoneStatus, antLevel);
		UiDispatcher.runOnUiThread(context, new PhsStatusReportRunnable(this, ismiStatus,
				phsZoneStatus, antLevel));
	}

	@Override
	public void reportUiRomConf() {
		AppLog
				.logDebug("API called for receiving. API:reportUiRomConf");
		UiDispatcher.runOnUiThread(context, new RomConfReportRunnable(this));
	}

	@Override
	public void reportUiTestInfo(String testInfo) {
		AppLog
				.logDebugWithArgs("API called for receiving. API:reportUiTestInfo", testInfo);
		UiDispatcher.runOnUiThread(context, new TestInfoRunnable(this, testInfo));
	}

	@Override
	public void requestUiRelease(short standbyNumber, boolean isDial) {
		AppLog
				.logDebugWithArgs("API called for receiving. API:requestUiRelease", standbyNumber, isDial);
		UiDispatcher.runOnUiThread(context, new ReleaseRequestRunnable(this, standbyNumber, isDial));
	}

	@Override
	public int responseUiBTStatus(byte evtType, byte resultCode) {
		AppLog
				.logDebugWithArgs("API called for receiving. API:responseUiBTStatus", evtType, resultCode);
		// Handled the same way as reportUiBTStatus, through handleBtEvent.
		UiDispatcher.runOnUiThread(context, new BtStatusResponseRunnable(this, evtType,
				resultCode));
		return 0;
	}

	@Override
	public void responseUiConfSync(ConfSyncInfo confSyncInfo) {
		AppLog
				.logDebugWithArgs("API called for receiving. API:responseUiConfSync", confSyncInfo);
		// This is the reply to sendConfSync; ConfSyncRunnable stores it and moves the state to
		// CONNECTED.
		UiDispatcher.runOnUiThread(context, new ConfSyncRunnable(this, confSyncInfo));
	}

	@Override
	public void responseUiFotaDownload(byte result) {
		AppLog
				.logDebugWithArgs("API called for receiving. API:responseUiFotaDownload", result);
		UiDispatcher.runOnUiThread(context, new FotaDownloadRunnable(this, result));
	}

	@Override
	public void responseUiFotaQuery(byte result,
			String firmwareVersion, String firmwareUrl, byte forceUpdate) {
		AppLog
				.logDebugWithArgs(
						"API called for receiving. API:responseUiFotaQuery", result, firmwareVersion, firmwareUrl, forceUpdate);
		UiDispatcher.runOnUiThread(context, new FotaQueryRunnable(this, result,
				firmwareVersion, firmwareUrl, forceUpdate));
	}

	@Override
	public void responseUiLocConf(byte confResult) {
		AppLog
				.logDebugWithArgs(
						"API called for receiving. API:responseUiLocConf", confResult);
		UiDispatcher.runOnUiThread(context, new LocConfRunnable(this, confResult));
	}

	@Override
	public void responseUiMicStatus(boolean isMute) {
		// The mute status is only logged.
		AppLog
				.logDebugWithArgs("API called for receiving. API:responseUiMicStatus", isMute);
	}

	@Override
	public void responseUiOrigination() {
		AppLog
				.logDebug("API called for receiving. API:responseUiOrigination");
		UiDispatcher.runOnUiThread(context, new PhoneStartTask(this));
	}

	@Override
	public void responseUiPhsStatus(byte ismiStatus, byte phsZoneStatus,
			byte antLevel) {
		AppLog
				.logDebugWithArgs(
						"API called for receiving. API:responseUiPhsStatus", ismiStatus, phsZoneStatus, antLevel);
		// The response and the report carry the same three values but go to
		// WidgetController.updateStatus and updateStatusQuietly respectively.
		UiDispatcher.runOnUiThread(context, new PhsStatusResponseRunnable(this, ismiStatus,
				phsZoneStatus, antLevel));
	}

	@Override
	public void responseUiRelease() {
		AppLog
				.logDebug("API called for receiving. API:responseUiRelease");
		UiDispatcher.runOnUiThread(context, new ReleaseRunnable(this));
	}

	@Override
	public void responseUiRomConf(byte confResult) {
		AppLog
				.logDebugWithArgs(
						"API called for receiving. API:responseUiRomConf", confResult);
		UiDispatcher.runOnUiThread(context, new RomConfResponseRunnable(this, confResult));
	}

	@Override
	public void responseUiTelNumReg(byte bcRingGrpInfoRegType,
			byte resultData, String staNameorHomeTelnum,
			String cityNameorGoHomeTelnum) {
		AppLog.logDebugWithArgs(
				"API called for receiving. API:responseUiTelNumReg", bcRingGrpInfoRegType,
                resultData,
				staNameorHomeTelnum, cityNameorGoHomeTelnum);
		UiDispatcher.runOnUiThread(context, new TelNumRegRunnable(this, bcRingGrpInfoRegType, resultData,
				staNameorHomeTelnum, cityNameorGoHomeTelnum));
	}

	@Override
	public String toString() {
		return "BTConnManager[" + context + "," + state + "," + routerAddress
				+ "]";
	}
}
