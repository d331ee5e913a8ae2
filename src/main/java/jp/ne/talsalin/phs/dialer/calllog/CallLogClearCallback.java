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
		// deleteCallLogById.
		if (fragment.childCount == 0) {
			if (fragment.selectedEntry.getHistoryClassification() >= HistoryClassification.THREEG_CALLING.getCode()) {
				CallLogDao.getInstance().deleteCallLogById(fragment.selectedEntry.getId());
			} else {
				CallLogDao.getInstance().deleteHistory(fragment.selectedEntry.getId());
			}
		} else {
			for (i = 0; i < fragment.childCount; i++) {
				if (((CallLogEntry) fragment.groupChildren.get(i)).getHistoryClassification() >= HistoryClassification.THREEG_CALLING.getCode()) {
					CallLogDao.getInstance().deleteCallLogById(((CallLogEntry) fragment.groupChildren.get(i)).getId());
				} else {
					CallLogDao.getInstance().deleteHistory(((CallLogEntry) fragment.groupChildren.get(i)).getId());
				}
			}
		}
		fragment.refresh();

	}
}
