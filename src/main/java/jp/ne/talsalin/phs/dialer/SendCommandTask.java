package jp.ne.talsalin.phs.dialer;

import jp.ne.talsalin.phs.dialer.phone.CallController;

/**
 * Captures its arguments at construction, so handleIncomingCall later runs with the values given
 * when the task was created.
 */
class SendCommandTask implements Runnable {
	
	final BTConnManager owner;
	private final String deviceAddress;
	private final String command;
	private final String payload;
	private final byte code;

	SendCommandTask(BTConnManager owner, String deviceAddress, String command, String payload, byte code) {
		this.owner = owner;
		this.deviceAddress = deviceAddress;
		this.command = command;
		this.payload = payload;
		this.code = code;
	}

	@Override
	public void run() {
		CallController.getInstance().handleIncomingCall(deviceAddress ,command, payload, code);
	}

}
