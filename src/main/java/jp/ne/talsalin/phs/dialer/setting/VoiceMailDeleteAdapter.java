/*
 * Voice mail delete-screen adapter: each checkbox change reported by RecordListAdapter is passed
 * on to the owning VoiceMailDeleteActivity through onSelectionChanged.
 */
package jp.ne.talsalin.phs.dialer.setting;

import android.content.Context;

import java.util.List;

class VoiceMailDeleteAdapter extends RecordListAdapter {
	private final VoiceMailDeleteActivity owner;
	VoiceMailDeleteAdapter(
			final VoiceMailDeleteActivity owner,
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
