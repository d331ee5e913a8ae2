package jp.ne.talsalin.phs.dialer.contacts;

import android.content.DialogInterface;

/**
 * Dialog button listener whose click runs no action of its own; it keeps the GroupEditActivity it
 * was built with.
 */
class CancelClickListener implements DialogInterface.OnClickListener {

	final GroupEditActivity activity;

	CancelClickListener(final GroupEditActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// no-op
	}

}
