/*
 * Posted to the UI thread on each blink tick; run makes the owner toggle its blink state.
 */
package jp.ne.talsalin.phs.dialer.contacts;

/**
 * 点滅の ON/OFF を切り替える
 */
class BlinkTask implements Runnable {
	final BlinkThread thread;

	BlinkTask(final BlinkThread thread) {
		this.thread = thread;
	}

	@Override
	public void run() {
		this.thread.owner.toggleBlink();
	}
}
