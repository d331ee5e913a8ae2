/*
 * Asks for a new group's name, account and optional ringtone, and creates the group on OK. show
 * builds the view and an account list whose first row, null, stands for no account and is checked
 * by default. Choosing a ringtone starts a picker through the fragment with request code 11. While
 * the picker is open the dialog is closed with close, and setRingtoneUri later reopens the same
 * dialog with its fields intact. On OK, the checked account's type and name (or nulls) go to
 * ContactManager.createGroup, and then the callback runs.
 */
package jp.ne.talsalin.phs.dialer.contacts;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.util.Callback;
import jp.ne.talsalin.phs.dialer.util.DialogUtil;
import jp.ne.talsalin.phs.dialer.util.IntentFactory;

/**
 * グループ作成ダイアログ (グループ名、アカウント、着信音)
 */
public class GroupDialog implements DialogInterface.OnClickListener, View.OnClickListener {

	final ContactsFragment fragment;
	Callback callback;
	AlertDialog dialog;
	EditText nameView;
	ListView accountView;
	AccountListAdapter accountAdapter;
	Button ringtoneButton;
	/** 選択された着信音 (未選択は null) */
	String ringtone;

	public GroupDialog(ContactsFragment fragment) {
		this.fragment = fragment;
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	public void show() {
		Activity activity = fragment.getActivity();
		View content = LayoutInflater.from(activity).inflate(R.layout.group_dialog, null);
		DialogUtil.applyTypeface(content);
		nameView = (EditText) content.findViewById(R.id.group_dialog_name);
		ringtoneButton = (Button) content.findViewById(R.id.group_dialog_ringtone);
		ringtoneButton.setOnClickListener(this);

		// 先頭はアカウントなし (null)
		List accounts = new ArrayList();
		// Row 0 is null so that position 0 means no account; the real accounts start at position
		// 1.
		accounts.add(null);
		accounts.addAll(Arrays.asList(ContactUtils.getAccounts(activity)));
		accountAdapter = new AccountListAdapter(activity, accounts);
		accountView = (ListView) content.findViewById(R.id.group_dialog_accounts);
		accountView.setAdapter(accountAdapter);
		accountView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// With no change by the user, the group is created without an account.
		accountView.setItemChecked(0, true);

		// Cancel has a null listener, so it only dismisses the dialog.
		dialog = new AlertDialog.Builder(activity).setTitle(R.string.group_dialog_title).setView(content)
				.setPositiveButton(android.R.string.ok, this)
				.setNegativeButton(android.R.string.cancel, null).show();
	}

	/**
	 * ダイアログを閉じる。入力は保持され、着信音の選択後に setRingtoneUri で再表示される。
	 */
	public void close() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	/**
	 * 着信音を設定してダイアログを再表示する。
	 */
	public void setRingtoneUri(Uri uri) {
		// A null uri clears the choice and resets the button to its default label.
		ringtone = uri != null ? uri.toString() : null;
		Ringtone tone = uri != null ? RingtoneManager.getRingtone(fragment.getActivity(), uri) : null;
		if (tone != null) {
			ringtoneButton.setText(tone.getTitle(fragment.getActivity()));
		} else {
			ringtoneButton.setText(R.string.group_dialog_ringtone);
		}
		// show must have run first, because dialog and ringtoneButton are only assigned there.
		dialog.show();
	}

	/**
	 * 着信音ボタン: 選択結果はフラグメントの onActivityResult (要求コード 11) に届く。
	 */
	@Override
	public void onClick(View v) {
		// The current choice is passed to the picker so it can start from it; it is null when
		// nothing has been picked.
		fragment.startActivityForResult(IntentFactory.ringtonePickerIntent(ringtone), 11);
	}

	/**
	 * OK: グループを作成して通知する。
	 */
	@Override
	public void onClick(DialogInterface d, int which) {
		// getCheckedItemPosition returns the single checked row. For row 0, the adapter returns
		// null, so both account fields are passed as null.
		Account account = accountAdapter.getAccount(accountView.getCheckedItemPosition());
		ContactManager.getInstance().createGroup(nameView.getText().toString(),
				account != null ? account.type : null, account != null ? account.name : null, ringtone);
		// callback must be set with setCallback before OK is pressed; it is called without a null
		// check.
		callback.execute();
	}
}
