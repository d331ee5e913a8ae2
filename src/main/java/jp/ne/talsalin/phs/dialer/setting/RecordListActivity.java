/*
 * Base screen that lists recordings. Subclasses give the loader and the callback that deletes one
 * row. The constructor arguments fix the title, the play type passed to the player and the bulk
 * delete screen to open. A context-menu delete stores the pressed row in menuInfo before asking
 * for confirmation, so the callback reads the row from there. Every return from the player or the
 * delete screen reloads the list from the database.
 */
package jp.ne.talsalin.phs.dialer.setting;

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
import jp.ne.talsalin.phs.dialer.util.Callback;
import jp.ne.talsalin.phs.dialer.util.DialogUtil;

/**
 * 録音一覧画面 (call memos or voicemail). A tap plays the recording, the context menu deletes one,
 * and the button opens the bulk delete screen.
 */
abstract class RecordListActivity extends BaseActivity
	implements AdapterView.OnItemClickListener, View.OnClickListener {
	/**
	 * Replaced, not updated, on each reload; positions from the list view index into it.
	 */
	List<RecordItem> items = new ArrayList<RecordItem>();
	/**
	 * Set just before the confirm dialog opens; the delete callback reads its position.
	 */
	AdapterView.AdapterContextMenuInfo menuInfo;
	ListView listView;
	private final int title;
	private final String playType;
	private final int playTitle;
	private final Class<?> deleteScreen;

	RecordListActivity(int title, String playType, int playTitle, Class<?> deleteScreen) {
		this.title = title;
		this.playType = playType;
		this.playTitle = playTitle;
		this.deleteScreen = deleteScreen;
	}

	abstract List<RecordItem> load();

	/** The callback that deletes the row at menuInfo.position. */
	abstract Callback deleteCallback();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(title);
		setContentView(R.layout.record_list);
		listView = (ListView) findViewById(R.id.lvRecords);
		listView.setEmptyView(findViewById(R.id.tvEmpty));
		listView.setOnItemClickListener(this);
		registerForContextMenu(listView);
		findViewById(R.id.btnDelete).setOnClickListener(this);
		refreshList();
	}

	void refreshList() {
		items = load();
		// A fresh adapter is bound to the fresh list, so list positions and items stay aligned
		// after every reload.
		listView.setAdapter(new RecordListAdapter(this, items, false));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Playing marks a voicemail played and the delete screen removes some, so both reload.
		refreshList();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes items directly, since the adapter was built over this same list.
		RecordItem item = items.get(position);
		Intent intent = new Intent(this, VoiceDataPlayActivity.class);
		// VoiceDataPlayActivity reads these extras: FILE_PATH is the bare file name, and UPDATE_ID
		// matters only for the voicemail play type.
		intent.putExtra("UPDATE_ID", item.getId());
		intent.putExtra("PLAY_TYPE", playType);
		intent.putExtra("RECORDING_DATE", item.date);
		intent.putExtra("FILE_PATH", item.getFileName());
		intent.putExtra("PLAY_TITLE", getString(playTitle));
		intent.putExtra("SCREEN_NAME", item.screenName);
		// The request code is 1 here and 2 for the delete screen; onActivityResult ignores both
		// codes and the result code, and reloads either way.
		startActivityForResult(intent, 1);
	}

	@Override
	public void onClick(View v) {
		startActivityForResult(new Intent(this, deleteScreen), 2);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
		super.onCreateContextMenu(menu, v, info);
		// There is only one menu item, so it needs no id: onContextItemSelected treats any
		// selection as a delete.
		menu.add(R.string.record_delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Kept in a field because the dialog returns before the user answers.
		menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		SettingDialogs.showConfirmDialog(this, getString(R.string.record_delete_title),
				getString(R.string.record_delete_message), deleteCallback(), DialogUtil.defaultCallback);
		return true;
	}
}
