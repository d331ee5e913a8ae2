/*
 * Wraps the connected event as a task; CallController.onConnected runs on whichever thread
 * executes it, not when the task is built.
 */
package jp.ne.talsalin.phs.dialer;

import jp.ne.talsalin.phs.dialer.phone.CallController;

/**
 * Runnable that forwards the connected indication to CallController when run.
 */
class ConnectedRunnable implements Runnable {
	
	final BTConnManager owner;

	ConnectedRunnable(BTConnManager owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		CallController.getInstance().onConnected();
	}

}
