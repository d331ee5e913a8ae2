/*
 * Refreshes both registered views with the controller's context; postRefresh posts it to the UI
 * thread, and a refresher that is not set is skipped.
 */
package jp.ne.talsalin.phs.dialer.widget;

class ListenerNotifyTask implements Runnable {
	final WidgetController controller;
	
	ListenerNotifyTask(WidgetController controller) {
		this.controller = controller;
	}
	
	@Override
	public void run() {
		if (controller.widgetRefresher != null) {
			controller.widgetRefresher.refresh(controller.context);
		}
		if (controller.homeRefresher != null) {
			controller.homeRefresher.refresh(controller.context);
		}
	}
}
