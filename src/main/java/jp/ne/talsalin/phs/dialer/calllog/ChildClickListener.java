/*
 * Dials a child row's number when its call button is pressed, passing the captured call kind and
 * the entry's raw cgNumber to CallLogAdapter.launchAction.
 */
package jp.ne.talsalin.phs.dialer.calllog;

import android.view.View;

/**
 * 子要素のコールボタンが押された際の処理
 */
class ChildClickListener implements View.OnClickListener {
	private final int callType;
	private final CallLogEntry entry;
	final CallLogAdapter adapter;

	ChildClickListener(final CallLogAdapter adapter, final int callType, final CallLogEntry entry) {
		this.adapter = adapter;
		this.callType = callType;
		this.entry = entry;
	}

	@Override
	public void onClick(final View v) {
		adapter.launchAction(callType, entry.getCgNumber());
	}
};
