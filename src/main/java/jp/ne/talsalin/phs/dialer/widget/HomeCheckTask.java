/*
 * Redraws the widget view every time, and the home view only while BluetoothStateManager reports
 * home on top; a refresher that is not set is skipped.
 */
package jp.ne.talsalin.phs.dialer.widget;

import jp.ne.talsalin.phs.dialer.setting.BluetoothStateManager;
import jp.ne.talsalin.phs.dialer.util.AppLog;

class HomeCheckTask implements Runnable {
	final WidgetController controller;
	
	HomeCheckTask(WidgetController controller) {
		this.controller = controller;
	}
	
	@Override
	public void run() {
		if (controller.widgetRefresher != null) {
			controller.widgetRefresher.refresh(controller.context);
		}
		if (controller.homeRefresher != null) {
			boolean checkHome = BluetoothStateManager.getInstance().isHomeOnTop();
			if (checkHome) {
				controller.homeRefresher.refresh(controller.context);
			}
			// Logged only when a home refresher is registered.
			AppLog.logDebugWithArgs("checkHome = ", checkHome);
		}
	}
}
