/*
 * Starts BTService after boot or package replacement and stops it on shutdown; other actions are
 * ignored.
 */
package jp.ne.talsalin.phs.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.ne.talsalin.phs.dialer.util.AppLog;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		AppLog.logDebugWithArgs("action:" , action);
		// The service is started without the manual extra, so onStartCommand skips reconnect and
		// the connection comes from start in onCreate.
		if (action.equals(Intent.ACTION_BOOT_COMPLETED)
				|| action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
			context.startService(new Intent(context, BTService.class));
		} else if (action.equals(Intent.ACTION_SHUTDOWN)) {
			context.stopService(new Intent(context, BTService.class));
		}
	}

}
