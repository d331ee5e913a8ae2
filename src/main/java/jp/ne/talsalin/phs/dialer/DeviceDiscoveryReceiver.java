/*
 * Forwards Bluetooth discovery broadcasts to BTRouterSelectActivity. A found device is added or
 * updated, a name change refreshes that device's view, and a bond state change rebuilds the list.
 */
package jp.ne.talsalin.phs.dialer;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class DeviceDiscoveryReceiver extends BroadcastReceiver {

	final BTRouterSelectActivity activity;

	DeviceDiscoveryReceiver(BTRouterSelectActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// These are separate ifs, but an intent has a single action, so at most one branch runs.
		if (BluetoothDevice.ACTION_FOUND.equals(action)) {
			BluetoothDevice newDevice = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			activity.addOrUpdateDevice(newDevice);
		}

		if (BluetoothDevice.ACTION_NAME_CHANGED.equals(action)) {
			BluetoothDevice updatedDevice = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			activity.updateDeviceView(updatedDevice);
		}

		if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
			activity.refreshList();
		}
	}

}
