/*
 * Long-running service that wires up the dialer's Bluetooth handling. onCreate runs start, which
 * initialises the notifier, widget controller and connection manager, registers one
 * BluetoothEventReceiver for screen, Bluetooth, SCO audio and headset broadcasts, and connects
 * when a router address is found. onDestroy runs stop, which releases the connection and notifier
 * and unregisters that same receiver. An exception in either path is shown as an error toast
 * instead of escaping the lifecycle callback.
 */
package jp.ne.talsalin.phs.dialer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import jp.ne.talsalin.phs.dialer.setting.BluetoothStateManager;
import jp.ne.talsalin.phs.dialer.util.AppLog;
import jp.ne.talsalin.phs.dialer.widget.DialerWidget;
import jp.ne.talsalin.phs.dialer.widget.StatusBarNotifier;
import jp.ne.talsalin.phs.dialer.widget.WidgetController;

public class BTService extends Service {

	Context context;
	/**
	 * Created together with the service so that stop unregisters the exact instance that start
	 * registered.
	 */
	BluetoothEventReceiver receiver = new BluetoothEventReceiver(this);

	@Override
	public IBinder onBind(Intent intent) {
		// Started service only; binding is not supported.
		return null;
	}

	@Override
	public void onCreate() {
		AppLog.logDebug("called.");
		if (AppLog.isDebugLoggable()) {
			AppLog.logDebug("BTService.create.");
		}
		this.context = getApplicationContext();
		try {
			start();
		} catch (Exception e) {
			ErrorHandler.showErrorToast(context, e);
		}
	}

	@Override
	public void onDestroy() {
		AppLog.logDebug("called.");
		try {
			stop();
		} catch (Exception e) {
			ErrorHandler.showErrorToast(context, e);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AppLog.logDebugWithArgs("called.", intent, flags, startId);
		// Only starts sent through launch carry the manual extra, so a plain start or a sticky
		// restart with a null intent skips the reconnect.
		if (intent != null && intent.hasExtra("manual")) {
			BTConnManager.getInstance().reconnect();
		}
		// START_STICKY asks the system to recreate the service after its process is killed.
		return START_STICKY;
	}

	public static void launch(Context context) {
		AppLog.logDebugWithArgs("called.", context);
		Intent intent = new Intent(context, BTService.class);
		intent.putExtra("manual", true);
		context.startService(intent);
	}

	void start() {
		AppLog.logInfo("BTService started.");
		StatusBarNotifier.getInstance().init(context);
		StatusBarNotifier.getInstance().stopInCallNotification();
		WidgetController.getInstance().initialize(context);
		BTConnManager.getInstance().initialize(context);

		// register receivers
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_USER_PRESENT);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
		filter.addAction("android.media.ACTION_SCO_AUDIO_STATE_UPDATED");
		filter.addAction("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED");
		filter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		context.registerReceiver(receiver, filter);

		// bluetooth
		BluetoothStateManager.getInstance().requestHeadsetProxy();
		// When no router address is found, no connection is attempted here.
		String address = BluetoothStateManager.getInstance()
				.findRouterAddress();
		if (address != null) {
			BTConnManager.getInstance().loadRouterAddress();
			BTConnManager.getInstance().connectTo(address);
		}
		WidgetController.getInstance().setHomeRefresher(new DialerWidget());
	}

	void stop() {
		AppLog.logInfo("BTService stopped.");
		BTConnManager.getInstance().releaseConnection();
		StatusBarNotifier.getInstance().release();
		// Must pair with the registerReceiver call in start; unregistering a receiver that was
		// never registered throws, and onDestroy turns that into a toast.
		context.unregisterReceiver(receiver);
	}

}
