/*
 * Timer task that, when it fires, posts an UpdateListTask to the activity's UI thread, because
 * Timer tasks run on a background thread.
 */
package jp.ne.talsalin.phs.dialer;

import java.util.TimerTask;

import jp.ne.talsalin.phs.dialer.util.UiDispatcher;

class DiscoveryTimerTask extends TimerTask {
	
	final BTRouterSelectActivity activity;

	DiscoveryTimerTask(BTRouterSelectActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		UiDispatcher.runOnUiThread(this.activity, new UpdateListTask(this));
	}

}
