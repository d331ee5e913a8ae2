/*
 * Confirmation action for the call memo delete screen: it deletes the selected items, then closes
 * the activity.
 */
package jp.ne.talsalin.phs.dialer.setting;

import jp.ne.talsalin.phs.dialer.util.Callback;

class CallMemoDeleteCallback implements Callback {
	private final CallMemoDeleteActivity owner;
	CallMemoDeleteCallback(
			final CallMemoDeleteActivity activity) {
		this.owner = activity;
	}
	@Override
	public void execute() {
		this.owner.deleteSelectedItems();
		this.owner.finish();
	}
}
