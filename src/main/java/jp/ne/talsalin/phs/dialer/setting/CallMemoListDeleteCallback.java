/*
 * Deletes the call memo at owner.menuInfo.position: it removes the database row by the item's id,
 * deletes the item's file, then refreshes the owner's list.
 */
package jp.ne.talsalin.phs.dialer.setting;

import jp.ne.talsalin.phs.dialer.db.MemoDao;
import jp.ne.talsalin.phs.dialer.util.Callback;

class CallMemoListDeleteCallback implements Callback{
	private final CallMemoListActivity owner;
	CallMemoListDeleteCallback(final CallMemoListActivity activity) {
		this.owner = activity;
	}
	@Override
	public void execute() {
		MemoDao.getInstance().deleteById(this.owner.items.get(this.owner.menuInfo.position).getId());
		this.owner.deleteFile(this.owner.items.get(this.owner.menuInfo.position).getFileName());
		this.owner.refreshList();
	}
}
