package jp.ne.talsalin.phs.dialer.calllog;

import jp.ne.talsalin.phs.dialer.util.Callback;

/**
 * 選択した履歴(グループ)を削除する処理
 */
class CallLogClearCallback implements Callback {
	final CallLogFragment fragment;
	CallLogClearCallback(final CallLogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void execute() {
		int i = 0;

		// childCount 0 means a single-entry group, so only selectedEntry is deleted. Otherwise the
		// first childCount entries of groupChildren are deleted, and types 8 and above go to
		// deleteExtendedEntry.
		if (fragment.childCount == 0) {
			if (fragment.selectedEntry.getType() >= 8) {
				CallLogDao.getInstance().deleteExtendedEntry(fragment.selectedEntry.getId());
			} else {
				CallLogDao.getInstance().deleteEntry(fragment.selectedEntry.getId());
			}
		} else {
			for (i = 0; i < fragment.childCount; i++) {
				if (((CallLogEntry) fragment.groupChildren.get(i)).getType() >= 8) {
					CallLogDao.getInstance().deleteExtendedEntry(((CallLogEntry) fragment.groupChildren.get(i)).getId());
				} else {
					CallLogDao.getInstance().deleteEntry(((CallLogEntry) fragment.groupChildren.get(i)).getId());
				}
			}
		}
		fragment.refresh();

	}
}
