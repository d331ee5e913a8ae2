/*
 * Deletes history through CallLogDao.deleteByType, passing the stored position as its argument,
 * then refreshes the fragment so the list reloads.
 */
package jp.ne.talsalin.phs.dialer.calllog;

import jp.ne.talsalin.phs.dialer.util.Callback;

/**
 * 指定位置の履歴を削除する処理
 */
class CallLogDeleteCallback implements Callback {
	final CallLogFragment fragment;
	private final int position;
	CallLogDeleteCallback(final CallLogFragment fragment, final int position) {
		this.fragment = fragment;
		this.position = position;
	}

	@Override
	public void execute() {
		CallLogDao.getInstance().deleteByType(position);
		fragment.refresh();
	}
}
