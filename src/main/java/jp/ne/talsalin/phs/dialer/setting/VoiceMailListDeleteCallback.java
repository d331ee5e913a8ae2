/*
 * Deletes the voice mail at owner.menuInfo.position. It removes the recording row, sets the call
 * log entry with the same id to the PHS_INCOMMING_ABSENCE classification and deletes the item's
 * file. It then refreshes the owner's list and the widget's messages.
 */
package jp.ne.talsalin.phs.dialer.setting;

import jp.ne.talsalin.phs.dialer.calllog.CallLogDao;
import jp.ne.talsalin.phs.dialer.calllog.HistoryClassification;
import jp.ne.talsalin.phs.dialer.db.RecordingDao;
import jp.ne.talsalin.phs.dialer.util.Callback;
import jp.ne.talsalin.phs.dialer.widget.WidgetController;

class VoiceMailListDeleteCallback implements Callback{
	private final VoiceMailListActivity owner;
	VoiceMailListDeleteCallback(final VoiceMailListActivity activity) {
		this.owner = activity;
	}
	@Override
	public void execute() {
		RecordingDao.getInstance().deleteById(this.owner.items.get(this.owner.menuInfo.position).getId());
		CallLogDao.getInstance().updateClassification(this.owner.items.get(this.owner.menuInfo.position).getId(),
				HistoryClassification.PHS_INCOMMING_ABSENCE.getCode());
		// All three lookups of the item run before refreshList is called.
		this.owner.deleteFile(this.owner.items.get(this.owner.menuInfo.position).getFileName());
		this.owner.refreshList();
		WidgetController.getInstance().refreshMessages();
	}
}
