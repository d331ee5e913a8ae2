/*
 * Timeout task for one location-registration request. When it runs, it clears the owner's pending
 * slot, closes the progress dialog and shows the failure dialog.
 */
package jp.ne.talsalin.phs.dialer.setting;

import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.util.DialogUtil;

/**
 * Runs on the UI thread when the location-registration answer is due. It acts only while it is
 * still the owner's pending timeout, i.e. no answer, disconnect or newer request came first.
 */
class LocConfTimeoutRunnable implements Runnable {
	private final LocConfActivity owner;
	LocConfTimeoutRunnable(final LocConfActivity owner) {
		this.owner = owner;
	}
	@Override
	public void run() {
		// The test compares identity, not just non-null, so a stale task left over from an earlier
		// request does nothing.
		if (owner.timeout == this) {
			owner.timeout = null;
			owner.progressDialog.dismiss();
			DialogUtil.showErrorDialog(owner, owner.getString(R.string.loc_conf_failed), DialogUtil.defaultCallback);
		}
	}
}
