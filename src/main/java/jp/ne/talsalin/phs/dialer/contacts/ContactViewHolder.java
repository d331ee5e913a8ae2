/*
 * Caches a list row's child views and is set as the row view's tag, so getView and onItemClick
 * reach them without findViewById. Label rows fill only labelView, and contact rows fill the other
 * four fields.
 */
package jp.ne.talsalin.phs.dialer.contacts;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * アドレス帳一覧のタグ.
 * 
 */
class ContactViewHolder {
    TextView labelView;
    CheckBox checkBox;
    TextView nameView;
    TextView numberView;
    ImageView photo;
}
