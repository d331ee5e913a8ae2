/*
 * Caches the views of one group edit row, found once when the row is inflated and reused after
 * that.
 */
package jp.ne.talsalin.phs.dialer.contacts;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 電話帳グループリストにバインドされるデータ
 */
class GroupEditViewHolder {

	View deleteButton;
	TextView groupNameView;
	TextView accountNameView;
	ImageView accountIconView;
	Button editButton;
	Button ringtoneButton;

}
