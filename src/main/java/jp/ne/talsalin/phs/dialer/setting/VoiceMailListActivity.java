/*
 * Voicemail list screen. It ties the base list to the recording table and shares its row loader
 * with the delete screen, so both screens show the same rows.
 */
package jp.ne.talsalin.phs.dialer.setting;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.db.RecordingDao;
import jp.ne.talsalin.phs.dialer.phone.CallRecord;
import jp.ne.talsalin.phs.dialer.phone.PhoneCallHelper;
import jp.ne.talsalin.phs.dialer.util.Callback;

/**
 * 留守録一覧画面.
 */
public class VoiceMailListActivity extends RecordListActivity {

	public VoiceMailListActivity() {
		// "VOICEMAIL" is the play type that VoiceDataPlayActivity checks before marking a message
		// played.
		super(R.string.title_voicemail_list, "VOICEMAIL", R.string.title_voicemail_play, VoiceMailDeleteActivity.class);
	}

	/**
	 * Reads every recording, newest first, as list rows.
	 */
	static List<RecordItem> loadItems(Context context) {
		List<RecordItem> list = new ArrayList<RecordItem>();
		// getAll returns untyped rows, each cast to CallRecord. The shown name is whatever
		// PhoneCallHelper.getPrivacyReasonInfo gives for the record.
		for (Object row : RecordingDao.getInstance().getAll()) {
			CallRecord record = (CallRecord) row;
			list.add(new RecordItem(record.getId(), record.getFilePath(), record.getDate(),
					PhoneCallHelper.getPrivacyReasonInfo(context, record),
					record.getProtectFlag(), record.getPlayFlag()));
		}
		return list;
	}

	@Override
	List<RecordItem> load() {
		return loadItems(this);
	}

	@Override
	Callback deleteCallback() {
		return new VoiceMailListDeleteCallback(this);
	}
}
