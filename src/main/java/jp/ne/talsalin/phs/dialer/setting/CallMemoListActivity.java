/*
 * Fills RecordListActivity's hooks for call memos by converting MemoDao rows into RecordItem rows.
 * loadItems is static so that CallMemoDeleteActivity can build exactly the same rows.
 */
package jp.ne.talsalin.phs.dialer.setting;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.db.MemoDao;
import jp.ne.talsalin.phs.dialer.phone.CallMemoItem;
import jp.ne.talsalin.phs.dialer.phone.PhoneCallHelper;
import jp.ne.talsalin.phs.dialer.util.Callback;

/**
 * 通話メモ一覧画面.
 */
public class CallMemoListActivity extends RecordListActivity {

	public CallMemoListActivity() {
		super(R.string.title_callmemo_list, "CALLMEMO", R.string.title_callmemo_play, CallMemoDeleteActivity.class);
	}

	/**
	 * Reads every call memo as list rows. Memos have no played flag, so every row shows as played.
	 */
	static List<RecordItem> loadItems(Context context) {
		List<RecordItem> list = new ArrayList<RecordItem>();
		for (Object row : MemoDao.getInstance().getAll()) {
			// getAll returns untyped rows, so each one is cast to CallMemoItem; a row of any other
			// type would throw ClassCastException.
			CallMemoItem memo = (CallMemoItem) row;
			// The displayed reason is worked out by PhoneCallHelper.getPrivacyReason from the
			// whole memo, not taken directly from its raw field.
			list.add(new RecordItem(memo.getId(), memo.getFilePath(), memo.getDate(),
					PhoneCallHelper.getPrivacyReason(context, memo), memo.getProtectFlag(), 1));
		}
		return list;
	}

	@Override
	List<RecordItem> load() {
		return loadItems(this);
	}

	@Override
	Callback deleteCallback() {
		return new CallMemoListDeleteCallback(this);
	}
}
