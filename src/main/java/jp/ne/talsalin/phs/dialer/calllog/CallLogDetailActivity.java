/*
 * Builds the detail view for one call-log entry: inflates the layout, applies the typeface, then
 * fills name, number, date, talk time and type icon from the entry in the intent. The name comes
 * from contacts, or from the unnotified reason. The delete button always gets this activity as its
 * listener but is hidden when OPERATION is false, so onClick only ever opens the confirm dialog.
 */
package jp.ne.talsalin.phs.dialer.calllog;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jp.ne.talsalin.phs.dialer.BaseActivity;
import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.phone.PhoneCallHelper;
import jp.ne.talsalin.phs.dialer.util.DialogUtil;

/**
 * 通話履歴詳細画面。
 * Shows the entry of the "calllog" extra; with the OPERATION extra on (the default), it can
 * delete the entry through CallLogDetailCallback, which closes the screen.
 */
public class CallLogDetailActivity extends BaseActivity implements View.OnClickListener {

	/** 表示している履歴。 */
	CallLogEntry entry;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inflated with no parent so applyTypeface can walk the tree before it becomes the content
		// view.
		View root = getLayoutInflater().inflate(R.layout.calllog_detail, null);
		DialogUtil.applyTypeface(root);
		setContentView(root);

		// Requires the calllog extra; entry and its number are used without a null check.
		entry = (CallLogEntry) getIntent().getSerializableExtra("calllog");
		String number = entry.getCgNumber();
		String name;
		if (number.equals("")) {
			// 相手番号が未通知
			name = PhoneCallHelper.getUnnotifyReason(this, (byte) entry.getUnNotifyReason());
		} else {
			name = PhoneCallHelper.getContactName(this, number);
		}
		((TextView) findViewById(R.id.calllog_list_item_name)).setText(name);
		((TextView) findViewById(R.id.calllog_list_item_number)).setText(PhoneCallHelper.formatNumberForDisplay(number));
		((TextView) findViewById(R.id.calllog_list_item_date)).setText(PhoneCallHelper.formatDate(entry.getCallDate()));
		((TextView) findViewById(R.id.calllog_detail_time)).setText(DateUtils.formatElapsedTime(entry.getConferenceTime()));
		((ImageView) findViewById(R.id.calllog_list_item_type)).setImageResource(
				CallLogResources.getIconRes(entry.getHistoryClassification()));

		View delete = findViewById(R.id.calllog_detail_delete);
		delete.setOnClickListener(this);
		if (!getIntent().getBooleanExtra("jp.ne.talsalin.phs.dialer.intent.extra.OPERATION", true)) {
			delete.setVisibility(View.GONE);
		}
	}

	/**
	 * 削除ボタン。
	 */
	@Override
	public void onClick(View v) {
		// Yes runs CallLogDetailCallback; no falls to the shared default callback.
		DialogUtil.showYesNoDialog(this,
				getString(R.string.calllog_p_menu_delete_calllog),
				getString(R.string.calllog_p_menu_delete_calllog_message),
				new CallLogDetailCallback(this), DialogUtil.defaultCallback);
	}
}
