/*
 * On the UI thread, finishes a HangupFlow that is still current, first answering the release
 * unless the user disconnected.
 */
package jp.ne.talsalin.phs.dialer.phone.call;

import jp.ne.talsalin.phs.dialer.phone.CallController;

class HangupFinishTask implements Runnable {
	
	final HangupDelayTask task;
	
	HangupFinishTask(HangupDelayTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		if (task.flow.isActive()) {
			if (!task.flow.userDisconnect) {
				CallController.getInstance().responseRelease();
			}
			
			task.flow.finishFlow();
		}
	}
	
}
