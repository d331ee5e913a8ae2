/*
 * Receives the asynchronous result of BluetoothStateManager.requestHeadsetProxy() and writes the
 * headset proxy into the owner's headset field, which isHeadsetConnected() reads.
 */
package jp.ne.talsalin.phs.dialer.setting;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;

import jp.ne.talsalin.phs.dialer.util.AppLog;

class HeadsetProxyListener implements BluetoothProfile.ServiceListener {
    final BluetoothStateManager owner;
    HeadsetProxyListener(BluetoothStateManager owner) {
        this.owner = owner;
    }

    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy) {
        AppLog.logDebugWithArgs("called.", profile, proxy);
        // Only a HEADSET proxy is stored; other profiles are just logged.
        if (profile == BluetoothProfile.HEADSET) {
            owner.headset = (BluetoothHeadset) proxy;
        }
    }

    @Override
    public void onServiceDisconnected(int profile) {
        AppLog.logDebugWithArgs("called.", profile);
        // Cleared whatever the profile, since this listener is only registered for the headset
        // profile.
        owner.headset = null;
    }

}
