/*
 * Confirm action of the reject-number dialog. It reads the typed number from the dialog its owner
 * keeps, adds the number through ContactUtils and shows a toast only when the add succeeds.
 */
package jp.ne.talsalin.phs.dialer.setting;

import android.widget.EditText;

import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.contacts.ContactUtils;
import jp.ne.talsalin.phs.dialer.util.Callback;
import jp.ne.talsalin.phs.dialer.util.DialogUtil;

/**
 * Adds the number typed in the reject dialog to the reject list. ContactUtils shows why a number
 * is refused.
 */
class RejectNumberCallback implements Callback {
	private final SettingsScreen owner;
	RejectNumberCallback(final SettingsScreen owner) {
		this.owner = owner;
	}
	@Override
	public void execute() {
		// owner.rejectDialog must already hold the dialog on screen; SettingsScreen sets it when
		// it opens the dialog.
		EditText number = (EditText) owner.rejectDialog.findViewById(R.id.etRejectNumber);
		if (ContactUtils.addRejectNumber(number.getText().toString(), owner.context)) {
			DialogUtil.showToast(owner.context, owner.context.getString(R.string.reject_contacts_message));
		}
	}
}
