/*
 * Fills RecordDeleteActivity's hooks for call memos. Rows come from
 * CallMemoListActivity.loadItems, so the list and delete screens show the same rows. The adapter
 * is a CallMemoDeleteAdapter over the base class's items, and all chosen ids are deleted from
 * MemoDao in one call.
 */
package jp.ne.talsalin.phs.dialer.setting;

import java.util.List;

import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.db.MemoDao;
import jp.ne.talsalin.phs.dialer.util.Callback;

/**
 * 通話メモ一括削除画面.
 */
public class CallMemoDeleteActivity extends RecordDeleteActivity {

	public CallMemoDeleteActivity() {
		super(R.string.title_callmemo_list);
	}

	@Override
	List<RecordItem> load() {
		return CallMemoListActivity.loadItems(this);
	}

	@Override
	RecordListAdapter createAdapter() {
		return new CallMemoDeleteAdapter(this, this, items, true);
	}

	@Override
	void deleteRows(List<Integer> ids) {
		MemoDao.getInstance().deleteByIds(ids);
	}

	@Override
	Callback deleteCallback() {
		return new CallMemoDeleteCallback(this);
	}
}
