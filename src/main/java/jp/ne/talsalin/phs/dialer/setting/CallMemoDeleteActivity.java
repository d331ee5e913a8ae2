package jp.ne.talsalin.phs.dialer.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jp.ne.talsalin.phs.dialer.BaseActivity;
import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.db.MemoDao;
import jp.ne.talsalin.phs.dialer.util.DialogUtil;

/**
 * 通話メモ一括削除画面. Rows are checked by tapping them; the button deletes the checked ones after
 * a confirmation.
 */
public class CallMemoDeleteActivity extends BaseActivity implements View.OnClickListener {
	List<RecordItem> items;
	Button deleteButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_callmemo_list);
		setContentView(R.layout.record_list);
		items = CallMemoListActivity.loadItems(this);
		ListView listView = (ListView) findViewById(R.id.lvRecords);
		listView.setEmptyView(findViewById(R.id.tvEmpty));
		CallMemoDeleteAdapter adapter = new CallMemoDeleteAdapter(this, this, items, true);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(adapter);
		deleteButton = (Button) findViewById(R.id.btnDelete);
		deleteButton.setOnClickListener(this);
		onSelectionChanged();
	}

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

	/**
	 * Deletes the memo rows and files of every checked row.
	 */
	void deleteSelectedItems() {
		MemoDao.getInstance().deleteByIds(selectedIds());
		for (RecordItem item : items) {
			if (item.checked) {
				deleteFile(item.getFileName());
			}
		}
	}

	@Override
	public void onClick(View v) {
		SettingDialogs.showConfirmDialog(this, getString(R.string.record_delete_title),
				getString(R.string.record_delete_message),
				new CallMemoDeleteCallback(this), DialogUtil.defaultCallback);
	}
}
