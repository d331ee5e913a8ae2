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
import jp.ne.talsalin.phs.dialer.db.MemoDao;
import jp.ne.talsalin.phs.dialer.phone.CallMemoItem;
import jp.ne.talsalin.phs.dialer.phone.PhoneCallHelper;
import jp.ne.talsalin.phs.dialer.util.DialogUtil;

/**
 * 通話メモ一覧画面. A tap plays the memo, the context menu deletes one, and the button opens the
 * bulk delete screen.
 */
public class CallMemoListActivity extends BaseActivity
	implements AdapterView.OnItemClickListener, View.OnClickListener {
	List<RecordItem> items = new ArrayList<RecordItem>();
	AdapterView.AdapterContextMenuInfo menuInfo;
	ListView listView;

	/**
	 * Reads every call memo as list rows. Memos have no played flag, so every row shows as played.
	 */
	static List<RecordItem> loadItems(Context context) {
		List<RecordItem> list = new ArrayList<RecordItem>();
		for (Object row : MemoDao.getInstance().getAll()) {
			CallMemoItem memo = (CallMemoItem) row;
			list.add(new RecordItem(memo.getId(), memo.getFilePath(), memo.getDate(),
					PhoneCallHelper.getPrivacyReason(context, memo), memo.getProtectFlag(), 1));
		}
		return list;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_callmemo_list);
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
		// The delete screen may have removed some memos.
		refreshList();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		RecordItem item = items.get(position);
		Intent intent = new Intent(this, VoiceDataPlayActivity.class);
		intent.putExtra("UPDATE_ID", item.getId());
		intent.putExtra("PLAY_TYPE", "CALLMEMO");
		intent.putExtra("RECORDING_DATE", item.date);
		intent.putExtra("FILE_PATH", item.getFileName());
		intent.putExtra("PLAY_TITLE", getString(R.string.title_callmemo_play));
		intent.putExtra("SCREEN_NAME", item.screenName);
		startActivityForResult(intent, 1);
	}

	@Override
	public void onClick(View v) {
		startActivityForResult(new Intent(this, CallMemoDeleteActivity.class), 2);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
		super.onCreateContextMenu(menu, v, info);
		menu.add(R.string.record_delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Kept for CallMemoListDeleteCallback, which deletes the row at menuInfo.position.
		menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		SettingDialogs.showConfirmDialog(this, getString(R.string.record_delete_title),
				getString(R.string.record_delete_message),
				new CallMemoListDeleteCallback(this), DialogUtil.defaultCallback);
		return true;
	}
}
