/*
 * Call memo delete-screen adapter: each checkbox change reported by RecordListAdapter is passed on
 * to the owning CallMemoDeleteActivity through onSelectionChanged.
 */
package jp.ne.talsalin.phs.dialer.setting;

import android.content.Context;

import java.util.List;

class CallMemoDeleteAdapter extends RecordListAdapter {
	private final CallMemoDeleteActivity owner;
	CallMemoDeleteAdapter(
			final CallMemoDeleteActivity owner,
			final Context context,
			final List records,
			final boolean deletable) {
		super(context, records, deletable);
		this.owner = owner;
	}
	@Override
	protected void onItemChanged(RecordItem call) {
		this.owner.onSelectionChanged();
	}
}
