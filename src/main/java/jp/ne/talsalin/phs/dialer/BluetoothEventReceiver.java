/*
 * Broadcast receiver registered by BTService that routes system events to the app's singletons.
 * Screen and unlock events drive the widget controller and can bring the phone activity forward;
 * adapter on/off and bond changes go to the connection manager; SCO audio and connection changes
 * go to the call controller; and the wired headset plug state is recorded. An exception from any
 * handler is caught and shown as a toast.
 */
package jp.ne.talsalin.phs.dialer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.ne.talsalin.phs.dialer.phone.CallController;
import jp.ne.talsalin.phs.dialer.phone.PhoneCallHelper;
import jp.ne.talsalin.phs.dialer.setting.BluetoothStateManager;
import jp.ne.talsalin.phs.dialer.util.AppLog;
import jp.ne.talsalin.phs.dialer.widget.BtAlarmController;
import jp.ne.talsalin.phs.dialer.widget.WidgetController;

class BluetoothEventReceiver extends BroadcastReceiver {

	final BTService service;

	BluetoothEventReceiver(BTService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		AppLog.logDebugWithArgs("action = ", action);
		try {
			WidgetController widget = WidgetController.getInstance();
			// USER_PRESENT arrives after the keyguard is dismissed, so the widget resumes without
			// a lock check.
			if (action.equals(Intent.ACTION_USER_PRESENT)) {
				widget.onScreenOn();

			} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
				// With the keyguard still up, screen-on leaves the widget paused and waits for
				// USER_PRESENT.
				if (!BluetoothStateManager.getInstance().isKeyguardLocked()) {
					widget.onScreenOn();
				}

			} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				widget.onPause();
				// The phone activity is brought forward on screen off unless a call is active or
				// it is already on top.
				if (!PhoneCallHelper.isInCall(context) && !BluetoothStateManager.getInstance().isPhoneActivityOnTop()) {
					CallController.getInstance().showPhoneActivity();
				}

			} else if (action
					.equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
				// The default of -1 matches no case below, so an intent without the extra is only
				// logged.
				int state = intent
						.getIntExtra("android.bluetooth.adapter.extra.STATE",
								-1);
				AppLog.logDebugWithArgs("state = ", state);
				// Transitional states such as turning on or turning off fall through without
				// action.
				switch (state) {
				case BluetoothAdapter.STATE_ON:
				case BluetoothAdapter.STATE_OFF:
					// Bluetooth-OnからOff。又はOffからOn。
					BTConnManager.getInstance().onBluetoothStateChanged();
					break;
				}
				// The snooze alarm is cancelled only once the adapter is fully off.
				if (state == BluetoothAdapter.STATE_OFF) {
					BtAlarmController.getInstance().cancelSnoozeAlarm();
				}

			} else if (action
					.equals("android.media.ACTION_SCO_AUDIO_STATE_UPDATED")) {
				AppLog.logDebug("ACTION_SCO_AUDIO_STATE_UPDATED");
				CallController.getInstance().onScoAudioChanged();

			} else if (action
					.equals("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED")) {
				int state = intent.getIntExtra(
						"android.bluetooth.adapter.extra.CONNECTION_STATE",
						-1);
				AppLog.logDebugWithArgs("state = ", state);
				// state is only logged. onConnectionChanged runs for every connection change.
				CallController.getInstance().onConnectionChanged();

			} else if (action.equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG)) {
				// The plug extra is 1 when plugged in, and a missing extra reads as 0, which
				// counts as unplugged.
				boolean connected = intent.getIntExtra("state", 0) == 1;
				BluetoothStateManager.getInstance().setHeadsetPlugged(connected);

			} else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
				// Any bond change restarts the connection, whichever device it concerns.
				BTConnManager.getInstance().restartConnection();

			}
		} catch (Exception e) {
			ErrorHandler.showErrorToast(context, e);
		}
	}

}
