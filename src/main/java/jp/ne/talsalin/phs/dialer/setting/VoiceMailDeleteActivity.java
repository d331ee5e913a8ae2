/*
 * Voicemail version of the bulk delete screen. It shows the same rows as the list screen, uses an
 * adapter in check mode, and deletes across two tables.
 */
package jp.ne.talsalin.phs.dialer.setting;

import java.util.List;

import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.calllog.CallLogDao;
import jp.ne.talsalin.phs.dialer.calllog.HistoryClassification;
import jp.ne.talsalin.phs.dialer.db.RecordingDao;
import jp.ne.talsalin.phs.dialer.util.Callback;

/**
 * 留守録一括削除画面. Does for every checked row what the list screen does for one: the recording
 * rows go, their call log entries become missed calls, and the files are deleted.
 */
public class VoiceMailDeleteActivity extends RecordDeleteActivity {

	public VoiceMailDeleteActivity() {
		super(R.string.title_voicemail_list);
	}

	@Override
	List<RecordItem> load() {
		return VoiceMailListActivity.loadItems(this);
	}

	@Override
	RecordListAdapter createAdapter() {
		return new VoiceMailDeleteAdapter(this, this, items, true);
	}

	@Override
	void deleteRows(List<Integer> ids) {
		RecordingDao.getInstance().deleteByIds(ids);
		// The call log is updated with the recording ids, so an entry is reclassified only where
		// its id matches the recording's.
		CallLogDao.getInstance().updateClassificationForIds(ids,
				HistoryClassification.PHS_INCOMMING_ABSENCE.getCode());
	}

	@Override
	Callback deleteCallback() {
		return new VoiceMailDeleteCallback(this);
	}
}
