/*
 * Checkbox preference whose click goes to the hosting activity instead of toggling the box;
 * refresh() redraws the stored value once that activity's request has ended.
 */
package jp.ne.talsalin.phs.dialer.setting;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

/**
 * The "loc_conf_check" checkbox. A tap does not toggle it; it asks LocConfActivity to send the
 * new value to the router, and the value is stored only when the router accepts it.
 */
public class LocConfPreference extends CheckBoxPreference {
	public LocConfPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Not calling super leaves the check mark as it is. The cast requires the preference to sit in
	 * a LocConfActivity, or the click throws ClassCastException.
	 */
	@Override
	protected void onClick() {
		((LocConfActivity) getContext()).requestLocConf(!isChecked());
	}

	/**
	 * Shows the stored value again.
	 */
	public void refresh() {
		// The current check state is the fallback when nothing has been stored under the key yet.
		setChecked(getPersistedBoolean(isChecked()));
	}
}
