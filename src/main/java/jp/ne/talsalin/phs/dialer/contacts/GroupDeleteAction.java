/*
 * Callback that deletes the held group through ContactManager by its id and then makes the
 * activity reload, so the list shows the group gone.
 */
package jp.ne.talsalin.phs.dialer.contacts;

import jp.ne.talsalin.phs.dialer.util.Callback;

/**
 * グループ削除
 */
class GroupDeleteAction implements Callback {

	final GroupEditActivity activity;
	private final GroupData group;

	GroupDeleteAction(final GroupEditActivity activity, final GroupData group) {
		this.activity = activity;
		this.group = group;
	}

	@Override
	public void execute() {
		ContactManager.getInstance().deleteGroup(group.getId());
		activity.reload();
	}

}
