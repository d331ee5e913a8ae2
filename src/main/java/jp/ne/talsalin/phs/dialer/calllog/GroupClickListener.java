/*
 * Dials a group row's number when its call button is pressed, passing the captured call kind and
 * the head entry's raw cgNumber to CallLogAdapter.launchAction.
 */
package jp.ne.talsalin.phs.dialer.calllog;

import android.view.View;

/**
 * 親要素のコールボタンが押された際の処理
 */
class GroupClickListener implements View.OnClickListener {
	private final int callType;
	private final CallLogEntry entry;
	final CallLogAdapter adapter;

	GroupClickListener(final CallLogAdapter adapter, final int callType, final CallLogEntry entry) {
		this.adapter = adapter;
		this.callType = callType;
		this.entry = entry;
	}

	@Override
	public void onClick(final View v) {
		adapter.launchAction(callType, entry.getCgNumber());
	}
};
