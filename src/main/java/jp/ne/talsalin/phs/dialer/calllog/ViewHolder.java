package jp.ne.talsalin.phs.dialer.calllog;

import android.widget.ImageView;
import android.widget.TextView;

// リスト1行分のビュー保持
class ViewHolder {
	/**
	 * Fields absent from the inflated layout stay null; check the row type before use.
	 */
	ImageView indicator = null; // ヘッダーのインジケータ
	TextView date = null; // 日付
	TextView name = null; // 表示名
	TextView number = null; // 電話番号
	TextView count = null; // 件数
	ImageView typeIcon = null; // タイプアイコン
	ImageView callButton = null; // コールアイコン
}
