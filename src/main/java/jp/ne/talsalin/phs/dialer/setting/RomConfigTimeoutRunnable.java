package jp.ne.talsalin.phs.dialer.setting;

import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.util.DialogUtil;

/**
 * The listener and progress dialog are cleared every time. Only the error dialog, and cancelling
 * the timer, depend on the request still being pending.
 */
class RomConfigTimeoutRunnable implements Runnable {
	private final RomConfigTimeoutTask task;
	RomConfigTimeoutRunnable(final RomConfigTimeoutTask task) {
		this.task = task;
	}
	@Override
	public void run() {
		TestModeController.getInstance().setListener(null);
		if(this.task.owner.progressDialog != null){
			this.task.owner.progressDialog.dismiss();
		}
		// The timer is still set only when no result or cancel came first
		if(this.task.owner.timer != null){
			this.task.owner.timer.cancel();
			this.task.owner.timer = null;
			String message = this.task.owner.activity.getString(R.string.failed_rom_conf);
			DialogUtil.showErrorDialog(this.task.owner.activity,
					message, DialogUtil.defaultCallback);
		}
	}
}
