/*
 * Base screen for deleting recordings in bulk. Subclasses supply the rows, the adapter, the
 * database deletion and the confirm callback. This class keeps the selection as the checked flags
 * of the RecordItem list. onSelectionChanged recomputes the delete button's enabled state from
 * those flags each time it is called.
 */
package jp.ne.talsalin.phs.dialer.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jp.ne.talsalin.phs.dialer.BaseActivity;
import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.util.Callback;
import jp.ne.talsalin.phs.dialer.util.DialogUtil;

/**
 * 録音一括削除画面 (call memos or voicemail). Rows are checked by tapping them; the button deletes
 * the checked ones after a confirmation.
 */
abstract class RecordDeleteActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Passed to the adapter through createAdapter; each item's checked flag is the only record of
	 * the selection.
	 */
	List<RecordItem> items;
	Button deleteButton;
	private final int title;

	RecordDeleteActivity(int title) {
		this.title = title;
	}

	abstract List<RecordItem> load();

	abstract RecordListAdapter createAdapter();

	/** Deletes the rows of these ids; deleteSelectedItems deletes their files. */
	abstract void deleteRows(List<Integer> ids);

	/** The callback that deletes the selected items and finishes. */
	abstract Callback deleteCallback();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(title);
		setContentView(R.layout.record_list);
		items = load();
		ListView listView = (ListView) findViewById(R.id.lvRecords);
		listView.setEmptyView(findViewById(R.id.tvEmpty));
		// Must come after load(), because the subclass adapter is built over items.
		RecordListAdapter adapter = createAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(adapter);
		deleteButton = (Button) findViewById(R.id.btnDelete);
		deleteButton.setOnClickListener(this);
		// The button starts disabled, because freshly loaded items are all unchecked.
		onSelectionChanged();
	}

	/**
	 * Ids come back in list order; an empty list means nothing is checked.
	 */
	List<Integer> selectedIds() {
		List<Integer> ids = new ArrayList<Integer>();
		for (RecordItem item : items) {
			if (item.checked) {
				ids.add(item.getId());
			}
		}
		return ids;
	}

	void onSelectionChanged() {
		deleteButton.setEnabled(!selectedIds().isEmpty());
	}

	void deleteSelectedItems() {
		// Both passes read the same checked flags, so the deleted rows and the deleted files
		// match. deleteFile resolves the bare name in the app's files directory.
		deleteRows(selectedIds());
		for (RecordItem item : items) {
			if (item.checked) {
				deleteFile(item.getFileName());
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Items are deleted only when the user confirms, through deleteCallback; the other button
		// runs the shared default callback.
		SettingDialogs.showConfirmDialog(this, getString(R.string.record_delete_title),
				getString(R.string.record_delete_message), deleteCallback(), DialogUtil.defaultCallback);
	}
}
