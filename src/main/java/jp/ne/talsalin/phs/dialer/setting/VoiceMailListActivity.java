package jp.ne.talsalin.phs.dialer.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jp.ne.talsalin.phs.dialer.BaseActivity;
import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.db.RecordingDao;
import jp.ne.talsalin.phs.dialer.phone.CallRecord;
import jp.ne.talsalin.phs.dialer.phone.PhoneCallHelper;
import jp.ne.talsalin.phs.dialer.util.DialogUtil;

/**
 * 留守録一覧画面. A tap plays the message, the context menu deletes one, and the button opens the
 * bulk delete screen.
 */
public class VoiceMailListActivity extends BaseActivity
	implements AdapterView.OnItemClickListener, View.OnClickListener {
	List<RecordItem> items = new ArrayList<RecordItem>();
	AdapterView.AdapterContextMenuInfo menuInfo;
	ListView listView;

	/**
	 * Reads every recording, newest first, as list rows.
	 */
	static List<RecordItem> loadItems(Context context) {
		List<RecordItem> list = new ArrayList<RecordItem>();
		for (Object row : RecordingDao.getInstance().getAll()) {
			CallRecord record = (CallRecord) row;
			list.add(new RecordItem(record.getId(), record.getFilePath(), record.getDate(),
					PhoneCallHelper.getPrivacyReasonInfo(context, record),
					record.getProtectFlag(), record.getPlayFlag()));
		}
		return list;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_voicemail_list);
		setContentView(R.layout.record_list);
		listView = (ListView) findViewById(R.id.lvRecords);
		listView.setEmptyView(findViewById(R.id.tvEmpty));
		listView.setOnItemClickListener(this);
		registerForContextMenu(listView);
		findViewById(R.id.btnDelete).setOnClickListener(this);
		refreshList();
	}

	void refreshList() {
		items = loadItems(this);
		listView.setAdapter(new RecordListAdapter(this, items, false));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Playing marks a message played and the delete screen removes some, so both reload.
		refreshList();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		RecordItem item = items.get(position);
		Intent intent = new Intent(this, VoiceDataPlayActivity.class);
		intent.putExtra("UPDATE_ID", item.getId());
		intent.putExtra("PLAY_TYPE", "VOICEMAIL");
		intent.putExtra("RECORDING_DATE", item.date);
		intent.putExtra("FILE_PATH", item.getFileName());
		intent.putExtra("PLAY_TITLE", getString(R.string.title_voicemail_play));
		intent.putExtra("SCREEN_NAME", item.screenName);
		startActivityForResult(intent, 1);
	}

	@Override
	public void onClick(View v) {
		startActivityForResult(new Intent(this, VoiceMailDeleteActivity.class), 2);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
		super.onCreateContextMenu(menu, v, info);
		menu.add(R.string.record_delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Kept for VoiceMailListDeleteCallback, which deletes the row at menuInfo.position.
		menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		SettingDialogs.showConfirmDialog(this, getString(R.string.record_delete_title),
				getString(R.string.record_delete_message),
				new VoiceMailListDeleteCallback(this), DialogUtil.defaultCallback);
		return true;
	}
}
