/*
 * Dialog button listener that renames a group. On click it reads the current text of the held
 * EditText, passes it as it is, empty or not, to ContactManager with the group id, and then makes
 * the activity reload the list.
 */
package jp.ne.talsalin.phs.dialer.contacts;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * グループ名変更
 */
class GroupRenameListener implements DialogInterface.OnClickListener {

	final GroupEditActivity activity;
	private final EditText editText;
	private final GroupData group;

	GroupRenameListener(final GroupEditActivity activity,
			final EditText editText, final GroupData group) {
		this.activity = activity;
		this.editText = editText;
		this.group = group;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		String name = editText.getText().toString();
		ContactManager.getInstance().renameGroup(group.getId(), name);
		activity.reload();
	}

}
