/*
 * Runs on the UI thread when the discovery timer fires: it stops the device search and, if no
 * device row was added, shows the no-device view.
 */
package jp.ne.talsalin.phs.dialer;

class UpdateListTask implements Runnable {

	final DiscoveryTimerTask task;

	UpdateListTask(DiscoveryTimerTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		task.activity.stopSearch();
		if (task.activity.deviceListLayout.getChildCount() == 0) {
			task.activity.deviceListLayout.addView(task.activity
					.createNoDeviceView());
		}
	}

}
