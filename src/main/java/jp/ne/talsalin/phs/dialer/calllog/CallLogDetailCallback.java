/*
 * Deletes the entry shown on the detail screen, choosing the DAO method from its history
 * classification, then finishes the activity. activity.entry is read when execute runs, not at
 * construction.
 */
package jp.ne.talsalin.phs.dialer.calllog;

import jp.ne.talsalin.phs.dialer.util.Callback;

/**
 * 詳細画面の履歴を削除する処理
 */
class CallLogDetailCallback implements Callback {
	final CallLogDetailActivity activity;

	CallLogDetailCallback(final CallLogDetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void execute() {
		// Types 8 and above use deleteCallLogById. The screen closes afterwards either way.
		if (activity.entry.getHistoryClassification() >= HistoryClassification.THREEG_CALLING.getCode()) {
			CallLogDao.getInstance().deleteCallLogById(activity.entry.getId());
		} else {
			CallLogDao.getInstance().deleteHistory(activity.entry.getId());
		}
		activity.finish();

	}
};
