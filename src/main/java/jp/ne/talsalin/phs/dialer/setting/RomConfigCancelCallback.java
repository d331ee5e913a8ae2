/*
 * Cancel action for the ROM configuration progress dialog: while a request is still pending, it
 * stops the timeout timer and detaches the listener.
 */
package jp.ne.talsalin.phs.dialer.setting;

import jp.ne.talsalin.phs.dialer.util.Callback;

class RomConfigCancelCallback implements Callback{
	private final RomConfigDialog owner;
	RomConfigCancelCallback(final RomConfigDialog owner) {
		this.owner = owner;
	}
	@Override
	public void execute() {
		if(owner.timer != null){
			owner.timer.cancel();
			owner.timer = null;
			TestModeController.getInstance().setListener(null);
		}
	}
}
