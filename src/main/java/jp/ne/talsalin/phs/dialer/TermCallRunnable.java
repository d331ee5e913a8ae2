/*
 * Packages an incoming call's numbers and pi byte as a task, so CallController.handleIncomingCall
 * runs on whichever thread executes it.
 */
package jp.ne.talsalin.phs.dialer;

import jp.ne.talsalin.phs.dialer.phone.CallController;

/**
 * Captures its arguments at construction, so handleIncomingCall later runs with the values given
 * when the task was created.
 */
class TermCallRunnable implements Runnable {
	
	final BTConnManager owner;
	private final String cgNumber;
	private final String cgSubAddress;
	private final String ctNumber;
	private final byte pi;

	TermCallRunnable(BTConnManager owner, String cgNumber, String cgSubAddress, String ctNumber, byte pi) {
		this.owner = owner;
		this.cgNumber = cgNumber;
		this.cgSubAddress = cgSubAddress;
		this.ctNumber = ctNumber;
		this.pi = pi;
	}

	@Override
	public void run() {
		// Arguments go in the constructor's order; nulls are passed on as given, and nothing here
		// checks them.
		CallController.getInstance().handleIncomingCall(cgNumber ,cgSubAddress, ctNumber, pi);
	}

}
