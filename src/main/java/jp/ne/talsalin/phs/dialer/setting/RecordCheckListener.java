/*
 * Stores a row checkbox's new state in the RecordItem kept as that checkbox's tag, then reports
 * the item through the adapter's onItemChanged hook.
 */
package jp.ne.talsalin.phs.dialer.setting;

import android.widget.CompoundButton;

class RecordCheckListener implements CompoundButton.OnCheckedChangeListener {
	private final RecordListAdapter adapter;
	RecordCheckListener(final RecordListAdapter adapter) {
		this.adapter = adapter;
	}
	@Override
	public void onCheckedChanged(
			CompoundButton buttonView, boolean isChecked) {
		RecordItem record = (RecordItem)buttonView.getTag();
		record.checked = isChecked;
		this.adapter.onItemChanged(record);
	}
}
