/*
 * When the ROM configuration limit runs out, this runs on the Timer's background thread and passes
 * a RomConfigTimeoutRunnable to UiDispatcher with the owner's activity.
 */
package jp.ne.talsalin.phs.dialer.setting;

import java.util.TimerTask;

import jp.ne.talsalin.phs.dialer.util.UiDispatcher;

class RomConfigTimeoutTask extends TimerTask {
	final RomConfigDialog owner;
	RomConfigTimeoutTask(final RomConfigDialog owner) {
		this.owner = owner;
	}
	@Override
	public void run() {
		UiDispatcher.runOnUiThread(owner.activity, new RomConfigTimeoutRunnable(this));
	}
}
