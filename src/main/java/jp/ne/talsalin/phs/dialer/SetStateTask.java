package jp.ne.talsalin.phs.dialer;

import jp.ne.talsalin.phs.dialer.phone.CallController;

/**
 * Runnable that passes value and enabled, fixed at construction, to
 * CallController.notifyCallEnded.
 */
class SetStateTask implements Runnable {
	
	final BTConnManager owner;
	private final short value;
	private final boolean enabled;

	SetStateTask(BTConnManager owner, short value, boolean enabled) {
		this.owner = owner;
		this.value = value;
		this.enabled = enabled;
	}

	@Override
	public void run() {
		CallController.getInstance().notifyCallEnded(value, enabled);
	}

}
