/*
 * Lists all groups in a sortable list and lets each row delete, rename or pick a ringtone for its
 * group. groups is the single list shared with GroupEditAdapter, so reload refills it in place and
 * notifies the adapter instead of replacing it. Row buttons arrive as item clicks whose id is the
 * button's resource id. A ringtone choice returns through onActivityResult, which stores it on the
 * group remembered in ringtoneGroup and then saves every group.
 */
package jp.ne.talsalin.phs.dialer.contacts;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import jp.ne.talsalin.phs.dialer.BaseActivity;
import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.db.GroupExtraDao;
import jp.ne.talsalin.phs.dialer.util.DialogUtil;
import jp.ne.talsalin.phs.dialer.util.IntentFactory;
import jp.ne.talsalin.phs.dialer.util.SortableListView;

/**
 * グループ設定画面 (削除、名前の変更、着信音、ドラッグによる並べ替え)
 */
public class GroupEditActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	/** 表示中のグループ (アダプターと同じリスト) */
	List groups = new ArrayList();
	SortableListView listView;
	/** ドラッグ中の位置 (ドラッグしていないときは -1) */
	int dragPosition = -1;
	GroupEditAdapter adapter;
	/** 着信音を選択中のグループ */
	GroupData ringtoneGroup;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_edit);

		listView = (SortableListView) findViewById(R.id.group_edit_list);
		adapter = new GroupEditAdapter(this, groups, listView);
		listView.setAdapter(adapter);
		// ボタンのクリックはボタンのIDを行IDとして届く (GroupEditAdapter.onClick)
		listView.setOnItemClickListener(this);
		// Drag events go to GroupDragListener, which works with dragPosition on this activity.
		listView.setSortable(true);
		listView.setDragListener(new GroupDragListener(this));
		reload();
	}

	/**
	 * グループを読み直す。
	 */
	void reload() {
		// The list is cleared and refilled in place because the adapter holds this same list
		// object.
		groups.clear();
		groups.addAll(ContactManager.getInstance().loadAllGroups());
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		GroupData group = (GroupData) groups.get(position);
		// The id is compared with button resource ids because the adapter reports the clicked
		// button's id as the row id. An id that matches none of the three does nothing.
		if (id == R.id.b_groupedit_delete) {
			DialogUtil.showYesNoDialog(this, group.getName(), getString(R.string.group_delete_message),
					new GroupDeleteAction(this, group), DialogUtil.defaultCallback);
		} else if (id == R.id.b_groupedit_edit) {
			EditText editText = new EditText(this);
			editText.setText(group.getName());
			new AlertDialog.Builder(this).setTitle(R.string.group_rename_title).setView(editText)
					.setPositiveButton(android.R.string.ok, new GroupRenameListener(this, editText, group))
					.setNegativeButton(android.R.string.cancel, new CancelClickListener(this)).show();
		} else if (id == R.id.b_groupedit_ringtone) {
			// Remembered so that onActivityResult knows which group the picked ringtone belongs
			// to.
			ringtoneGroup = group;
			// The group's subtitle holds its current ringtone and is used as the picker's starting
			// selection.
			startActivityForResult(IntentFactory.ringtonePickerIntent(group.getSubtitle()), 1);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker leaves the group unchanged.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			// 着信音はサブタイトルとして順序と一緒に保存する
			ringtoneGroup.setSubtitle(IntentFactory.ringtoneUriFrom(data));
			// saveAll writes the whole list, so the current order is saved together with the new
			// ringtone.
			GroupExtraDao.getInstance().saveAll(groups);
		}
	}
}
