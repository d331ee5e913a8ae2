/*
 * Holds the name, type and icon views of one account row.
 */
package jp.ne.talsalin.phs.dialer.contacts;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * アカウントリスト用のレイアウトを保持する
 */
class AccountViewHolder {

	TextView nameView;
	TextView typeView;
	ImageView iconView;

}
