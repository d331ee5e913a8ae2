/*
 * Confirmation action for the voice mail delete screen: it deletes the selected items, refreshes
 * the widget's messages, then closes the activity.
 */
package jp.ne.talsalin.phs.dialer.setting;

import jp.ne.talsalin.phs.dialer.util.Callback;
import jp.ne.talsalin.phs.dialer.widget.WidgetController;

class VoiceMailDeleteCallback implements Callback {
	private final VoiceMailDeleteActivity owner;
	VoiceMailDeleteCallback(
			final VoiceMailDeleteActivity activity) {
		this.owner = activity;
	}
	@Override
	public void execute() {
		this.owner.deleteSelectedItems();
		WidgetController.getInstance().refreshMessages();
		this.owner.finish();
	}
}
