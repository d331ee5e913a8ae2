/*
 * Defers the call-ended notice to the thread that runs the task; the cause code is kept as a short
 * and handed over unchanged.
 */
package jp.ne.talsalin.phs.dialer;

import jp.ne.talsalin.phs.dialer.phone.CallController;

/**
 * Runnable that passes cause and enabled, fixed at construction, to
 * CallController.notifyCallEnded.
 */
class ReleaseRequestRunnable implements Runnable {
	
	final BTConnManager owner;
	private final short cause;
	private final boolean enabled;

	ReleaseRequestRunnable(BTConnManager owner, short cause, boolean enabled) {
		this.owner = owner;
		this.cause = cause;
		this.enabled = enabled;
	}

	@Override
	public void run() {
		CallController.getInstance().notifyCallEnded(cause, enabled);
	}

}
