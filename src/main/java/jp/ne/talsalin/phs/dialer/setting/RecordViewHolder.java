/*
 * Row views that RecordListAdapter.getView looks up once and keeps as the row's tag.
 */
package jp.ne.talsalin.phs.dialer.setting;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

class RecordViewHolder {
	TextView dateView;
    TextView screenNameView;
    ImageView iconView;
    CheckBox deleteCheck;
}
