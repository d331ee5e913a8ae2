/*
 * Alerts on behalf of a BtAlarmController: it plays the disconnect alarm sound unless a call is
 * active, and vibrates in either case.
 */
package jp.ne.talsalin.phs.dialer.widget;

import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.phone.AlertManager;
import jp.ne.talsalin.phs.dialer.phone.PhoneCallHelper;

class BtDisconnectAlarm implements Runnable {
	
	final BtAlarmController owner;
	
	BtDisconnectAlarm(BtAlarmController owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		if (!PhoneCallHelper.isInCall(owner.context) ) {
			AlertManager.getInstance().playAlarm(R.raw.bt_disconnect_alarm);
		}
		// vibrate!
		AlertManager.getInstance().vibrate(owner.context.getString(R.string.vibration_pattern_bt_disconnected), false);
	}
}
